package com.transsion.soundrecorder.core

import android.media.MediaExtractor
import android.media.MediaFormat

/**
 * Makes the copy of a recording that is sent for speech recognition: AudioTranscoder's job (mono,
 * 16 kHz, AMR-WB), reporting the channel count of the source when done.
 */
class AudioCompressor {
    interface CompressListener {
        fun onCompressFailed()
        fun onProgress(progress: Int)
        fun onCompressCompleted(channelCount: Int)
    }

    private var transcoder: AudioTranscoder? = null

    /** The transcoder works on threads of its own, so the call returns at once either way. */
    fun compress(src: String, dst: String, listener: CompressListener, async: Boolean) {
        // Read first, so a file with no readable audio track fails before any transcoding starts.
        val channels = channelCount(src)
        // Covers an unreadable file, a missing audio track or key (all -1), and a zero channel
        // count.
        if (channels <= 0) {
            listener.onCompressFailed()
            return
        }
        val transcoder = AudioTranscoder()
        // Kept so that stop() can release it.
        this.transcoder = transcoder
        transcoder.transcode(src, dst, object : AudioTranscoder.TranscodeListener {
            override fun onProgress(progress: Int) = listener.onProgress(progress)
            // Reports the channel count of the source, not of the mono output.
            override fun onFinished() = listener.onCompressCompleted(channels)
            override fun onError() = listener.onCompressFailed()
        })
    }

    fun stop() {
        transcoder?.release()
        transcoder = null
    }

    /**
     * Returns -1 on any failure, including a missing channel-count key; the extractor is released
     * on every path.
     */
    private fun channelCount(src: String): Int {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(src)
            TrackFormatInfo.create(extractor)?.format?.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ?: -1
        } catch (e: Exception) {
            -1
        } finally {
            extractor.release()
        }
    }
}
