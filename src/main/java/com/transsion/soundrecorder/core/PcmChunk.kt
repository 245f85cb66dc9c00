/*
 * Pairs PCM bytes with a fresh copy of their BufferInfo, so the caller may reuse its BufferInfo;
 * the byte array is kept as given, not copied.
 */
package com.transsion.soundrecorder.core

import android.media.MediaCodec

class PcmChunk private constructor(val bufferInfo: MediaCodec.BufferInfo, val bytes: ByteArray) {

    companion object {

        fun create(bufferInfo: MediaCodec.BufferInfo, buffer: ByteArray): PcmChunk {
            val copy = MediaCodec.BufferInfo()
            copy.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags)
            return PcmChunk(copy, buffer)
        }

    }

}
