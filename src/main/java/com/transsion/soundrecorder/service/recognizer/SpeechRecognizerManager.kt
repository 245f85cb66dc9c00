/*
 * Process-wide singleton that tracks which recording is being transcribed and passes recognition
 * events on to registered listeners. The report methods and stopRecognizing may be called off the
 * main thread; each posts to the main looper, where the private notify methods update the shared
 * progress value and call every listener. Filled through setActiveInfo, the job set holds at most
 * one entry, and startRecognize uses it to refuse a second recording while one is held. reset runs
 * directly on the caller's thread.
 */
package com.transsion.soundrecorder.service.recognizer

import android.os.Handler
import android.os.Looper
import com.transsion.soundrecorder.language.LanguageModel
import com.transsion.soundrecorder.language.languageDisplayName
import com.transsion.soundrecorder.play.TranslationPrefs
import com.transsion.soundrecorder.utils.SystemUtils
import com.transsion.speechrecognizeservice.AudioText
import com.vellatro.soundrecorder.RecorderApplication
import parser.IntentParser

class SpeechRecognizerManager {
    companion object {
        /**
         * SYNCHRONIZED mode makes concurrent first accesses still create a single instance.
         */
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SpeechRecognizerManager() }
        @JvmStatic
        val instance : SpeechRecognizerManager get() = instanceLazy.value
    }

    // Recognition progress of the active recorder item; -1 after reset
    private var state = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Membership goes by path through SpeechRecognizerInfo.equals, and iteration follows insertion
     * order.
     */
    private val recognizerInfos = mutableSetOf<SpeechRecognizerInfo>()
    private val listeners = mutableSetOf<RecognizerListener>()

    fun reset() {
        state = -1
        // Told while the job is still held, so the list redraws its row without progress.
        listeners.forEach { it.onStopped() }
        recognizerInfos.clear()
    }
    /**
     * Returns the id of the first held job, or -1 when none is held.
     */
    fun getFirstRecorderId() : Long {
        val it = recognizerInfos.iterator()
        return if (it.hasNext()) {
            it.next().recorderItem.id
        } else {
            -1
        }
    }
    /**
     * Progress is one shared value, not per item: any held item with this id gets it, and other
     * ids get -1. Example: once reportProgress(40) has run on the main thread, the held id yields
     * 40.
     */
    fun getStateFor(id: Long) : Int {
        recognizerInfos.forEach {
            if (it.recorderItem.id == id) {
                return state
            }
        }
        return -1
    }
    fun hasRecognizers() : Boolean {
        return recognizerInfos.isNotEmpty()
    }
    fun isRecognizing(info: SpeechRecognizerInfo) :Boolean {
        return recognizerInfos.contains(info)
    }


    fun stopRecognizing(reason: String) {
        handler.post {
            notifyStopped(reason)
        }
    }
    fun reportProgress(progress: Int) {
        handler.post {
            notifyProgress(progress)
        }
    }
    fun reportCompleted() {
        handler.post {
            notifyCompleted()
        }
    }
    fun reportResults(textList: List<AudioText>) {
        handler.post {
            notifyResults(textList)
        }
    }
    /**
     * Starts SpeechRecognizerService for the item; without a language the last speech language,
     * else the system one, is used. False while another item is being recognized.
     */
    fun startRecognize(info: SpeechRecognizerInfo): Boolean {
        // Because equality goes by path, restarting the same file passes this check.
        if (hasRecognizers() && !isRecognizing(info)) return false
        val context = RecorderApplication.app()
        val language = info.language ?: TranslationPrefs.getInstance().getLastSpeechLanguage()
            .ifEmpty { SystemUtils.getLanguage(context) }.let { LanguageModel(it, it.languageDisplayName()) }
        // This does not add the job to the held set; that is left to setActiveInfo.
        context.startForegroundService(IntentParser.create(context, info.copy(language = language)))
        return true
    }

    /**
     * A null listener is ignored, and a listener already present is not added twice.
     */
    fun addListener(listener: RecognizerListener?) {
        listener?.let { listeners.add(it) }
    }
    fun removeListener(listener: RecognizerListener?) {
        listener?.let { listeners.remove(it) }
    }
    /**
     * Stop and completion both put progress back to 0; only stop passes the reason on, through
     * onError.
     */
    private fun notifyStopped(reason: String) {
        state = 0
        listeners.forEach { it.onError(reason) }
    }

    private fun notifyProgress(progress: Int) {
        state = progress
        listeners.forEach { it.onProgressChanged(progress) }
    }

    private fun notifyCompleted() {
        state = 0
        listeners.forEach { it.onStopped() }
    }

    private fun notifyResults(textList: List<AudioText>) {
        state = 100
        listeners.forEach { it.onResultsReceived(textList) }
    }


    fun removeInfo(recognizerInfo: SpeechRecognizerInfo?): Boolean {
        recognizerInfo ?: return false
        return recognizerInfos.remove(recognizerInfo)
    }

    /**
     * Clearing first replaces any held job, so add always returns true here.
     */
    fun setActiveInfo(info: SpeechRecognizerInfo): Boolean {
        recognizerInfos.clear()
        return recognizerInfos.add(info)
    }
}
