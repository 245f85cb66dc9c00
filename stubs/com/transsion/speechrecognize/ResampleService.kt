// Replaces the vendor resampler that speech.RecognizerFactory loads by name: converts 8- or 16-bit PCM with any
// number of interleaved channels to 16-bit mono at the output rate (channels averaged, linear interpolation),
// keeping its position across chunks so a stream can be fed in pieces.
package com.transsion.speechrecognize

import speech.IResampleService
import java.io.ByteArrayOutputStream

class ResampleService : IResampleService {
    private var inputRate = 0
    private var outputRate = 0
    private var channels = 1
    private var bytesPerSample = 2
    private var position = 0.0   // next output position, in input frames, relative to [previous]
    private var previous: Int? = null

    override fun configure(inputRate: Int, outputRate: Int, channels: Int, bitsPerSample: Int) {
        this.inputRate = inputRate
        this.outputRate = outputRate
        this.channels = maxOf(1, channels)
        bytesPerSample = if (bitsPerSample == 8) 1 else 2
        position = 0.0
        previous = null
    }

    override fun resample(fromData: ByteArray): ByteArray? {
        if (inputRate <= 0 || outputRate <= 0) return null
        val frameSize = channels * bytesPerSample
        val count = fromData.size / frameSize
        // mono input frames, the last frame of the previous chunk first
        val start = if (previous != null) 1 else 0
        val frames = IntArray(count + start)
        previous?.let { frames[0] = it }
        for (i in 0 until count) {
            var sum = 0
            for (c in 0 until channels) sum += sample(fromData, i * frameSize + c * bytesPerSample)
            frames[i + start] = sum / channels
        }
        if (frames.isEmpty()) return null
        val step = inputRate.toDouble() / outputRate
        val out = ByteArrayOutputStream()
        // each output sample lies between two known input frames; the rest waits for the next chunk
        while (position < frames.size - 1) {
            val i = position.toInt()
            val value = (frames[i] + (frames[i + 1] - frames[i]) * (position - i)).toInt()
            out.write(value and 0xff)
            out.write((value shr 8) and 0xff)
            position += step
        }
        previous = frames.last()
        position -= frames.size - 1
        return out.toByteArray().takeIf { it.isNotEmpty() }
    }

    override fun release() {
        previous = null
        position = 0.0
    }

    private fun sample(data: ByteArray, offset: Int): Int =
        if (bytesPerSample == 1) ((data[offset].toInt() and 0xff) - 128) shl 8
        else (data[offset].toInt() and 0xff) or (data[offset + 1].toInt() shl 8)
}
