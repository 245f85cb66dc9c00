/*
 * Runs speech-to-text on a recorded audio file inside a started service, and reports progress and
 * results to SpeechRecognizerManager. onStartCommand parses the request and passes it to
 * startRecognition. That method either transcodes an .aac file through AudioTranscoder first or
 * sends the path straight to realTransAudio, where a recognizer from RecognizerFactory streams
 * results into textList through errorCallback. Progress is held in the volatile progress field and
 * reaches the notification and the manager only through MESSAGE_PROGRESS on a main-looper Handler.
 * A run ends in onTransSuccess, which saves the text and leaves foreground mode, or in
 * onTransError, which stops the service; a pause broadcast also stops it.
 */
package com.transsion.soundrecorder.service.recognizer

import android.app.Notification
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.util.Log
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.core.AudioTranscoder
import com.transsion.soundrecorder.core.TrackFormatInfo
import com.transsion.soundrecorder.database.AudioExtension
import com.transsion.soundrecorder.database.AudioExtensionDao
import com.transsion.soundrecorder.play.TranslationPrefs
import com.transsion.soundrecorder.tracker.TrackEvents
import com.transsion.soundrecorder.utils.FilePaths
import com.transsion.soundrecorder.utils.toJson
import com.transsion.speechrecognizeservice.AudioText
import toast.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.buffer
import okio.sink
import parser.IntentParser
import speech.RecognitionCallback
import speech.RecognizerFactory
import java.io.File

class SpeechRecognizerService : Service(), Handler.Callback {

    private val tag: String = "SpeechRecognizerService"

    private var notifier: SpeechNotificationHelper? = null

    private var handler: Handler? = null

    private var recognizerInfo: SpeechRecognizerInfo? = null

    private var recorderDuration = 0

    /**
     * Set in onDestroy and cleared in onStartCommand; while it is true, onTransError shows no
     * toast.
     */
    private var destroyed: Boolean = false

    /**
     * Raw progress on the scale of maxProgress. It is written from transcoder callbacks and
     * coroutines, and read when MESSAGE_PROGRESS is handled.
     */
    private @Volatile var progress: Int = 0

    /**
     * True from the first posted notification until stopForegroundMode runs, so neither
     * startForeground nor stopForeground is repeated.
     */
    private var foreground: Boolean = false

    private val compressor: AudioTranscoder = AudioTranscoder()

    private val job: Job = SupervisorJob()

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings; onDestroy
     * cancels the job, and with it any pending save.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Target of the transcoded .aac file; removeCompressedFile deletes it after success or
     * failure.
     */
    private var compressedPath: String = ""

    private var isAac: Boolean = true

    /**
     * The progress value that means done: 200 when compression and recognition both run, 100 when
     * only recognition runs.
     */
    private var maxProgress: Int = MAX_PROGRESS_COMPRESSED

    private val foregroundCallback: SpeechNotificationHelper.SpeechNotificationCallback =
        object : SpeechNotificationHelper.SpeechNotificationCallback {
            // Only the first posted notification promotes the service to the foreground; later
            // posts pass through while foreground is true.
            override fun onNotificationPosted(notificationId: Int, notification: Notification?) {
                if (!foreground) {
                    foreground = true
                    startForeground(notificationId, notification!!)
                }
            }
        }

    private val pauseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_RECOGNIZER_PAUSE -> {
                    // Reports completion to the manager before stopping; onDestroy then resets the
                    // manager and removes the notification.
                    SpeechRecognizerManager.instance.reportCompleted()
                    stopSelf()
                }
            }
        }
    }

    /**
     * Writes the recognized text as JSON under a path derived from the recording and the language
     * code, and records an AudioExtension row for it. If no language or language code is set,
     * nothing is stored. Any exception is printed and swallowed.
     */
    private suspend fun saveTransText(recognizerInfo: SpeechRecognizerInfo, list: List<AudioText>) {
        try {
            val language = recognizerInfo.language ?: return
            val prefix = language.language ?: return
            val filePath = FilePaths.getTransPath(recognizerInfo.path, prefix)
            val item = AudioExtension(recognizerInfo.recorderItem.id,
                filePath, language.language, language.country, "")
            AudioExtensionDao.insert(item)
            val preferences = TranslationPrefs.getInstance()
            preferences.setLastSpeechLanguage(language.language)
            withContext(Dispatchers.IO) {
                val file = File(filePath)
                // An existing file is overwritten. If the file cannot be created, the row and the
                // preference are already written but no text is.
                if (!file.exists()) {
                    val created = file.createNewFile()
                    if (!created) {
                        return@withContext
                    }
                }
                file.sink().buffer().use { writer ->
                    writer.writeUtf8(list.toJson())
                    writer.flush()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Collects partial results in textList; completion and error both end the run the same way.
     */
    private val errorCallback = object : RecognitionCallback {
        override fun onResult(results: List<AudioText>) {
            textList.addAll(results)
        }

        override fun onCompleted() {
            // The end of the stream is decided like an error: what was collected counts.
            onError(null)
        }

        override fun onError(e: Throwable?) {
            Log.d(tag, "onError ${e?.message}")
            // Any collected text counts as success, even when the recognizer failed partway
            // through.
            if (textList.isNotEmpty()) {
                onTransSuccess()
            } else {
                onTransError()
            }
        }
    }

    private val textList: ArrayList<AudioText> = ArrayList()

    private fun startRecognition(recognizerInfo: SpeechRecognizerInfo) {
        postProgressUpdate(true)

        // For example, a.aac is compressed first with maxProgress 200, while a.amr is recognized
        // directly with maxProgress 100.
        if (isAacPath(recognizerInfo.path)) {
            isAac = true
            maxProgress = MAX_PROGRESS_COMPRESSED
            compressAudio(recognizerInfo)
        } else {
            isAac = false
            maxProgress = MAX_PROGRESS
            realTransAudio(recognizerInfo, recognizerInfo.path)
        }
    }

    /**
     * An immediate update replaces any queued message. A non-immediate one is queued only if none
     * is pending, so such updates arrive at most once per PROGRESS_INTERVAL. With no handler,
     * nothing is posted.
     */
    private fun postProgressUpdate(immediate: Boolean) {
        if (immediate) {
            handler?.removeMessages(MESSAGE_PROGRESS)
            handler?.sendEmptyMessage(MESSAGE_PROGRESS)
        } else if (handler?.hasMessages(MESSAGE_PROGRESS) == false) {
            handler?.sendMessageDelayed(Message.obtain(handler, MESSAGE_PROGRESS), PROGRESS_INTERVAL)
        }
    }

    /**
     * Drops the handler so no later progress is shown, and removes the info from the manager; this
     * runs once per foreground session.
     */
    private fun stopForegroundMode(removeNotification: Boolean) {
        if (foreground) {
            foreground = false
            handler?.removeCallbacksAndMessages(null)
            handler = null
            SpeechRecognizerManager.instance.removeInfo(recognizerInfo)
            stopForeground(removeNotification)
        }
    }

    private fun compressAudio(recognizerInfo: SpeechRecognizerInfo) {
        compressedPath = FilePaths.getCompressPath(
            recognizerInfo.path
        )
        Log.d(tag, "start compressAudio: $compressedPath")
        compressor.transcode(recognizerInfo.path, compressedPath,
            object : AudioTranscoder.TranscodeListener {
                override fun onFinished() {
                    realTransAudio(recognizerInfo, compressedPath)
                }

                override fun onError() {
                    onTransError()
                }

                // The raw transcoder value is stored as it is; handleMessage halves it for
                // display.
                override fun onProgress(progress: Int) {
                    this@SpeechRecognizerService.progress = progress
                    Log.d(tag, "onCompressProgressChanged: ${this@SpeechRecognizerService.progress}")
                    postProgressUpdate(false)
                }
            })
    }

    /**
     * Returns false when no compressed file exists, as with non-AAC input.
     */
    private fun removeCompressedFile() : Boolean {
        val file = File(compressedPath)
        return if (file.exists()) {
            file.delete()
        } else false
    }

    /**
     * Returns an empty string when the file cannot be read or no track format is found;
     * realTransAudio treats that as AMR-WB.
     */
    private suspend fun getAudioMime(path: String) : String {
        return withContext(Dispatchers.IO) {
            var mime = ""
            try {
                val extractor = MediaExtractor()
                extractor.setDataSource(path)
                mime = TrackFormatInfo.create(extractor)?.format?.getString(MediaFormat.KEY_MIME) ?: ""
                extractor.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return@withContext mime
        }
    }

    private fun isAacPath(path: String) : Boolean {
        return path.endsWith(".aac")
    }

    /**
     * Stops the service without leaving foreground mode here; onDestroy later removes the
     * notification.
     */
    private fun onTransError() {
        if (!destroyed) {
            ToastUtils.showToast(getString(R.string.speech_trans_fail))
        }
        removeCompressedFile()
        SpeechRecognizerManager.instance.stopRecognizing("")
        stopSelf()
    }

    @Suppress("DEPRECATION")
    private fun onTransSuccess() {
        val preferences = TranslationPrefs.getInstance()
        preferences.addTransAudioDuration(recognizerInfo?.recorderItem?.duration ?: 0)
        preferences.incrementTransAudioCount()
        recognizerInfo?.language?.language?.let { lang ->
            TrackEvents.trackLanguageUse(lang)
        }

        // Forces the bar to full. For AAC this is 200, which is shown as 100.
        progress = maxProgress
        postProgressUpdate(true)

        SpeechRecognizerManager.instance.reportResults(textList)

        // The compressed file is removed and the text saved before foreground mode ends; passing
        // false keeps the notification.
        scope.launch {
            val ret = async {
                removeCompressedFile()
                saveTransText(recognizerInfo!!, textList)
            }
            ret.await()
            Log.d(tag, "checkStopForeground")
            stopForegroundMode(false)
        }
    }

    private fun realTransAudio(recognizerInfo: SpeechRecognizerInfo, filePath: String) {
        scope.launch {
            // Compression is finished at this point, so AAC progress jumps to 100 of 200, which is
            // displayed as 50.
            if (isAac) {
                progress = MAX_PROGRESS_COMPRESSED / 2
            }
            postProgressUpdate(false)

            val mime = getAudioMime(filePath)
            var amrFormat = "AMR_WB"
            var simpleRate = 16000
            // Plain AMR is decoded as narrowband at 8000 Hz. Every other mime, including an empty
            // one, uses AMR_WB at 16000 Hz.
            if (mime == "audio/amr") {
                amrFormat = "AMR"
                simpleRate = 8000
            }
            Log.d(tag, "start transAudio amrFormat: $amrFormat, simpleRate: $simpleRate")
            val recognizer = RecognizerFactory.createSpeechToTextService(applicationContext)
            recognizer.recognize(recognizerInfo.getLanguageStr(), amrFormat,
                simpleRate, filePath, errorCallback)
        }
    }

    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == MESSAGE_PROGRESS) {
            // For AAC input, compression and recognition each account for half of the progress range.
            val progress = if (isAac) this.progress / 2 else this.progress
            notifier?.updateProgress(progress)
            SpeechRecognizerManager.instance.reportProgress(progress)
        }
        return true
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Marks the service as destroyed so later onTransError calls show no toast.
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // and that exception is caught.
        destroyed = true
        try {
            unregisterReceiver(pauseReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        SpeechRecognizerManager.instance.reset()
        handler?.removeCallbacksAndMessages(null)
        handler = null
        // Cancels coroutines still recognizing or saving. stopForegroundMode(true) then removes
        // the notification if the service was in the foreground.
        job.cancel()
        compressor.release()
        stopForegroundMode(true)
        Log.d(tag, "onDestroy")
    }

    /**
     * Each start builds a fresh handler and registers the pause receiver before parsing, so even a
     * rejected intent leaves both in place. START_STICKY is returned in every case, including a
     * null intent or one that IntentParser cannot parse.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(tag, "AudioTransformService onStartCommand")
        destroyed = false
        handler = Handler(Looper.getMainLooper(), this)
        registerPauseReceiver()
        val info = intent?.let { IntentParser.parse(it) } ?: return START_STICKY
        recognizerInfo = info
        recorderDuration = info.recorderItem.duration
        // When the manager refuses the info, no recognition starts for this command.
        if (!SpeechRecognizerManager.instance.setActiveInfo(recognizerInfo!!)) return START_STICKY
        // Clears the text and progress left from a previous run before the new one starts.
        textList.clear()
        progress = 0
        notifier = SpeechNotificationHelper(this, recognizerInfo!!.recorderItem)
        notifier?.setListener(foregroundCallback)
        startRecognition(recognizerInfo!!)
        return START_STICKY
    }

    companion object {
        private const val ACTION_RECOGNIZER_PAUSE = "speechrecognizer.pause"
        private const val MESSAGE_PROGRESS: Int = 15
        /**
         * Milliseconds between throttled progress updates.
         */
        private const val PROGRESS_INTERVAL: Long = 200
        private const val MAX_PROGRESS = 100
        private const val MAX_PROGRESS_COMPRESSED = 200
    }

    fun registerPauseReceiver() {
        val filter = IntentFilter().apply {
            addAction(ACTION_RECOGNIZER_PAUSE)
        }
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering the pause action to this
        // receiver.
        registerReceiver(pauseReceiver, filter, RECEIVER_NOT_EXPORTED)
    }
}
