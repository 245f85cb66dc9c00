package recorder

import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.transsion.soundrecorder.base.DistinctLiveData
import com.transsion.soundrecorder.base.Event
import com.vellatro.soundrecorder.RecorderApplication
import com.vellatro.soundrecorder.service.RecordingService

/**
 * The one recording controller of the app (screens, home widget, outer screen): sends commands to
 * RecordingService and publishes what it reports.
 */
class ActionPresenter private constructor() {

    /** Name (with extension) of the recording just saved; null once consumed. */
    val nameLive = MutableLiveData<Event<String>?>()

    /** Path the running recording will be saved under; null when none runs. */
    val pathLive = MutableLiveData<String?>()

    /** A recording ended: true when it was saved, false when it was discarded or failed. */
    val successLive = MutableLiveData<Event<Boolean>>()

    /** Uri of the saved recording, null when the recording ended without one. */
    val fileUriLive = MutableLiveData<Event<Uri?>>()

    /** True while the microphone is being recorded (not paused). */
    val isRecordingLive = DistinctLiveData<Boolean>()

    /** Limit in bytes for the next recording (EXTRA_MAX_BYTES of a caller app), -1 for none. */
    var maxFileSize = -1L

    @JvmOverloads
    fun startRecord(format: String, folderId: Long, isFromWidget: Boolean = false, fromOuterScreen: Boolean = false) {
        // Start is the only command sent through startForegroundService, which obliges the service
        // to call startForeground promptly. The other commands use startService.
        send(RecordingService.ACTION_START, true) {
            putExtra(RecordingService.EXTRA_FORMAT, format)
            // Read when the command is sent. onSaved resets it to -1, so a limit covers only one
            // recording.
            putExtra(RecordingService.EXTRA_MAX_BYTES, maxFileSize)
            // The widget flag wins when both flags are set. With neither flag set the type is
            // TYPE_APP.
            putExtra(RecordingService.EXTRA_TYPE, if (isFromWidget) TYPE_WIDGET else if (fromOuterScreen) TYPE_OUTER_SCREEN else TYPE_APP)
        }
    }

    fun startRecording(format: String, folderId: Long, fromOtherApp: Boolean) =
        startRecord(format, folderId)

    /** A recording exists, running or paused. */
    fun isRecording(): Boolean = RecordingService.current?.hasRecording() == true

    fun isPaused(): Boolean = RecordingService.current?.isPaused() == true

    /** The last recording is being written out. */
    fun isBusy(): Boolean = RecordingService.current?.isSaving() == true

    /**
     * Gives 0 when no RecordingService instance exists.
     */
    fun getRecordDuration(): Long = RecordingService.current?.getDuration() ?: 0L

    /**
     * At least 1000 ms must be recorded. With no service the duration is 0, so saving is off.
     */
    fun isSaveEnabled(): Boolean = getRecordDuration() >= 1000L

    fun getCurrentPath(): String? = RecordingService.current?.getFilePath()

    /** Stops taking sound; the recording stays open to be resumed, saved or discarded. */
    fun stopRecording() = setPaused(true)

    /** Cancels the pause: the recording goes on. */
    fun cancelRecording() = setPaused(false)

    fun setPaused(paused: Boolean) {
        // With no open recording, nothing is sent, neither pause nor resume.
        if (isRecording()) {
            send(if (paused) RecordingService.ACTION_PAUSE else RecordingService.ACTION_RESUME, false) {}
        }
    }

    /** Ends the recording: saved (kept only when it is at least one second long) or discarded. */
    fun stopRecording(save: Boolean) {
        // Finish is sent only while a recording is open; otherwise the call does nothing.
        if (isRecording()) {
            send(RecordingService.ACTION_FINISH, false) { putExtra(RecordingService.EXTRA_SAVE, save) }
        }
    }

    fun releaseRecorder() = stopRecording(false)

    fun release() {
        val context = RecorderApplication.getAppContext()
        // Stops the service itself instead of sending it a command.
        context.stopService(Intent(context, RecordingService::class.java))
    }

    private inline fun send(action: String, foreground: Boolean, extras: Intent.() -> Unit) {
        val context = RecorderApplication.getAppContext()
        val intent = Intent(context, RecordingService::class.java).setAction(action).apply(extras)
        if (foreground) ContextCompat.startForegroundService(context, intent) else context.startService(intent)
    }

    /** From the service: recording (true) or not (paused, stopped); path of the open recording. */
    fun onStateChanged(recording: Boolean, path: String?) {
        isRecordingLive.setValue(recording)
        pathLive.value = path
    }

    /** From the service: the recording ended, saved under uri with the name, or not (nulls). */
    fun onSaved(uri: Uri?, name: String?) {
        // The state is cleared before the result events are set. setValue dispatches at once on
        // the main thread, so observers of those events already see no recording.
        isRecordingLive.setValue(false)
        pathLive.value = null
        maxFileSize = -1L
        // A null name leaves nameLive as it was, still holding the previous event.
        name?.let { nameLive.value = Event(it) }
        // Success means exactly that a uri came back.
        successLive.value = Event(uri != null)
        fileUriLive.value = Event(uri)
    }

    companion object {
        const val TYPE_APP = 0
        const val TYPE_WIDGET = 1
        const val TYPE_OUTER_SCREEN = 2

        /**
         * Built on the first getInstance call. Kotlin lazy is synchronized by default, so only one
         * instance is made.
         */
        private val instanceHolder by lazy { ActionPresenter() }

        @JvmStatic
        fun getInstance(): ActionPresenter = instanceHolder
    }
}
