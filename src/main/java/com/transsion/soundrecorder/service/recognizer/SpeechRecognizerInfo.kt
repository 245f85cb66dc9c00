/*
 * Describes one speech-recognition job: the recording, its audio path and an optional language.
 * Equality and hash use only the path, so a copy with another language or item still counts as the
 * same job in sets, and getLanguageStr gives an empty string when no language is set.
 */
package com.transsion.soundrecorder.service.recognizer

import androidx.annotation.Keep
import app.recording.RecorderItem
import com.transsion.soundrecorder.language.LanguageModel
import java.io.Serializable

@Keep
data class SpeechRecognizerInfo(val recorderItem: RecorderItem,
                                val path: String,
                                val language: LanguageModel? = null
) : Serializable {
    fun getLanguageStr() : String {
        return language?.language ?: ""
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as SpeechRecognizerInfo
        if (path != other.path) return false
        return true
    }

    override fun hashCode(): Int {
        return path.hashCode()
    }
}
