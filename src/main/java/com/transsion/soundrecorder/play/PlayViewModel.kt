/*
 * Backs the playback screen for one recording, set through setRecorderItem before most other
 * calls, several of which dereference recorderItem with !!. Playback goes through the shared
 * AudioPlayServiceConnection, while an AudioAmplitudeCaptureAsync supplies waveform data and
 * MarkerManager loads and saves the item's markers. Speech recognition results and translations
 * share textList, which is guarded by mutex and posted straight to LiveData. That list is read
 * from and written to a JSON file at transPath. onCleared saves markers, detaches the recognizer
 * listener and returns the service to an active state.
 */
package com.transsion.soundrecorder.play

import android.app.ActivityManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.base.Event
import com.transsion.soundrecorder.base.StatusLiveData
import com.transsion.soundrecorder.core.AudioAmplitudeCaptureAsync
import com.transsion.soundrecorder.core.MarkerManager
import com.transsion.soundrecorder.database.AudioExtensionDB
import com.transsion.soundrecorder.language.LanguageModel
import com.transsion.soundrecorder.secondarywidget.view.AudioAmplitude
import com.transsion.soundrecorder.service.recognizer.SpeechRecognizerInfo
import com.transsion.soundrecorder.service.play.AudioPlayServiceConnection
import com.transsion.soundrecorder.service.recognizer.RecognizerListener
import com.transsion.soundrecorder.service.recognizer.SpeechRecognizerManager
import com.transsion.soundrecorder.utils.toJson
import com.transsion.soundrecorder.utils.NetworkUtils
import com.transsion.soundrecorder.tracker.TrackEvents
import com.transsion.speechrecognizeservice.AudioText

import app.util.RecorderUtils
import app.util.ServerConfigUtil
import format.TimeFormatter
import notification.NotificationFactory
import app.recording.RecorderItem
import app.recording.RecordingFileUtils
import toast.ToastUtils
import speech.RecognizerFactory

import java.io.File
import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import okio.buffer
import okio.sink
import okio.source

class PlayViewModel(application: Application) : AndroidViewModel(application) {
    private val playService = AudioPlayServiceConnection.getInstance()
    /**
     * Builds the notification's tap target, which reopens PlayActivity with the item under
     * "play_data"; with request code 0 and FLAG_UPDATE_CURRENT, each new item replaces the extras
     * of the previous pending intent. It is cleared to null in release.
     */
    private var pendingIntentFactory: NotificationFactory? = object : NotificationFactory {
        override fun createPendingIntent(recorderItem: RecorderItem): PendingIntent? {
            val intent = Intent(getApplication<Application>(), PlayActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("play_data", recorderItem)
            }
            return PendingIntent.getActivity(
                getApplication<Application>(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    /**
     * playStatus and isPlaying expose the same playingState object from the service.
     */
    val playStatus = playService.playingState
    val currentItem = playService.currentItemEvents
    val isPlaying = playService.playingState
    val finishEvent = playService.completedEvents
    /**
     * Holds the last seek target after clamping to zero or more; it stays -1 until the first
     * setPosition.
     */
    private var position: Int = -1
    var recorderItem: RecorderItem? = null
        private set
    val selectedItem = MutableLiveData<Event<RecorderItem>>()
    private var player: AudioAmplitudeCaptureAsync? = null
    private var playRequested = false
    val selectionList = MutableLiveData<ArrayList<Int>>()
    val listChangeEvent = MutableLiveData<UpdateTagEvent>()
    val transTexts = StatusLiveData<MutableList<AudioText>>()
    val transResult = StatusLiveData<Event<MutableList<AudioText>>>()
    val recognizeProgress = MutableLiveData<Int>()
    val translateDone = MutableLiveData<Boolean>()
    val amplitude = MutableLiveData<Int>()
    /**
     * Holds the transcript segments shared by recognition, translation and copy; every write in
     * this class happens under mutex, and the same instance is posted to transTexts and
     * transResult, so observers hold the live list.
     */
    private val textList = ArrayList<AudioText>()
    private val mutex = Mutex()
    val sessionStore = TranslationPrefs.getInstance()
    /**
     * Target file for saving translations; it stays empty until setTransPath is called or
     * readTransText finds an existing file.
     */
    private var transPath: String = ""
    /**
     * Maps recognizer events onto LiveData; it only receives events after
     * registerRecognizerCallback, and it is set to null in onCleared.
     */
    private var recognizerCallback: RecognizerListener? = object : RecognizerListener {
        override fun onError(reason: String) {
            transTexts.setError(reason)
        }

        override fun onStopped() {
            transTexts.setError()
        }

        override fun onProgressChanged(progress: Int) {
            recognizeProgress.postValue(progress)
        }

        // The copy runs in a coroutine under mutex so new results cannot interleave with a running
        // translate loop or genCopyText.
        override fun onResultsReceived(textList: List<AudioText>) {
            viewModelScope.launch {
                mutex.withLock {
                    this@PlayViewModel.textList.clear()
                    this@PlayViewModel.textList.addAll(textList)
                    transTexts.setSuccessData(this@PlayViewModel.textList)
                }
            }
        }
    }

    /**
     * The TypeToken subclass keeps the generic List<AudioText> type so Gson can build AudioText
     * elements.
     */
    private class TransTextListType : TypeToken<List<AudioText>>()

    companion object {
        private const val TAG = "PlayViewModel"
    }

    /**
     * The order is: unbind playback, stop capture, save markers while recorderItem still names the
     * file, then detach the recognizer and drop the notification factory.
     */
    override fun onCleared() {
        super.onCleared()
        stopPlayback()
        releasePlayerCore()
        releasePlayer(true)
        SpeechRecognizerManager.instance.removeListener(recognizerCallback)
        recognizerCallback = null
        release()
    }

    /**
     * A null item is ignored. When switching items, the old item's markers are saved before
     * recorderItem is replaced, because releasePlayer reads recorderItem's path; the new item's
     * markers are then loaded, and playback starts optionally.
     */
    fun setRecorderItem(data: RecorderItem?, startPlay: Boolean = true) {
        data?.let {
            if (recorderItem != null) {
                releasePlayer(true)
                SpeechRecognizerManager.instance.removeListener(recognizerCallback)
            }
            recorderItem = it
            initPlayer()
            if (startPlay) {
                startPlayback()
            }
            selectedItem.postValue(Event(recorderItem!!))
        }
    }

    /**
     * Setting selectionList.value synchronously requires calling this on the main thread.
     */
    private fun initPlayer() {
        // load the audio markers
        MarkerManager.getInstance().loadMarkers(getApplication<Application>(), recorderItem?.data)
        selectionList.value = MarkerManager.getInstance().getMarkerList()
    }

    /**
     * Saves through MarkerManager for whatever recorderItem is current, so it must run before the
     * item changes.
     */
    fun releasePlayer(saveMarker: Boolean = false) {
        // 保存音频书签列表
        MarkerManager.getInstance()
            .saveMarkers(getApplication<Application>(), recorderItem?.data, saveMarker)
    }

    /**
     * Binds and plays only when the service is not already playing this id, so re-entering the
     * screen does not restart audio. The notification factory is re-registered every time, and the
     * capture clock is synced to the service position.
     */
    private fun startPlayback() {
        val item = recorderItem ?: return
        playRequested = true
        if (!playService.isPlayingItem(item.id)) {
            playService.bindAndPlay(item)
        }
        playService.setNotificationFactory(pendingIntentFactory)
        player?.setCurrentTime(playService.getCurrentPosition().toLong())
    }

    /**
     * Toggles only when the service is on this item; otherwise it falls back to starting playback
     * of it.
     */
    fun togglePlayback() {
        val item = recorderItem ?: return
        if (playService.isPlayingItem(item.id)) {
            playService.togglePlayPause()
        } else {
            startPlayback()
        }
    }

    fun pausePlayer() {
        playService.deactivate()
    }

    fun stopPlayback() {
        playService.unbindPlayService()
    }

    fun release() {
        pendingIntentFactory = null
        playService.setNotificationFactory(null)
        playService.activate()
    }

    /**
     * This does nothing under monkey testing, as reported by ActivityManager.isUserAMonkey.
     */
    fun releasePlayerCore() {
        if (ActivityManager.isUserAMonkey()) {
            return
        }
        player?.stopCapture()
        player = null
    }

    /**
     * If a capture exists, its listener is swapped first; the capture is kept unless
     * isNewRecording reports a different item. Otherwise a coroutine stops the old capture and
     * starts a new one for this item.
     */
    fun startCaptureAmplitude(listener: AudioAmplitudeCaptureAsync.AmplitudeListener){
        if (ActivityManager.isUserAMonkey()) {
            return
        }
        val item = recorderItem ?: return
        player?.let {
            it.setListener(listener)
            // keep the running capture unless the item is a new recording
            if (!it.isNewRecording(item)) {
                return
            }
        }
        viewModelScope.launch {
            releasePlayerCore()
            player = AudioAmplitudeCaptureAsync()
            player?.run {
                setListener(listener)
                startCapture(item)
            }
        }
    }

    /**
     * Without an active capture, this returns the shared AudioAmplitudeCaptureAsync.shortBuffer.
     */
    fun getWaveItems(time: Long): Array<AudioAmplitude> {
        return player?.getAmplitudes(time) ?: AudioAmplitudeCaptureAsync.shortBuffer
    }

    /**
     * Adds a marker at the service position, pulled back 100 when closer than 100 to the end:
     * duration 60000 and position 59950 give a marker at 59850. If added, it posts the marker's
     * index and the count from there to the end: a list of [1000, 5000, 9000] with 5000 new gives
     * index 1 and count 2.
     */
    fun locateCurrentItem() {
        val duration = getItemDuration()
        var markerPosition = getServicePosition()
        if ((duration - markerPosition) < 100) {
            markerPosition -= 100
        }
        if (MarkerManager.getInstance().tryAddMarker(markerPosition, getApplication<Application>())) {
            val markerList = MarkerManager.getInstance().getMarkerList()
            for ((index, marker) in markerList.withIndex()) {
                if (marker == markerPosition) {
                    listChangeEvent.postValue(UpdateTagEvent(true, index, markerList.size - index, markerList))
                    break
                }
            }
        }
    }

    /**
     * Removes the first marker equal to tagId from the list MarkerManager returns. The size is
     * captured before removal, so with three markers and index 0 the event carries (false, 0, 3).
     */
    fun removeAudioId(tagId: Int) {
        val markerList = MarkerManager.getInstance().getMarkerList()
        val size = markerList.size
        for ((index, marker) in markerList.withIndex()) {
            if (marker == tagId) {
                markerList.removeAt(index)
                listChangeEvent.postValue(UpdateTagEvent(false, index, size - index, markerList))
                MarkerManager.getInstance().removeMarker(tagId)
                break
            }
        }
    }

    /**
     * Negative input clamps to 0, so -250 seeks to 0; the service and the capture are both moved.
     */
    fun setPosition(pos: Int) {
        val videoPos = if(pos < 0) 0 else pos
        position = videoPos
        playService.seekTo(videoPos)
        player?.setCurrentTime(position.toLong())
    }

    fun getItemDuration(): Int {
        return recorderItem?.duration ?: 0
    }

    fun getFilePath(): String {
        return recorderItem?.data ?: ""
    }

    /**
     * Returns 0 while no capture exists, even if the service is playing; getServicePosition reads
     * the service directly.
     */
    fun getCurrentPosition(): Int {
        return if (player != null) {
            getServicePosition()
        } else {
            0
        }
    }

    fun getServicePosition(): Int {
        return playService.getCurrentPosition()
    }

    fun getFormattedDuration(): String {
        val durationMillis = recorderItem?.duration ?: 0
        return TimeFormatter.format(getApplication<Application>(), durationMillis, true)
    }

    /**
     * Returns the recognizer's state for this item, not a playback position, and throws if no item
     * is set.
     */
    fun getPosition(): Int {
        return SpeechRecognizerManager.instance.getStateFor(recorderItem!!.id)
    }

    fun isFirstTranslate(): Boolean {
        return sessionStore.getTransCount() == 0
    }

    fun isServicePlaying(): Boolean {
        return playService.isPlaying()
    }

    /**
     * A selectState of 1 means checked; with no item, this returns false.
     */
    fun isItemChecked(): Boolean {
        return recorderItem?.selectState == 1
    }

    /**
     * Requires a current item; results reach this class only if registerRecognizerCallback ran
     * first.
     */
    fun startRecognize(): Boolean {
        val item = recorderItem!!
        val info = SpeechRecognizerInfo(item, getFilePath())
        return SpeechRecognizerManager.instance.startRecognize(info)
    }

    fun registerRecognizerCallback() {
        SpeechRecognizerManager.instance.addListener(recognizerCallback)
    }

    fun setCompleted() {
        translateDone.postValue(true)
    }

    /**
     * A missing path, or one that is a directory, releases the notification hook and posts a
     * finish event.
     */
    fun checkRecorderItem() {
        Log.d(TAG, "checkRecorderItem: recorderItem=$recorderItem")
        recorderItem?.let {
            val file = File(it.data)
            if(!file.exists() || file.isDirectory) {
                release()
                finishEvent.postValue(Event(Unit))
            }
        }
    }

    /**
     * Refuses when the stored translated-audio total plus this item's duration reaches
     * maxSpeechMillis: a used total of 3500000 plus 200000 against a limit of 3600000 gives false
     * and a toast.
     */
    fun checkStorageSpace(): Boolean {
        val duration = recorderItem?.duration ?: 0
        if (TranslationPrefs.getInstance().getTransAudioDuration() + duration >= ServerConfigUtil.getInstance().maxSpeechMillis) {
            ToastUtils.showToast(R.string.available_storage_space_little)
            return false
        }
        return true
    }

    /**
     * The network is checked before anything else. Each segment is translated in order under
     * mutex, and an empty result is replaced by the no_translation text. If at least one segment
     * came back non-empty, the language is stored, the count is incremented, and the list is
     * posted and saved; with three segments and one empty, all three are posted. If every result
     * is empty, a toast is shown and an error is posted.
     */
    fun translate(
        sourceLanguage: LanguageModel,
        targetLanguage: LanguageModel,
    ) {
        // 判断网络
        if (!NetworkUtils.checkNetwork(getApplication<Application>())) {
            transResult.setError()
            return
        }
        val service = RecognizerFactory.createTranslateTextService(getApplication<Application>())
        viewModelScope.launch {
            mutex.withLock {
                val noTranslation = getApplication<Application>().getString(R.string.no_translation)
                var translated = false
                for (text in textList) {
                    var transText = service.translate(text.text, sourceLanguage.language, targetLanguage.language)
                    if (transText.isNotEmpty()) {
                        translated = true
                    } else {
                        transText = noTranslation
                    }
                    text.transText = transText
                    text.transLanguage = targetLanguage.language
                }
                if (translated) {
                    TranslationPrefs.getInstance().setLastTranslationLanguage(targetLanguage.language)
                    sessionStore.incrementTransCount()
                    TrackEvents.trackLanguageTranslation(sourceLanguage.language, targetLanguage.language)
                    transResult.postValue(Event(textList))
                    saveTransText(targetLanguage, textList)
                } else {
                    ToastUtils.showToast(R.string.translation_failed)
                    transResult.setError()
                }
            }
        }

    }

    /**
     * textList is cleared even when the path is empty or the file is missing; transPath changes
     * only when the file exists.
     */
    private suspend fun readTransText(filePath: String) {
        mutex.withLock {
            textList.clear()
            // This return leaves readTransText from inside the inline withLock, which still
            // releases the lock.
            if (filePath.isEmpty()) return
            val transFile = File(filePath)
            if (transFile.exists()) {
                transPath = filePath
                withContext(Dispatchers.IO) { readTransTextFile(transFile) }
            }
        }
    }

    fun readTransData(transPath: String) {
        viewModelScope.launch {
            readTransText(transPath)
        }
    }

    /**
     * Reads the whole file into a buffer sized from its length, then parses it as JSON. A null
     * result, which Gson returns for empty input, leaves textList as it was. Any exception is
     * printed and swallowed, so callers see no failure.
     */
    private fun readTransTextFile(transFile: File) {
        try {
            val bis = transFile.source().buffer()
            bis.use { inputStream ->
                val buffer = ByteArray(transFile.length().toInt())
                inputStream.readFully(buffer)
                val textStr = buffer.toString(Charsets.UTF_8)
                val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                val list: List<AudioText>? = gson.fromJson(
                    textStr, TransTextListType().type
                )
                if (list != null) {
                    textList.clear()
                    textList.addAll(list)
                    transTexts.postValue(textList)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Updates the item's translation language in the database, then writes the file on IO;
     * failures in either are printed and swallowed. It runs while translate still holds mutex.
     */
    private suspend fun saveTransText(languageModel: LanguageModel, textList: MutableList<AudioText>) {
        try {
            AudioExtensionDB.instance.getAudioExtensionDao().updateTranslationLanguage(recorderItem!!.id, languageModel.language)
            withContext(Dispatchers.IO) { saveTransTextFile(textList) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Creates the file if needed; okio's File.sink() truncates, so each save replaces the previous
     * contents.
     */
    private fun saveTransTextFile(textList: MutableList<AudioText>) {
        val file = File(transPath)
        if (file.exists() || file.createNewFile()) {
            val bos = file.sink().buffer()
            bos.use { outputStream ->
                val text = textList.toJson()
                outputStream.writeUtf8(text)
                outputStream.flush()
            }
        }
    }

    /**
     * Type 1 gives time plus original text, 2 gives time plus translation, and 3 gives time,
     * original, language and translation, each line newline-terminated. The final newline is
     * removed, so two segments in type 1 give "t1\nA\nt2\nB". An empty list or any other type
     * gives "".
     */
    suspend fun genCopyText(filterType: Int): String {
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                if (textList.isEmpty()) {
                    return@withLock ""
                }
                val strBuilder = StringBuilder()
                for (text in textList) {
                    when (filterType) {
                        1 -> strBuilder.append(formatTimeStr(text)).appendLine().append(text.text)
                            .appendLine()

                        2 -> strBuilder.append(formatTimeStr(text)).appendLine().append(text.transText)
                            .appendLine()

                        3 -> strBuilder.append(formatTimeStr(text)).appendLine().append(text.text)
                            .appendLine().append(text.transLanguage).appendLine().append(text.transText)
                            .appendLine()
                    }
                }
                if (strBuilder.contains("\n")) {
                    strBuilder.replace(strBuilder.length - 1, strBuilder.length, "")
                }
                strBuilder.toString()
            }
        }
    }

    /**
     * Assigning .value requires the main thread.
     */
    fun setPlayPosition(progress: Int) {
        amplitude.value = progress
    }

    /**
     * The share URI is resolved from the item's id and isVideo flag; the tracker gets "1", while
     * text and translation shares send "2" and "3".
     */
    fun shareAudio(context: Context) {
        recorderItem?.run {
            val audioUri = RecorderUtils.getMediaUri(id, isVideo)
            val fileUris: ArrayList<Uri> = arrayListOf(audioUri)
            RecordingFileUtils.shareAudio(context, fileUris, false)
            TrackEvents.trackShare("1")
        }
    }

    fun shareAudioText(context: Context, audioText: String) {
        RecordingFileUtils.shareText(context, "", audioText)
        TrackEvents.trackShare("2")
    }

    fun shareTranslation(context: Context, translateText: String) {
        RecordingFileUtils.shareText(context, "", translateText)
        TrackEvents.trackShare("3")
    }

    /**
     * sessionStore is the same TranslationPrefs singleton that holds the translation count read by
     * isFirstTranslate.
     */
    fun clearSession() {
        sessionStore.clear()
    }

    /**
     * Sets where saveTransTextFile will write the next translation.
     */
    fun setTransPath(transPath: String) {
        this.transPath = transPath
    }
}
