/*
 * Callbacks through which SpeechRecognizerManager reports errors, stops, progress and results to
 * observers.
 */
package com.transsion.soundrecorder.service.recognizer

import com.transsion.speechrecognizeservice.AudioText

interface RecognizerListener {
    fun onError(error:String)
    fun onStopped()
    fun onProgressChanged(progress: Int)
    fun onResultsReceived(results:List<AudioText>)
}
