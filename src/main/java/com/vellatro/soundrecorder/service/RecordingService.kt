/*
 * Runs one command per start intent (start, pause, resume, finish) on RecordingEngine and keeps
 * the recording and paused flags that every query and the amplitude loop read. setState pushes
 * each state to the widget preferences, the widgets and the bound IRecord callbacks.
 * ActionPresenter hears recording-or-not changes through onStateChanged, and the end of a
 * recording through onSaved. Saving takes two steps: finishRecording moves to STOPPING_STATE, and
 * onRecordingSaved later returns to IDLE_STATE, drops the foreground notification and stops the
 * service. The static current lets callers reach the running instance directly.
 */
package com.vellatro.soundrecorder.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.Log
import app.util.RecorderUtils
import com.transsion.soundrecorder.IRecord
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.RecordCallback
import com.transsion.soundrecorder.core.MarkerManager
import com.vellatro.soundrecorder.RecorderApplication
import app.ui.WidgetPrefs
import recorder.ActionPresenter
import java.io.File

/**
 * Foreground service that owns the one RecordingEngine: started by ActionPresenter with one action
 * per command, it keeps the recording alive while no screen is shown and reports to the presenter.
 */
class RecordingService : Service() {

    /** Ordinals are what the widgets store under widget_state_key. */
    enum class State { IDLE_STATE, RECORDING_STATE, STOPPING_STATE }

    /**
     * Created in onCreate and never replaced during the life of this service instance.
     */
    private lateinit var engine: RecordingEngine
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This is what widgets and callbacks see; recording and paused are the flags the commands
     * test.
     */
    private var state = State.IDLE_STATE
    /**
     * True from a successful start until a discard, a save or an engine failure; paused only
     * matters while this is true.
     */
    private var recording = false
    private var paused = false
    /**
     * Marks a pause made by interruptRecording rather than by the user; a successful resume clears
     * it.
     */
    private var activePause = false
    private var recordingType = 0

    /**
     * Each tick reads engine.amplitude. The loop stops rescheduling itself once recording stops or
     * pauses, so every start and resume posts it again.
     */
    private val amplitudeTask = object : Runnable {
        override fun run() {
            if (recording && !paused) {
                engine.amplitude
                handler.postDelayed(this, AMPLITUDE_INTERVAL_MS)
            }
        }
    }

    private val phoneStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Intents without a call state extra are ignored.
            intent.getStringExtra(TelephonyManager.EXTRA_STATE)?.let { engine.onPhoneStateChanged(it) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        engine = RecordingEngine(this)
        // Cleared in onDestroy only while it still points at this instance.
        current = this
        registerReceiver(phoneStateReceiver, IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
    }

    /**
     * Holds the IRecord callbacks; callbacks whose process dies are dropped by the list itself.
     */
    private val callbacks = RemoteCallbackList<RecordCallback>()

    /** IRecord for bound clients: state, time and stop, with progress and state callbacks. */
    private val binder = object : IRecord.RecordStub() {
        override fun registerCallback(callback: RecordCallback?) {
            callback?.let { callbacks.register(it) }
        }

        override fun stop() {
            // Moves the call from the binder thread onto the main thread, where every other state
            // change runs, and saves.
            handler.post { finishRecording(true) }
        }

        // 0 idle, 1 recording, 2 stopping.
        override fun getState(): Int = this@RecordingService.state.ordinal

        override fun getRecordingTime(): Long = getDuration()

        override fun isRecording(): Boolean = this@RecordingService.isRecording()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    private fun notifyCallbacks(action: (RecordCallback) -> Unit) {
        // Every beginBroadcast must be matched by finishBroadcast. A RemoteException from one
        // client is only logged, so the rest still get the call.
        val count = callbacks.beginBroadcast()
        for (i in 0 until count) {
            try {
                action(callbacks.getBroadcastItem(i))
            } catch (e: RemoteException) {
                Log.d(TAG, "callback gone: $e")
            }
        }
        callbacks.finishBroadcast()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startRecording(intent)
            ACTION_PAUSE -> pauseRecording()
            ACTION_RESUME -> resumeRecording()
            ACTION_FINISH -> finishRecording(intent.getBooleanExtra(EXTRA_SAVE, true))
        }
        // Stops whenever nothing is recording and the state is idle, for example after a pause
        // sent with no recording. STOPPING_STATE keeps the service alive until onRecordingSaved.
        if (!recording && state == State.IDLE_STATE) {
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        unregisterReceiver(phoneStateReceiver)
        callbacks.kill()
        // A recording that was never saved goes with the service.
        if (recording) {
            engine.release(true)
            recording = false
            // The callbacks were killed above, so this reaches only the widget preferences and
            // widgets.
            setState(State.IDLE_STATE)
        }
        if (current === this) {
            current = null
        }
        super.onDestroy()
    }

    private fun startRecording(intent: Intent) {
        // A second start while a recording exists only ends a pause.
        if (recording) {
            resumeRecording()
            return
        }
        // Goes foreground with the microphone type before the engine starts. The duration is still
        // 0, so the notification's clock starts now.
        startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        recordingType = intent.getIntExtra(EXTRA_TYPE, 0)
        // Passes -1 when the caller gives no limit.
        engine.setMaxFileSize(intent.getLongExtra(EXTRA_MAX_BYTES, -1L))
        val result = engine.startRecording(intent.getStringExtra(EXTRA_FORMAT) ?: "audio/aac")
        // On failure recording stays false and the state stays idle, so onStartCommand stops the
        // service.
        if (result != RecordingEngine.RecordingResult.NO_ERROR) {
            RecorderUtils.showRecorderStateError(result)
            stopForeground(STOP_FOREGROUND_REMOVE)
            ActionPresenter.getInstance().onStateChanged(false, null)
            return
        }
        recording = true
        paused = false
        // The previous recording's markers are cleared only after a successful start.
        MarkerManager.getStorage().clear()
        setState(State.RECORDING_STATE)
        handler.post(amplitudeTask)
        ActionPresenter.getInstance().onStateChanged(true, engine.filePath)
        updateNotification()
    }

    private fun pauseRecording() {
        // Ignored with no recording or when already paused.
        if (!recording || paused) return
        if (engine.pauseRecording() == RecordingEngine.RecordingResult.NO_ERROR) {
            paused = true
            // Unlike a stop, the presenter keeps the file path while paused.
            ActionPresenter.getInstance().onStateChanged(false, engine.filePath)
            updateNotification()
        } else {
            // A failed pause is treated as the engine having lost the recording.
            onEngineReleased()
        }
    }

    private fun resumeRecording() {
        if (!recording || !paused) return
        when (val result = engine.resumeRecording()) {
            RecordingEngine.RecordingResult.NO_ERROR -> {
                paused = false
                activePause = false
                handler.post(amplitudeTask)
                ActionPresenter.getInstance().onStateChanged(true, engine.filePath)
                updateNotification()
            }
            // During a call the recording stays paused; any other error ends it.
            RecordingEngine.RecordingResult.IS_IN_CALLING -> RecorderUtils.showRecorderStateError(result)
            else -> onEngineReleased()
        }
    }

    /** The engine dropped the recording after an error: nothing is left to save. */
    private fun onEngineReleased() {
        recording = false
        paused = false
        setState(State.IDLE_STATE)
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Null uri and name tell the presenter that nothing was saved.
        ActionPresenter.getInstance().onSaved(null, null)
        stopSelf()
    }

    fun isActivePause(): Boolean = activePause

    fun setActivePause(activePause: Boolean) {
        this.activePause = activePause
    }

    fun hasRecording(): Boolean = recording

    fun isRecording(): Boolean = recording && !paused

    fun isPaused(): Boolean = recording && paused

    fun isSaving(): Boolean = state == State.STOPPING_STATE

    /**
     * Also 0 during STOPPING_STATE, since recording is already false then.
     */
    fun getDuration(): Long = if (recording) engine.getCurrentDuration(SystemClock.elapsedRealtime()) else 0L

    fun getFilePath(): String? = if (recording) engine.filePath else null

    /** Focus loss, a call or another app taking the microphone pause the recording. */
    fun interruptRecording() {
        // Only a running recording is paused, so a pause the user made is never marked active.
        if (isRecording()) {
            activePause = true
            pauseRecording()
        }
    }

    /**
     * Saving keeps the rule of the engine: under one second nothing happens and the recording goes
     * on. Discarding deletes the pending row at once.
     */
    fun finishRecording(save: Boolean): Boolean {
        // Returns false when nothing is recording, the recording is too short or the stop fails;
        // true when discarded or when a save has begun.
        if (!recording) return false
        if (!save) {
            engine.stopRecording(true)
            engine.release(false)
            MarkerManager.getStorage().clear()
            onEngineReleased()
            return true
        }
        // Read before finishRecording and release, then kept in savedPath for onRecordingSaved.
        val path = engine.filePath
        val result = engine.finishRecording()
        // Returns before any flag changes, so recording and the amplitude loop go on.
        if (result == RecordingEngine.RecordingResult.DURATION_TOO_SHORT) {
            return false
        }
        handler.removeCallbacks(amplitudeTask)
        recording = false
        paused = false
        // finishRecording returns null on success; any other non-null result is a failure.
        if (result != null) {
            // The recorder failed to stop: the row cannot be finished.
            engine.release(true)
            onEngineReleased()
            return false
        }
        savedPath = path
        engine.release(false)
        // Not idle, so onStartCommand will not stop the service while the engine saves; the
        // foreground notification stays.
        setState(State.STOPPING_STATE)
        // The outcome of the save reaches the presenter later through onSaved.
        ActionPresenter.getInstance().onStateChanged(false, null)
        return true
    }

    /**
     * Set only when a save begins; onRecordingSaved reads it.
     */
    private var savedPath: String? = null

    /** Called by the engine's save task once the row is visible (or was removed after an error). */
    fun onRecordingSaved(result: RecordingEngine.RecordingResult?, uri: Uri?) {
        val path = savedPath
        // Markers are saved only for NO_ERROR with a known path.
        if (result == RecordingEngine.RecordingResult.NO_ERROR && path != null) {
            MarkerManager.getStorage().saveMarkers(this, path, true)
        }
        setState(State.IDLE_STATE)
        stopForeground(STOP_FOREGROUND_REMOVE)
        // The uri is passed only on success; the file name is passed even on failure, e.g.
        // /storage/Rec/a.m4a gives "a.m4a".
        ActionPresenter.getInstance().onSaved(
            if (result == RecordingEngine.RecordingResult.NO_ERROR) uri else null,
            path?.let { File(it).name })
        stopSelf()
    }

    fun getRecordingType(): Int = recordingType

    fun onAmplitudeUpdate(amplitude: Float, durationMs: Long) {
        // Sends the amplitude and duration to every bound callback.
        notifyCallbacks { it.onProgress(amplitude, durationMs) }
    }

    private fun setState(newState: State) {
        state = newState
        // Widgets store the ordinal, e.g. RECORDING_STATE as 1.
        WidgetPrefs.putPreference("widget_state_key", newState.ordinal)
        RecorderApplication.refreshWidget()
        notifyCallbacks { it.onStateChanged(newState.ordinal) }
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Low importance keeps the channel silent.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
            getString(R.string.recording_channel_name), NotificationManager.IMPORTANCE_LOW))
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        // setWhen puts the start that many milliseconds back, e.g. 65000 ms recorded shows 1:05.
        // While paused the chronometer is off.
        val duration = getDuration()
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.stat_sys_soundrecorder)
            .setContentTitle(getString(com.vellatro.soundrecorder.R.string.app_name))
            .setContentText(getString(if (paused) R.string.paused_recording else R.string.pause_recording))
            .setWhen(System.currentTimeMillis() - duration)
            .setUsesChronometer(!paused)
            .setOngoing(true)
            .setContentIntent(launch?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE) })
            .build()
    }

    /**
     * Same id as the foreground notification, so it replaces it in place.
     */
    private fun updateNotification() {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, buildNotification())
    }

    companion object {
        const val ACTION_START = "com.vellatro.soundrecorder.action.START_RECORDING"
        const val ACTION_PAUSE = "com.vellatro.soundrecorder.action.PAUSE_RECORDING"
        const val ACTION_RESUME = "com.vellatro.soundrecorder.action.RESUME_RECORDING"
        const val ACTION_FINISH = "com.vellatro.soundrecorder.action.FINISH_RECORDING"
        const val EXTRA_FORMAT = "format"
        const val EXTRA_MAX_BYTES = "max_bytes"
        const val EXTRA_TYPE = "recording_type"
        const val EXTRA_SAVE = "save"
        private const val TAG = "RecordingService"
        private const val CHANNEL_ID = "SoundRecorder"
        private const val NOTIFICATION_ID = 1
        /**
         * 100 ms, ten amplitude reads a second.
         */
        private const val AMPLITUDE_INTERVAL_MS = 100L

        /** The running service, for the presenter's synchronous questions; null when none runs. */
        @JvmStatic
        var current: RecordingService? = null
            /**
             * Only the service sets it, in onCreate and onDestroy.
             */
            private set
    }
}
