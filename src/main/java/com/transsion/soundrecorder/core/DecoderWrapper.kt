/*
 * Holds an opened audio track and its started decoder, with the dequeue timeout, so that
 * DecodeTask runs can reuse them until release() frees both.
 */
package com.transsion.soundrecorder.core

import android.media.MediaCodec
import android.media.MediaFormat

class DecoderWrapper(val audioTrack: TrackFormatInfo,
                     val decoder : MediaCodec,
                     private val sampleRate : Int,
                     private val channelCount : Int,
                     private val durationUs : Long,
                     val timeoutUs : Long) {

    fun getMime() : String {
        return audioTrack.getFormat().getString(MediaFormat.KEY_MIME) ?: ""
    }

    /**
     * stop and release each sit in their own try, so a failing stop still lets release run.
     */
    fun release() {
        audioTrack.release()
        try {
            decoder.stop()
        } catch (e : Exception) {
            e.printStackTrace()
        }
        try {
            decoder.release()
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

}
