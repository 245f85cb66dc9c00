package com.transsion.soundrecorder.core

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Makes the copy of a recording that is sent for speech recognition: its audio track decoded (raw
 * PCM tracks are read as they are), mixed to mono, resampled to 16 kHz and written as a 16-bit WAV.
 */
class AudioCompressor {
    interface CompressListener {
        fun onCompressFailed()
        fun onProgress(progress: Int)
        fun onCompressCompleted(channelCount: Int)
    }

    companion object {
        private const val OUT_RATE = 16000
    }

    @Volatile
    private var stopped = false

    /** Compresses src into dst, on a thread of its own when async; the listener hears the outcome. */
    fun compress(src: String, dst: String, listener: CompressListener, async: Boolean) {
        stopped = false
        val work = Runnable {
            val channels = try {
                run(src, dst, listener)
            } catch (e: Exception) {
                -1
            }
            if (channels > 0 && !stopped) listener.onCompressCompleted(channels) else listener.onCompressFailed()
        }
        if (async) Thread(work, "AudioCompressor").start() else work.run()
    }

    fun stop() {
        stopped = true
    }

    private class Writer(path: String, var channels: Int, var rate: Int) {
        val file = RandomAccessFile(path, "rw")
        var frame = 0L
        var next = 0.0
        var bytes = 0

        init {
            file.setLength(0)
            file.write(ByteArray(44))
        }

        /** Mixes the interleaved 16-bit frames to mono and keeps one frame every rate/16000 input frames. */
        fun write(pcm: ByteBuffer) {
            val samples = pcm.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val out = ByteBuffer.allocate(samples.remaining() * 2 + 2).order(ByteOrder.LITTLE_ENDIAN)
            val step = rate.toDouble() / OUT_RATE
            while (samples.remaining() >= channels) {
                var sum = 0
                repeat(channels) { sum += samples.get() }
                while (next < frame + 1) {
                    out.putShort((sum / channels).toShort())
                    next += step
                }
                frame++
            }
            file.write(out.array(), 0, out.position())
            bytes += out.position()
        }

        fun close() {
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            header.put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(OUT_RATE).putInt(OUT_RATE * 2)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(bytes)
            file.seek(0)
            file.write(header.array())
            file.close()
        }
    }

    /** Returns the channel count of the source, or -1 when it has no audio track or was stopped. */
    private fun run(src: String, dst: String, listener: CompressListener): Int {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(src)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return -1
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val duration = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
            val writer = Writer(dst, channels, format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            try {
                if (mime == MediaFormat.MIMETYPE_AUDIO_RAW) {
                    val buffer = ByteBuffer.allocateDirect(64 * 1024)
                    while (!stopped) {
                        buffer.clear()
                        val size = extractor.readSampleData(buffer, 0)
                        if (size < 0) break
                        buffer.position(0).limit(size)
                        if (duration > 0) listener.onProgress((extractor.sampleTime * 100 / duration).toInt())
                        writer.write(buffer)
                        extractor.advance()
                    }
                } else {
                    decode(extractor, format, mime, writer, duration, listener)
                }
            } finally {
                writer.close()
            }
            return if (stopped) -1 else channels
        } finally {
            extractor.release()
        }
    }

    private fun decode(extractor: MediaExtractor, format: MediaFormat, mime: String, writer: Writer,
                       duration: Long, listener: CompressListener) {
        val codec = MediaCodec.createDecoderByType(mime)
        try {
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (!stopped) {
                if (!inputDone) {
                    val index = codec.dequeueInputBuffer(10000)
                    if (index >= 0) {
                        val size = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val index = codec.dequeueOutputBuffer(info, 10000)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    writer.channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    writer.rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                } else if (index >= 0) {
                    val output = codec.getOutputBuffer(index)!!
                    output.position(info.offset).limit(info.offset + info.size)
                    writer.write(output.slice())
                    codec.releaseOutputBuffer(index, false)
                    if (duration > 0) listener.onProgress((info.presentationTimeUs * 100 / duration).toInt())
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            codec.stop()
        } finally {
            codec.release()
        }
    }
}
