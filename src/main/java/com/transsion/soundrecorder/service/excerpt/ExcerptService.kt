/*
 * Runs one audio-excerpt job as a started service: it compresses a recording, sends it over an
 * inter-process API for speech recognition, gets a summary either from that same call or from a
 * separate LLM step, writes the result as a JSON text file, and asks another API to turn that file
 * into a note. Control runs onStartCommand → compressAudio → startAsrToSummary, then
 * handleSummaryResponse, or onlyRequestAsr → initLlm → llmCallback; both branches end in
 * writeAndScanJson or finishTask. excerptInfo, asrText, title, strBuilder and taskId are shared
 * across these asynchronous callbacks. finishTask is the common failure exit, and a network
 * receiver or a main-looper timeout can also end a job early.
 */
package com.transsion.soundrecorder.service.excerpt

import android.app.Notification
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.ParcelFileDescriptor
import android.util.Log

import com.google.gson.Gson
import com.vellatro.soundrecorder.RecorderApplication
import com.vellatro.soundrecorder.presenter.RenameRequest
import com.transsion.aicore.llmclient.LLMClient
import com.transsion.aicore.llmclient.ResponseCallback
import com.transsion.aicore.llmclient.ResponseData
import com.transsion.apiinvoke.invoke.ApiRequest
import com.transsion.apiinvoke.invoke.ApiResponse
import com.transsion.apiinvoke.subscribe.SubscribeCallback
import com.transsion.apiinvoke.subscribe.SubscribeManager
import com.transsion.soundrecorder.core.AudioCompressor
import com.transsion.soundrecorder.database.AudioExcerptDao
import com.transsion.soundrecorder.database.AudioExcerptExtension
import com.transsion.soundrecorder.tracker.Tracker
import com.transsion.soundrecorder.utils.FileUtils
import com.transsion.soundrecorder.utils.NetworkUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import extras.IntentUtils
import common.AppUtils

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.Serializable
import java.util.UUID

/**
 * Implements Handler.Callback so that the handler built in onStartCommand delivers
 * MSG_TIMEOUT_REGISTER to handleMessage on the main looper; onBind returns null, so the service is
 * only started, never bound.
 */
class ExcerptService : Service(), Handler.Callback {
    companion object {
        private const val TAG = "ExcerptService"

        /**
         * resultCallback re-arms this message for 120 s on every publish, and handleMessage treats
         * its delivery as a failed job.
         */
        private const val MSG_TIMEOUT_REGISTER = 15

        /**
         * Character class stripped from an AI title before it becomes a file name, e.g. "Team:
         * plan?" becomes "Team plan".
         */
        private const val ILLEGAL_CHARS = "[/\\\\.<>:*?,|.#!\"\n\t]"
    }

    /**
     * Created only on the compression path; on the hasNote path it stays null, so every notifier?.
     * call is skipped there.
     */
    private var notifier: ExcerptNotifier? = null
    private var handler: Handler? = null
    /**
     * Set from the start intent; most methods force-unwrap it, so it must be set before
     * compression or the LLM flow begins.
     */
    private var excerptInfo: ExcerptInfo? = null
    /**
     * Sticky per query: once any LLM chunk reports cut-off it stays true until destroyLlm clears
     * it.
     */
    private var cutOffStatus = false
    private var responseState = 0
    private var isRunning = false
    /**
     * Guards startForeground and stopForeground so each runs only once per transition of the
     * notifier's notification.
     */
    private var isForeground = false
    private var startTime = 0L
    private var isAsrSupported = false
    private val compressor = AudioCompressor()
    /**
     * Read in the ASR response callback so a response that arrives after onDestroy does not
     * continue the pipeline; onStartCommand resets it.
     */
    private var isDestroyed = false
    /**
     * Highest compression progress seen so far; reset to 0 when compression completes or fails.
     */
    private var pcmProgress = 0

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings; onDestroy
     * cancels it and the whole scope with it.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Collects streamed LLM content chunks until the callback reports done.
     */
    private val strBuilder = StringBuilder()
    /**
     * Recognized text fed to the LLM; onlyRequestAsr sets it only when it is longer than 100
     * characters.
     */
    private var asrText: String = ""
    private var title: String = ""
    private var compressedPath: String = ""
    /**
     * Id returned by pushQuery; a non-empty value tells the teardown paths that an LLM session may
     * be live and needs resetLlm.
     */
    private var taskId: String = ""

    /**
     * Lazy, so the client is constructed only when initLlm or destroyLlm first touches it.
     */
    private val llmClient: LLMClient by lazy { LLMClient(2) }

    /**
     * Returns true only if the file existed and was deleted; it returns false both when the file
     * is absent and when deletion fails.
     */
    private fun deleteCompressedFile(): Boolean {
        val compressedFile = File(compressedPath)
        if (compressedFile.exists()) {
            return compressedFile.delete()
        }
        return false
    }

    /**
     * If checkAndInterrupt reports no online availability, the ASR text is written on its own with
     * an empty title and summary. Otherwise modelType 101 selects 101 and any other value, null
     * included, selects 102. initLLM registers llmCallback; success pushes the query and failure
     * ends the job with -1.
     */
    private fun initLlm() {
        Log.d(TAG, "initLLM")
        val flowState = llmClient.checkAndInterrupt(applicationContext, 1000)
        Log.d(TAG, "initLLM: onlineAvailable = ${flowState.onlineAvailable}")
        if (!flowState.onlineAvailable) {
            excerptInfo?.asrState = 1
            writeAndScanJson(excerptInfo!!, asrText, "", "", cutOffStatus)
            return
        }

        val llmType = if (excerptInfo?.modelType == 101) {
            101
        } else {
            102
        }
        val initState = llmClient.initLLM(applicationContext, 1000, llmType, llmCallback)
        Log.d(TAG, "initLLM initState = $initState, $llmType")
        if (initState) {
            pushQueryAsync()
        } else {
            finishTask(-1, 0)
        }
    }

    /**
     * Stores the returned id so teardown knows a session exists; excerptInfo must be non-null
     * here.
     */
    private fun pushQueryAsync() {
        Log.d(TAG, "pushQueryAsync:")
        taskId = llmClient.pushQuery(asrText, 2, excerptInfo!!.language, 1000)
        Log.d(TAG, "pushQueryAsync: taskId = $taskId")
    }

    /**
     * Delegates to destroyLlm, which clears all per-query state before destroying the client, so
     * the next query starts empty.
     */
    private fun resetLlm() {
        destroyLlm()
    }

    private fun destroyLlm() {
        asrText = ""
        cutOffStatus = false
        title = ""
        strBuilder.clear()
        taskId = ""
        llmClient.destroyLLM(applicationContext)
    }

    /**
     * The first chunk with a non-empty title wins and later titles are ignored; content is
     * appended on every call, but nothing else happens until a chunk reports done. On done, -2
     * only resets; above 3000, 3005 maps to finishTask(-3) and any other code to -1; every other
     * code, for example 0 or 500, goes to llmDoneToNotes.
     */
    private val llmCallback: ResponseCallback = object : ResponseCallback {
        override fun onResult(data: ResponseData) {
            if (data.getTitle().isNotEmpty() && title.isEmpty()) {
                title = data.getTitle()
            }
            if (data.getCutOffStatus()) {
                cutOffStatus = true
            }
            strBuilder.append(data.getContent())
            if (!data.getDone()) {
                return
            }

            val errorCode = data.getErrorCode()
            Log.d(TAG, "errorCode = $errorCode")
            when (errorCode) {
                -2 -> resetLlm()
                else -> if (errorCode > 3000) {
                    if (errorCode == 3005) {
                        finishTask(-3, 0)
                    } else {
                        finishTask(-1, 0)
                    }
                    resetLlm()
                } else {
                    // Must run before resetLlm, because writeAndScanJson reads title and
                    // strBuilder, and resetLlm clears both.
                    llmDoneToNotes()
                    resetLlm()
                }
            }
        }
    }

    /**
     * Checks the notes app in order: uninstalled gives -11, disabled gives -12, and a permission
     * status other than 1 also gives -12. Only when all three checks pass is the JSON written,
     * with asrState 1.
     */
    private fun llmDoneToNotes() {
        if (RecordingNotes.get().isUninstall(this)) {
            Log.d(TAG, "llmDoneToNotes: notes is uninstall")
            finishTask(-11, 0)
        } else if (RecordingNotes.get().isDisable(this)) {
            Log.d(TAG, "llmDoneToNotes: notes is disable")
            finishTask(-12, 0)
        } else {
            val status = RecordingNotes.get().getPermissionStatus()
            if (status != 1) {
                Log.d(TAG, "llmDoneToNotes: notes permission")
                finishTask(-12, 0)
            } else {
                excerptInfo?.asrState = 1
                writeAndScanJson(excerptInfo!!, asrText, title, strBuilder.toString(), cutOffStatus)
            }

        }
    }


    /**
     * Each publish restarts the 120 s timeout, so it fires only after 120 s with no publish. A
     * publish at 0 s and another at 90 s push the deadline to 210 s.
     */
    private val resultCallback =
        SubscribeCallback<Serializable> { publisher, serializable ->
            Log.i(TAG, "resultCallback serializable: $serializable")
            if (handler?.hasMessages(MSG_TIMEOUT_REGISTER) == true) {
                handler?.removeMessages(MSG_TIMEOUT_REGISTER)
            }
            handler?.sendEmptyMessageDelayed(
                MSG_TIMEOUT_REGISTER,
                120 * 1000L
            )
        }

    /**
     * Ties the service's foreground state to the notification the notifier posts or cancels.
     */
    private val notifierListener = object : ExcerptNotifier.NotifierListener {
        override fun onNotificationCancelled(notificationId: Int) {
            Log.d(TAG, "onNotificationCancelled, isForegroundService = $isForeground")
            if (isForeground) {
                isForeground = false;
                // Passing true also removes the foreground notification.
                stopForeground(true)
            }
        }

        override fun onNotificationPosted(notificationId: Int, notification: Notification) {
            if (!isForeground) {
                isForeground = true;
                startForeground(notificationId, notification)
            }
        }
    }

    /**
     * Acts only when the network is unavailable, the job has modelType 102, RecordingNotes reports
     * an excerpt in progress, and the job has no existing note. While a connection is still being
     * established, it waits for a later broadcast.
     */
    private val wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!NetworkUtils.isNetworkAvailable(context)) { //network is not connected, then cancel task
                if (excerptInfo?.modelType == 102
                    && RecordingNotes.get().isExcerpt()
                    && !excerptInfo!!.hasNote
                ) {
                    if (NetworkUtils.isConnecting(context)) {
                        return;
                    }
                    Log.d(TAG, "network is not connected")
                    compressor.stop()
                    // Compression is stopped on every qualifying broadcast, but the return here
                    // keeps repeated broadcasts from reporting -10 more than once.
                    if (excerptInfo!!.errorCode == -10) {
                        Log.d(TAG, "errorCode is same")
                        return
                    }

                    finishTask(-10, 0)

                    // A pending timeout is the sign that a subscription is live, so the
                    // unsubscribe happens only in that case.
                    if (handler?.hasMessages(MSG_TIMEOUT_REGISTER) == true) {
                        handler?.removeMessages(MSG_TIMEOUT_REGISTER)
                        unRegPublish()
                    }

                    if (taskId.isNotEmpty()) {
                        resetLlm()
                    }
                    RecordingNotes.get().notifyAsrFinished(context, null, false)
                }
            }
        }

    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * The ASR-only flag is read once and decides, for every job this instance runs, whether the
     * separate LLM step is used; the receiver is registered on the application context to match
     * the unregister in onDestroy.
     */
    override fun onCreate() {
        super.onCreate()
        isAsrSupported = AppUtils.isAsrOnly()
        registerWifiReceiver(applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterWifiReceiver(applicationContext)

        // Same pending-timeout test as the network receiver: only a live subscription is torn down
        // and reported as finished.
        if (handler?.hasMessages(MSG_TIMEOUT_REGISTER) == true) {
            handler?.removeMessages(MSG_TIMEOUT_REGISTER)
            unRegPublish()
            RecordingNotes.get().notifyAsrFinished(applicationContext, null, false)
        }

        if (taskId.isNotEmpty()) {
            resetLlm()
        }

        notifier?.cancel()
        RecordingNotes.get().release()
        handler?.removeCallbacksAndMessages(null)
        // Nulling the handler turns later handler?. calls from late callbacks into no-ops.
        handler = null
        job.cancel()

        compressor.stop()
        // Makes any ASR response that arrives after this point return before routing.
        isDestroyed = true
        Log.d(TAG, "onDestroy")
    }

    /**
     * If the service was started over AIDL it keeps running when the task is removed. Otherwise a
     * job in progress is dropped from RecordingNotes and its database row deleted before the
     * service is stopped.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d(TAG, "onTaskRemoved")
        if (RecordingNotes.get().isAidlStart() || RecorderApplication.aidlStarted) {
            Log.d(TAG, "onTaskRemoved, aidl start")
            return
        }
        if (RecordingNotes.get().isExcerpt()) {
            RecordingNotes.get().removeTask(excerptInfo!!.recorderItem.getId())
            failedToDelete()
        }

        RecordingNotes.get().stopExcerptService(this)
    }

    /**
     * Each start builds a new main-looper handler, replacing the previous one. With hasNote,
     * compression is skipped and the stored notes state and uuid go straight to the database and
     * RecordingNotes. START_STICKY can redeliver a null intent, which starts nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "ExcerptService onStartCommand")
        isDestroyed = false
        handler = Handler(Looper.getMainLooper(), this)

        strBuilder.clear()
        if (intent != null) {
            val info = IntentUtils.getExcerptInfo(intent = intent)
            if (info != null) {
                excerptInfo = info
                RecordingNotes.get().addTask(excerptInfo!!)
                // The insert runs on IO without being awaited, so compression can start before the
                // row exists.
                scope.launch(Dispatchers.IO) {
                    saveToDb(excerptInfo!!)
                }
                startTime = System.currentTimeMillis()

                if (excerptInfo?.hasNote == true) {
                    val notesValue = RecordingNotes.get().getNotesState(excerptInfo!!.recorderItem.getId()).second
                    val uuid = RecordingNotes.get().getUuid(excerptInfo!!.recorderItem.getId())
                    val request = RenameRequest("", "", excerptInfo!!.recorderItem, true)
                    updateAndNotify(excerptInfo!!, notesValue, uuid, request)
                } else {
                    RecordingNotes.get().prepareTask()
                    notifier = ExcerptNotifier(this, excerptInfo!!, notifierListener)
                    compressAudio(excerptInfo!!)
                }
            }
        }

        return START_STICKY
    }

    /**
     * Any stale output at the derived path is deleted first so a previous result is never reused.
     * Failure ends the job with -1, and completion hands the compressed path and channel count to
     * startAsrToSummary.
     */
    private fun compressAudio(excerptInfo: ExcerptInfo) {
        compressedPath = FileUtils.getCompressedPath(excerptInfo.path, true)
        Log.d(TAG, "start compressAudio: $compressedPath")
        deleteCompressedFile()
        compressor.compress(
            excerptInfo.path,
            compressedPath,
            object : AudioCompressor.CompressListener {
                override fun onCompressFailed() {
                    Log.d(TAG, "onCompressFailed")
                    pcmProgress = 0
                    finishTask(-1, 0)
                }

                override fun onProgress(progress: Int) {
                    // Only rising values are kept; a report of 40 after 55 is ignored.
                    if (progress > pcmProgress) {
                        pcmProgress = progress

                        Log.d(TAG, "pcmProgress = $pcmProgress")
                    }
                }

                override fun onCompressCompleted(channelCount: Int) {
                    Log.d(TAG, "onCompressCompleted")
                    pcmProgress = 0
                    // Size in MB for the log only, e.g. 3145728 bytes gives 3.0.
                    val fileSize = (File(compressedPath).length()
                        .toDouble() / (1024 * 1024))
                    Log.d(TAG, "size = $fileSize MB, channelCount = $channelCount")
                    startAsrToSummary(compressedPath, channelCount)
                }
            }, true
        )
    }

    /**
     * Checks in order: if no excerpt is active it stops quietly without finishTask; no network
     * with modelType 102 gives -10; an uninstalled notes app gives -11; a disabled one gives -12.
     * It then subscribes, marks the job running and sends the compressed file by descriptor.
     */
    private fun startAsrToSummary(path: String, audioCount: Int) {
        if (!RecordingNotes.get().isExcerpt()) {
            isRunning = false
            Log.d(TAG, "startAsrToSummary: isExcerpt")
            return
        }

        Log.d(TAG, "startAsrToSummary: ${excerptInfo!!.modelType}")
        if (!NetworkUtils.isNetworkAvailable(applicationContext)) {
            if (excerptInfo!!.modelType == 102) {
                Log.d(TAG, "startAsrToSummary: network is not connected")
                finishTask(-10, 0)
                return;
            }
        }
        if (RecordingNotes.get().isUninstall(this)) {
            Log.d(TAG, "startAsrToSummary: notes is uninstall")
            finishTask(-11, 0)
            return
        }
        if (RecordingNotes.get().isDisable(this)) {
            Log.d(TAG, "startAsrToSummary: notes is disable")
            finishTask(-12, 0)
            return
        }

        registerPublish()
        isRunning = true
        val descriptor =
            ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_WRITE)
        val params = Bundle()
        params.putString("from_lang", excerptInfo!!.language)
        params.putString("to_lang", excerptInfo!!.language)
        params.putBoolean("is_punct", true)
        params.putParcelable("fileDescriptor", descriptor)
        // modelType must be non-null here or the !! throws.
        params.putInt("llm_model_type", excerptInfo!!.modelType!!)
        params.putInt("scene_type", 2)
        params.putInt("audio_count", audioCount)
        // In ASR-only mode the remote side returns text only, and the summary comes from the local
        // LLM step.
        val method: String = if (isAsrSupported) {
            "startAsr"
        } else {
            "startAsrToSummary"
        }
        ApiRequest.Builder().channel("AICoreSpeechChannel")
            .apiName("RecordSummaryService")
            .addParameter(params)
            .apiMethod(method)
            .build()
            .invokeAsync { response ->
                Log.d(
                    TAG,
                    "startAsrToSummary: ${response.resultCode}, ${response.isSuccess()}, $isDestroyed"
                )
                // Cleanup runs before the isDestroyed check, so the compressed file is deleted and
                // the subscription dropped even after teardown.
                deleteCompressedFile()
                unRegPublish()

                if (isAsrSupported) {
                    RecordingNotes.get().notifyAsrFinished(applicationContext, null, false)
                }

                if (isDestroyed) return@invokeAsync

                if (response.isSuccess()) {
                    if (isAsrSupported) {
                        onlyRequestAsr(response)
                    } else {
                        handleSummaryResponse(response)
                    }
                } else {
                    Log.e(TAG, "error = ${response.errorMsg}")
                    finishTask(-1, 0)
                }
            }
    }

    /**
     * Subscribes only in ASR-only mode; the timeout is not armed here but by the first publish, so
     * no timeout runs until one arrives.
     */
    private fun registerPublish() {
        Log.d(TAG, "regPublish")
        if (isAsrSupported) {
            SubscribeManager.getInstance("AICoreSpeechChannel", "RecordSummaryService")
                .addSubscribe("SUMMARY_WATCHER", resultCallback)
        }
    }

    /**
     * Does nothing outside ASR-only mode; inside it, it also clears any pending timeout so the
     * subscription cannot fail the job later.
     */
    private fun unRegPublish() {
        Log.d(TAG, "unRegPublish")
        if (isAsrSupported) {
            SubscribeManager.getInstance("AICoreSpeechChannel", "RecordSummaryService")
                .removeSubscribe("SUMMARY_WATCHER", resultCallback)

            if (handler?.hasMessages(MSG_TIMEOUT_REGISTER) == true) {
                handler?.removeMessages(MSG_TIMEOUT_REGISTER)
            }
        }
    }

    /**
     * A missing state reads as -1. State 1 re-checks the notes app and then writes the JSON,
     * defaulting absent strings to empty and tracking a cut-off; any other state goes to
     * handleErrorBundle.
     */
    private fun requestAsrAndSummary(response: ApiResponse) {
        val resultBundle = response.getResultData().getValue() as Bundle
        val state = resultBundle.getInt("state", -1)
        Log.d(TAG, "requestAsrAndSummary: $state")
        if (state == 1) {
            if (RecordingNotes.get().isUninstall(this)) {
                Log.d(TAG, "requestAsrAndSummary: notes is uninstall")
                finishTask(-11, 0)
            } else if (RecordingNotes.get().isDisable(this)) {
                Log.d(TAG, "requestAsrAndSummary: notes is disable")
                finishTask(-12, 0)
            } else {
                val asr = resultBundle.getString("asr_result", "")
                val title = resultBundle.getString("summary_title", "")
                val summary = resultBundle.getString("summary_content", "")
                val cutOffStatus = resultBundle.getBoolean("cutOffStatus", false)
                Log.d(TAG, "requestAsrAndSummary: $cutOffStatus")
                if (cutOffStatus) {
                    Tracker.trackState(2, 6)
                }
                excerptInfo?.asrState = state
                writeAndScanJson(excerptInfo!!, asr, title, summary, cutOffStatus)
            }
        } else {
            handleErrorBundle(resultBundle, state)
        }
    }

    /**
     * Each call makes a fresh uuid that goes into the JSON and, through updateAndNotify, into the
     * database. The rename request stays empty unless a title exists; then it is stripped of
     * illegal characters, given a time suffix and turned into a new path, e.g. "Q3: review"
     * becomes "Q3 review" plus the suffix.
     */
    private fun writeAndScanJson(
        excerptInfo: ExcerptInfo,
        asr: String,
        title: String,
        summary: String,
        cutOffStatus: Boolean
    ) {
        val uuid = UUID.randomUUID().toString()

        var renameRequest: RenameRequest =
            RenameRequest("", "", this.excerptInfo!!.recorderItem, true)
        var aiTitle = title

        if (aiTitle.isNotEmpty()) {
            aiTitle = aiTitle.replace(Regex(ILLEGAL_CHARS), "")
            aiTitle += AppUtils.getTimeSuffix(excerptInfo.recorderItem.getDateAdded())
            val fileName =
                FileUtils.getRenamePath(this.excerptInfo!!.path, aiTitle)
            renameRequest = RenameRequest(aiTitle, fileName, this.excerptInfo!!.recorderItem, true)
        }

        // Serialized with Gson into the text file that generateSummaryNote later reads by path.
        val map: MutableMap<String, Any?> = HashMap()
        map["title"] = aiTitle
        map["recordPath"] = excerptInfo.path
        map["asr"] = asr
        map["summary"] = summary
        map["from"] = "recorder"
        map["uuid"] = uuid
        map["cutOffStatus"] = cutOffStatus
        map["version"] = "1.0"
        map["audioId"] = excerptInfo.recorderItem.getId()
        val notesJson = Gson().toJson(map)

        val textPath =
            FileUtils.getJsonTxtPath(excerptInfo.path, excerptInfo.language, false)
        saveFileTxt(textPath, notesJson)
        // The note request is sent only after the media scan of the text file completes.
        MediaScannerConnection.scanFile(
            applicationContext,
            arrayOf<String?>(textPath),
            null
        ) { path, uri ->
            Log.i(TAG, "Scanned success")
            val apiRequest: ApiRequest = ApiRequest.Builder()
                .channel("RecordSummaryChannel")
                .apiName("SummaryApiService")
                .apiMethod("generateSummaryNote")
                .addParameter(textPath)
                .build()

            apiRequest.invokeAsync { apiResponse ->
                Log.d(
                    TAG,
                    "response = ${apiResponse.getResultData()}, $responseState"
                )
                // A null result ends the job with -1; otherwise the job goes on to the database
                // update and a result notification.
                if (apiResponse.getResultData() == null) {
                    finishTask(-1, 0)
                    responseState = 0
                } else {
                    responseState = 0
                    // Expects the result value to be an Int; any other type makes the cast throw.
                    var notesValue: Int = apiResponse.getResultData().getValue() as Int
                    Log.d(TAG, "notesValue = $notesValue")
                    // A result of -1 falls back to the notes state already stored for this
                    // recording.
                    if (notesValue == -1) {
                        notesValue = RecordingNotes.get().getNotesState(excerptInfo.recorderItem.getId()).second
                    }

                    Log.d(TAG, "notesValue, finally = $notesValue, $aiTitle")
                    updateAndNotify(
                        excerptInfo,
                        notesValue,
                        uuid,
                        renameRequest
                    )
                    notifier?.update(this@ExcerptService.excerptInfo!!)
                    notifier?.showResult(true)
                }
            }
        }
    }

    /**
     * Clears the running flag before parsing, so it is false even if parsing then fails.
     */
    private fun handleSummaryResponse(response: ApiResponse) {
        isRunning = false
        requestAsrAndSummary(response)
    }

    /**
     * Text arrives either inline or through a file path; if both are empty the job ends with -3.
     * Either source must exceed 100 characters, so exactly 100 ends the job with -3. The local
     * asrText in the path branch shadows the field, hence this.asrText.
     */
    private fun onlyRequestAsr(response: ApiResponse) {
        Log.i(TAG, "onlyRequestAsr")
        val resultBundle = response.getResultData().getValue() as Bundle
        val state = resultBundle.getInt("state", -1)
        Log.d(TAG, "onlyRequestAsr: $state")
        if (state == 1) {
            val r = resultBundle.getString("asr_result", "")
            val rPath = resultBundle.getString("asr_result_path", "")
            if (r.isEmpty() && rPath.isEmpty()) {
                Log.d(TAG, "onlyRequestAsr: asr and path is empty")
                finishTask(-3, 0)
                return
            }

            if (r.isNotEmpty()) {
                if (r.length > 100) {
                    asrText = r
                    initLlm()
                } else {
                    Log.d(TAG, "onlyRequestAsr: asr too short")
                    finishTask(-3, 0)
                }
            } else {
                val asrText = readFile(rPath)
                // The result file is deleted once read, whether or not its text is long enough.
                deleteFileIfExists(rPath)
                if (asrText.isEmpty() || asrText.length <= 100) {
                    Log.d(TAG, "onlyRequestAsr: asrPath too short")
                    finishTask(-3, 0)
                } else {
                    this.asrText = asrText
                    initLlm()
                }
            }
        } else {
            handleErrorBundle(resultBundle, state)
        }
    }

    /**
     * Error code -5 is ignored entirely: no finishTask, and the notifier is left as it was. Any
     * other code is passed on with the received state, and a missing error_code becomes -1.
     */
    private fun handleErrorBundle(
        resultBundle: Bundle,
        state: Int
    ) {
        val errorCode = resultBundle.getInt("error_code", -1)
        Log.d(TAG, "errorCode: " + errorCode + ", " + resultBundle.getString("error_msg", ""))
        if (errorCode == -5) {
            return
        }
        finishTask(errorCode, state)
    }

    /**
     * Common failure exit: it records the code and state, reports the error through
     * RecordingNotes, drops the task, deletes the row asynchronously and refreshes the notifier.
     * It does not reset the LLM or stop the service, so callers do that themselves, and
     * excerptInfo must be non-null.
     */
    private fun finishTask(errorCode: Int, asrState: Int) {
        isRunning = false
        excerptInfo?.asrState = asrState
        excerptInfo?.errorCode = errorCode
        RecordingNotes.get().notifyError(errorCode, excerptInfo!!, notifier)
        RecordingNotes.get().removeTask(excerptInfo!!.recorderItem.getId())
        failedToDelete()
        notifier?.update(excerptInfo!!)
        notifier?.showResult(true)

        Tracker.trackError(
            2,
            errorCode,
            true
        )
    }

    /**
     * Opening with append false truncates, so an empty string leaves an empty file; errors are
     * only logged, so writeAndScanJson scans and sends the path even if the write failed.
     */
    private fun saveFileTxt(path: String, string: String) {
        try {
            Log.d(TAG, "textPath = $path")
            FileWriter(File(path), false).use { file ->
                BufferedWriter(file).use { wt ->
                    if (string.isNotEmpty()) {
                        wt.write(string)
                        wt.flush()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "saveFileTxt error = $e")
        }
    }

    /**
     * Exceptions are logged and swallowed, so a failed insert does not stop the job.
     */
    private suspend fun saveToDb(excerptInfo: ExcerptInfo) {
        Log.d(TAG, "save info")
        try {
            val excerpt = AudioExcerptExtension(
                excerptInfo.recorderItem.getId(),
                modelType = excerptInfo.modelType,
                language = excerptInfo.language,
                uuid = excerptInfo.uuid
            )
            AudioExcerptDao.insert(excerpt)
        } catch (e: Exception) {
            Log.e(TAG, "saveToDb error = $e")
        }
    }

    /**
     * Runs on IO and reads excerptInfo only when the coroutine executes, not when it is launched.
     */
    private fun failedToDelete() {
        scope.launch(Dispatchers.IO) {
            try {
                AudioExcerptDao.delete(excerptInfo!!.recorderItem.getId())
            } catch (e: Exception) {
                Log.e(TAG, "failedToDelete error = $e")
            }
        }
    }

    /**
     * On IO, in order: database update, notes value in RecordingNotes, rename, then tracking with
     * the elapsed time since startTime as a string, e.g. a start 12000 ms earlier gives "12000".
     * modelType must be non-null.
     */
    private fun updateAndNotify(
        excerptInfo: ExcerptInfo,
        notesValue: Int,
        uuid: String,
        renameRequest: RenameRequest
    ) {
        scope.launch(Dispatchers.IO) {
            update(excerptInfo, notesValue, uuid)
            RecordingNotes.get().updateNotesValue(excerptInfo.recorderItem.getId(), notesValue)
            RecordingNotes.get().rename(applicationContext, renameRequest)
            val recorderItem =
                excerptInfo.recorderItem.getDurationText(applicationContext)
            Tracker.trackSummary(
                recorderItem,
                RecordingNotes.get().getModelName(excerptInfo.modelType!!),
                excerptInfo.language,
                (System.currentTimeMillis() - startTime).toString()
            )
        }
    }

    private suspend fun update(
        excerptInfo: ExcerptInfo,
        notesValue: Int,
        uuid: String
    ) {
        Log.d(TAG, "update, notesValue =$notesValue")
        try {
            AudioExcerptDao.updateNotes(excerptInfo.recorderItem.getId(), notesValue, uuid)
        } catch (e: Exception) {
            Log.e(TAG, "update error = $e")
        }
    }

    /**
     * A missing file returns an empty string. Lines are joined without separators, so "a\nb"
     * becomes "ab", and an IO error returns whatever was read before it.
     */
    private fun readFile(filePath: String): String {
        val file = File(filePath)
        if (!file.exists()) {
            Log.e(TAG, "File does not exist: $filePath")
            return ""
        }

        val stringBuilder = StringBuilder()
        try {
            BufferedReader(FileReader(file)).use { reader ->
                var line: String? = reader.readLine()
                while (line != null) {
                    stringBuilder.append(line)
                    line = reader.readLine()
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "Error reading file", e)
        }
        return stringBuilder.toString()
    }

    /**
     * The result of delete is ignored.
     */
    private fun deleteFileIfExists(rPath: String) {
        val f = File(rPath)
        if (f.exists()) {
            Log.i(TAG, "File exist: ")
            f.delete()
        }
    }


    /**
     * All three actions trigger the same availability check in wifiReceiver.
     */
    private fun registerWifiReceiver(context: Context) {
        Log.d(TAG, "registerWifiReceiver")
        val filter = IntentFilter()
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)

        context.registerReceiver(wifiReceiver, filter)
    }

    private fun unregisterWifiReceiver(context: Context) {
        context.unregisterReceiver(wifiReceiver)
    }

    /**
     * The timeout means no publish came for 120 s after the last one, so the job unsubscribes,
     * fails with -1 and reports ASR as finished. Every message is marked as handled by returning
     * true.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == MSG_TIMEOUT_REGISTER) {
            Log.d(TAG, "keep register error")
            unRegPublish()
            finishTask(-1, 0)
            RecordingNotes.get().notifyAsrFinished(applicationContext, null, false)
        }
        return true
    }
}
