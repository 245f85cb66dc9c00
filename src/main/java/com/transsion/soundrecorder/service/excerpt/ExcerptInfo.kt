/*
 * Serializable record of a recording item with its path, note flag, language and model type, plus
 * mutable uuid, asrState and errorCode set after creation.
 */
package com.transsion.soundrecorder.service.excerpt

import androidx.annotation.Keep
import java.io.Serializable
import app.recording.RecorderItem

@Keep
data class ExcerptInfo(
    val recorderItem: RecorderItem,
    val path: String,
    val hasNote: Boolean,
    val language: String,
    val modelType: Int
) : Serializable {
    /**
     * Only path decides equality and hashCode matches it, so a set or map keeps one entry per path
     * even when other fields differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ExcerptInfo
        if (path != other.path) return false
        return true
    }

    override fun hashCode(): Int {
        return path.hashCode()
    }

    /**
     * These body properties are outside the generated copy(), so a copy starts again at "", -1 and
     * -1.
     */
    var uuid: String = ""
    var asrState: Int = -1
    var errorCode: Int = -1

    override fun toString(): String {
        return "ExcerptInfo(recorderItem=$recorderItem, path=$path, hasNote=$hasNote, language=$language, modelType=$modelType)"
    }
}
