/*
 * Exposes blocking extension functions on FenriVioConnection that send translation, text
 * recognition, language identification, speech and speech-to-text requests to a service interface
 * or to SpeechToTextClient. The service calls run inside runBlocking, so the calling thread waits
 * until the suspend call finishes. Most of them catch any exception, including one from
 * getFenriVioInterface, and return a fallback: false, a failure Bundle, or a local translation.
 * Long speech recognition is split into start, send and stop calls on SpeechToTextClient, and only
 * start takes the receiver.
 */
package com.fenrivio.connect

import android.os.Bundle

import androidx.annotation.Keep

import com.fenrivio.text2speech.longrecognize.AudioInfo
import com.fenrivio.text2speech.longrecognize.interfaces.IReceiveStream
import com.fenrivio.translate.translate

import kotlinx.coroutines.runBlocking

import speech.SpeechToTextClient

@Keep
@Throws(InterruptedException::class)
fun FenriVioConnection.translate(
    text: String,
    sourceLanguage: String?,
    targetLanguage: String
): Bundle {
    // runBlocking holds the calling thread until the suspend call returns, so a call from the main
    // thread freezes the UI for that time.
    return runBlocking {
        try {
            getFenriVioInterface().translate(
                text,
                sourceLanguage,
                targetLanguage
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // Any service failure falls back to local translation; the arguments are passed in the
            // helper's order (source, target, text).
            translateBlocking(sourceLanguage, targetLanguage, text)
        }
    }
}

// Translates in-process when the service call fails and wraps the result in a Bundle.
private fun FenriVioConnection.translateBlocking(
    source: String?,
    target: String,
    text: String
): Bundle {
    // This resolves to the imported top-level translate with six arguments, not to the extension
    // function above.
    val response = translate(getAppContext(), getTranslatorAppId(), getTranslatorAppKey(), source, target, text)
    return if (response.isSuccess) {
        Bundle().apply {
            // State 0 marks success and 1 marks failure; both result strings are null when
            // response.result is null.
            putInt("translate_state", 0)
            putString("translate_success_translation", response.result?.text)
            putString("translate_success_source_language", response.result?.source)
        }
    } else {
        Bundle().apply {
            putInt("translate_state", 1)
            putString("translate_failure_message", response.message)
        }
    }
}

@Keep
@Throws(InterruptedException::class)
fun FenriVioConnection.textRecognize(bundle: Bundle): Bundle {
    return runBlocking {
        // There is no try/catch here, so any exception from the service reaches the caller through
        // runBlocking.
        getFenriVioInterface().textRecognize(bundle)
    }
}

@Keep
@Throws(Exception::class)
fun FenriVioConnection.speechToText(
    languageCode: String,
    base64Audio: String,
    encoding: String,
    sampleRate: Int,
    outputPunctuation: Boolean
): String {
    // This runs on the caller's thread without runBlocking, and any exception reaches the caller
    // as declared.
    return SpeechToTextClient.speechToText(
        getAppContext(),
        languageCode,
        base64Audio,
        encoding,
        sampleRate,
        outputPunctuation
    )
}

@Keep
@Throws(Exception::class)
fun FenriVioConnection.speechToTextSupportLanguage(language: String): String {
    return SpeechToTextClient.getSupportLanguage(language)
}

@Keep
@Throws(InterruptedException::class)
fun FenriVioConnection.isSpeaking(): Boolean {
    return runBlocking {
        try {
            getFenriVioInterface().isSpeaking()
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure returns false, which looks the same as "not speaking" to the caller.
            false
        }
    }
}

@Keep
@Throws(InterruptedException::class)
fun FenriVioConnection.speak(text: String, language: String): Boolean {
    return runBlocking {
        try {
            getFenriVioInterface().speak(text, language)
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure returns false, so the caller cannot tell an error from a rejected request.
            false
        }
    }
}

@Keep
@Throws(InterruptedException::class)
fun FenriVioConnection.stopSpeak(): Boolean {
    return runBlocking {
        try {
            getFenriVioInterface().stopSpeak()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}

@Keep
@Throws(InterruptedException::class)
fun FenriVioConnection.textChooseRecognize(bundle: Bundle): Bundle {
    return runBlocking {
        getFenriVioInterface().textChooseRecognize(bundle)
    }
}

@Keep
@Throws(InterruptedException::class)
fun FenriVioConnection.languageIdentify(text: String): Bundle {
    return runBlocking {
        try {
            getFenriVioInterface().languageIdentify(text)
        } catch (e: Exception) {
            e.printStackTrace()
            // The failure Bundle uses state 1 and the exception message, which may be null.
            Bundle().apply {
                putInt("language_id_state", 1)
                putString("language_id_failure_message", e.message)
            }
        }
    }
}

@Keep
@Throws(InterruptedException::class)
fun FenriVioConnection.isLanguageAvailable(language: String): Boolean {
    return runBlocking {
        try {
            getFenriVioInterface().isLanguageAvailable(language)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}

@Keep
fun FenriVioConnection.longSpeech2TextSend(
    encoding: String,
    sampleRate: Int,
    languageCode: String,
    enableAutomaticPunctuation: Boolean,
    audioContent: ByteArray
) {
    // All stream settings are sent again with every chunk of audio.
    val audioInfo = AudioInfo(
        encoding,
        sampleRate,
        languageCode,
        enableAutomaticPunctuation,
        audioContent
    )
    // The receiver given to longSpeech2TextStart gets the results, not this call.
    SpeechToTextClient.sendLongSpeechAudio(getAppContext(), audioInfo)
}

@Keep
fun FenriVioConnection.longSpeech2TextStart(receiveStream: IReceiveStream) {
    SpeechToTextClient.startLongSpeech(receiveStream)
}

@Keep
fun FenriVioConnection.longSpeech2TextStop() {
    // This ends the session started by longSpeech2TextStart.
    SpeechToTextClient.stopLongSpeech()
}
