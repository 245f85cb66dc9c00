package com.transsion.soundrecorder.service.excerpt

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.RemoteException
import android.util.Log
import android.widget.Toast
import com.transsion.kolun.ralrarix.RalraRixService
import com.transsion.soundrecorder.R
import com.vellatro.soundrecorder.RecorderApplication
import com.vellatro.soundrecorder.presenter.RenameRequest
import java.io.File

/**
 * The recorder's side of AI summaries sent to the notes app: the tasks in progress, the notes
 * state of each recording (kept in preferences), and what is known of the notes app, which is found
 * as the program serving the notes API on the bus.
 */
class RecordingNotes private constructor() {
    companion object {
        private const val TAG = "RecordingNotes"
        private const val NOTES_API = "SummaryApiService"
        private const val PREFS = "recording_notes"
        /**
         * Built eagerly when the class loads; every caller shares this one instance.
         */
        private val INSTANCE = RecordingNotes()

        @JvmStatic
        fun get(): RecordingNotes = INSTANCE
    }

    /**
     * Tasks in progress by recording id, guarded by this object's lock; a second task for the same
     * recording replaces the first.
     */
    private val tasks = LinkedHashMap<Long, ExcerptInfo>()
    /**
     * True between prepareTask and the task ending, so isExcerpt reports busy before any task is
     * added.
     */
    private var preparing = false

    private fun prefs() = RecorderApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Null when there is no bus server, no program serves the notes API, or the remote call fails.
     */
    private fun notesComponent(context: Context): ComponentName? {
        return try {
            RalraRixService.getRalraRixServer(context)?.getComponentName(NOTES_API)
        } catch (e: RemoteException) {
            null
        }
    }

    /** True when no notes program serves the notes API, or its package is gone. */
    fun isUninstall(context: Context): Boolean {
        val component = notesComponent(context) ?: return true
        return try {
            context.packageManager.getApplicationInfo(component.packageName, 0)
            false
        } catch (e: PackageManager.NameNotFoundException) {
            true
        }
    }

    fun isDisable(context: Context): Boolean {
        // Unlike isUninstall, an unknown or missing notes app counts as not disabled.
        val component = notesComponent(context) ?: return false
        return try {
            !context.packageManager.getApplicationInfo(component.packageName, 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** 1 when the notes app may read the summary file written beside the recording, else 0. */
    fun getPermissionStatus(): Int {
        val context = RecorderApplication.getAppContext()
        val pkg = notesComponent(context)?.packageName ?: return 0
        val granted = context.packageManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, pkg)
        return if (granted == PackageManager.PERMISSION_GRANTED) 1 else 0
    }

    @Synchronized
    fun isExcerpt(): Boolean = preparing || tasks.isNotEmpty()

    fun isAidlStart(): Boolean = RecorderApplication.aidlStarted

    @Synchronized
    fun addTask(info: ExcerptInfo) {
        tasks[info.recorderItem.getId()] = info
        // The uuid is written only when non-empty, so an earlier stored uuid survives for getUuid.
        if (info.uuid.isNotEmpty()) {
            prefs().edit().putString("uuid_" + info.recorderItem.getId(), info.uuid).apply()
        }
    }

    @Synchronized
    fun removeTask(id: Long) {
        tasks.remove(id)
        // Clears preparing whichever id is removed.
        preparing = false
    }

    @Synchronized
    fun prepareTask() {
        preparing = true
    }

    /** The recording id and its notes value (0 when it has none). */
    fun getNotesState(id: Long): Pair<Long, Int> = Pair(id, prefs().getInt("value_$id", 0))

    fun getUuid(id: Long): String = prefs().getString("uuid_$id", "") ?: ""

    fun updateNotesValue(id: Long, value: Int) {
        // The value is stored before the task is dropped, so once isExcerpt turns false the new
        // state can be read.
        prefs().edit().putInt("value_$id", value).apply()
        synchronized(this) {
            tasks.remove(id)
            preparing = false
        }
    }

    /** The recognition step is over: the task no longer counts as preparing. */
    @Synchronized
    fun notifyAsrFinished(context: Context, data: Any?, running: Boolean) {
        Log.d(TAG, "notifyAsrFinished $data")
        // preparing takes the value of running: passing true keeps isExcerpt true.
        preparing = running
    }

    /** Records the error; without a notification to show it, tells the user with a toast. */
    fun notifyError(code: Int, info: ExcerptInfo, notifier: ExcerptNotifier?) {
        Log.d(TAG, "notifyError $code for ${info.path}")
        if (notifier == null) {
            val context = RecorderApplication.getAppContext()
            // Toasts are shown from the main thread, while this may be called from any thread.
            android.os.Handler(context.mainLooper).post {
                Toast.makeText(context, context.getString(R.string.excerpt_failed, info.recorderItem.title, code),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Renames the recording file as the request says (newFileName is the new path). */
    fun rename(context: Context, request: RenameRequest) {
        val item = request.audioItem ?: return
        if (!request.isValid()) {
            return
        }
        val source = File(item.data ?: return)
        val target = File(request.newFileName)
        // Nothing changes when the source is missing, the target exists or the rename fails; the
        // item is updated only after a successful rename.
        if (source.exists() && !target.exists() && source.renameTo(target)) {
            item.data = target.absolutePath
            item.title = target.nameWithoutExtension
            // Both paths are scanned so the media store drops the old entry and adds the new one.
            MediaScannerConnection.scanFile(context, arrayOf(source.absolutePath, target.absolutePath), null, null)
        }
    }

    /**
     * Other codes come back as their number, e.g. 103 gives "103".
     */
    fun getModelName(modelType: Int): String = when (modelType) {
        101 -> "offline"
        102 -> "online"
        else -> modelType.toString()
    }

    fun stopExcerptService(context: Context) {
        context.stopService(Intent(context, ExcerptService::class.java))
    }

    @Synchronized
    fun release() {
        tasks.clear()
        preparing = false
    }
}
