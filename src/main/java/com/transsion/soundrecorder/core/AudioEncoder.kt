/*
 * Encodes 16 kHz mono 16-bit PCM into an AMR-WB file on a dedicated worker thread. Callers open
 * the output first, so the header is written, then start the thread and push PcmChunk objects
 * through a 15-slot blocking queue. The worker alternates between feeding one chunk into
 * MediaCodec and draining every ready output frame to the file, until an end-of-stream chunk has
 * passed through the codec. A graceful stop queues that end chunk and waits. A forced stop
 * interrupts the worker instead. The listener hears onComplete or onError to match.
 */
package com.transsion.soundrecorder.core

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

class AudioEncoder {

    interface EncoderCallback {
        fun onOutputFormatChanged(format: MediaFormat)
        fun onComplete()
        fun onError()
    }

    class EncodeThread : Thread("EncodeThread") {

        companion object {
            private const val TAG = "AudioEncoder"

            private const val SAMPLE_RATE = 16000

            private const val FRAMES_PER_BUFFER = 320

            private const val TIMEOUT_US = 0L
        }

        private lateinit var encoder: MediaCodec

        private var bufferSize = 0

        var listener: EncoderCallback? = null

        /**
         * Bounded to 15 chunks, so enqueue blocks the producer while the worker lags behind.
         */
        val inputQueue = ArrayBlockingQueue<PcmChunk>(15)

        private var outputStream: FileOutputStream? = null

        val isRunning: Boolean get() = running.get()

        @Volatile
        private var running = AtomicBoolean(false)

        @Volatile
        private var endOfStream = AtomicBoolean(false)

        @Volatile
        private var stopRequested = false

        /**
         * Set once the codec emits its end-of-stream output frame; it ends the final drain loop in
         * run.
         */
        private var outputEnded = false

        private var totalBytes = 0

        // AMR-WB file magic header
        private fun writeHeader() {
            val magic = "#!AMR-WB\n"
            outputStream?.write(magic.toByteArray())
        }

        private fun configureEncoder() {
            bufferSize = AudioRecord.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            val format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AMR_WB, SAMPLE_RATE,
                1
            )
            format.setInteger(MediaFormat.KEY_BIT_RATE, 16000)
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize)
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_WB)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            encoder = codec
        }

        private fun feedInput() {
            // A timeout of zero makes this a poll: with no free codec buffer, the method returns
            // without consuming a chunk, and the loop tries again after draining output.
            val inputBufferIndex = encoder.dequeueInputBuffer(TIMEOUT_US)
            if (inputBufferIndex >= 0) {
                val inputBuffer = encoder.getInputBuffer(inputBufferIndex)
                var flag = 0
                // Blocks until a chunk arrives; this is where cancel's interrupt takes effect.
                val chunk = inputQueue.take()
                val data = chunk.bytes
                val dataSize = data.size
                inputBuffer?.apply {
                    clear()
                    limit(dataSize)
                    put(data)
                }
                // The end flag goes to the codec only for the last queued chunk after stopping,
                // and only when its flags equal end-of-stream exactly, as the chunk from
                // drainAndStop does.
                if (!running.get() && inputQueue.isEmpty() && chunk.bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    Log.d(TAG, "input BUFFER_FLAG_END_OF_STREAM")
                    endOfStream.compareAndSet(false, true)
                    flag = MediaCodec.BUFFER_FLAG_END_OF_STREAM
                }
                // The timestamp is the running byte count converted to microseconds at the end of
                // this chunk: after 640 bytes, 320 samples at 16000 Hz give 20000 µs.
                totalBytes += dataSize
                // 16-bit mono PCM: two bytes per sample
                encoder.queueInputBuffer(
                    inputBufferIndex,
                    0,
                    dataSize,
                    totalBytes / 2 * 1000000L / SAMPLE_RATE,
                    flag
                )
            }
        }

        private fun drainOutput() {
            val bufferInfo = MediaCodec.BufferInfo()
            while (true) {
                val outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)

                when {
                    // Loops until the codec has nothing ready, so each call empties all pending
                    // output frames.
                    outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                    outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        listener?.onOutputFormatChanged(encoder.outputFormat)
                    }
                    outputBufferIndex >= 0 -> {
                        // The end frame carries no audio. The codec is released here, and run's
                        // final loop stops on outputEnded.
                        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            encoder.releaseOutputBuffer(outputBufferIndex, false)
                            outputEnded = true
                            Log.d(TAG, "encode end")
                            releaseEncoder()
                            return
                        }
                        val outputBuffer = encoder.getOutputBuffer(outputBufferIndex)
                        // Restricting position and limit to the reported region copies exactly
                        // bufferInfo.size encoded bytes.
                        outputBuffer?.position(bufferInfo.offset)
                        outputBuffer?.limit(bufferInfo.offset + bufferInfo.size);
                        val data = ByteArray(bufferInfo.size)
                        outputBuffer?.get(data)

                        try {
                            outputStream?.write(data)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        encoder.releaseOutputBuffer(outputBufferIndex, false)
                    }
                }
            }
        }

        private fun releaseEncoder() {
            // Can run twice, from drainOutput and from run's finally block; errors from stopping
            // or releasing an already released codec are printed and swallowed.
            try {
                running.compareAndSet(true, false)
                encoder.stop()
                encoder.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Must be called before the thread starts; otherwise outputStream stays null and every
         * write is skipped. FileOutputStream truncates an existing file before the AMR-WB header
         * is written. Returns false on any exception.
         */
        fun open(path: String): Boolean {
            try {
                val file = File(path)
                if (!file.exists()) {
                    file.createNewFile()
                }
                outputStream = FileOutputStream(file.absoluteFile)
                writeHeader()
                return true
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        @Synchronized
        fun drainAndStop() {
            running.compareAndSet(true, false)
            // 640 zero bytes, that is 320 samples or 20 ms at 16 kHz, carrying the end-of-stream
            // flag.
            val endData = ByteArray(FRAMES_PER_BUFFER * 2)
            val bufferInfo = MediaCodec.BufferInfo()
            bufferInfo.set(0, FRAMES_PER_BUFFER * 2, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            // put blocks while the queue is full. The end chunk joins the tail, so all earlier
            // audio is encoded first.
            inputQueue.put(PcmChunk.create(bufferInfo, endData))
            // Covers a stop that arrives before run has set running, which would otherwise switch
            // it back on.
            stopRequested = true
            running.compareAndSet(true, false)
            // Waits for the worker to finish draining; the listener is called on the worker thread
            // before this returns.
            join()
        }

        @Synchronized
        fun cancel() {
            running.compareAndSet(true, false)
            // Interrupts a blocked take in feedInput. The resulting InterruptedException, and the
            // finally block with no end-of-stream seen, report onError.
            interrupt()
            join()
        }

        override fun run() {
            try {
                configureEncoder()
                running.compareAndSet(false, true)
                if (stopRequested) {
                    running.set(false)
                }
                // Keeps going while running or while chunks remain, so after a stop the backlog is
                // still encoded until the end chunk sets endOfStream.
                while (!endOfStream.get()
                    && (running.get() || !inputQueue.isEmpty())
                ) {
                    feedInput()
                    drainOutput()
                }
                // After input ends, only output is drained, until the codec signals its final
                // frame.
                while (endOfStream.get() && !outputEnded) {
                    drainOutput()
                }
            } catch (e: IOException) {
                e.printStackTrace()
                listener?.onError()
            } catch (e: InterruptedException) {
                e.printStackTrace()
                listener?.onError()
            } finally {
                outputStream?.apply {
                    flush()
                    close()
                }
                releaseEncoder()
                // onComplete fires only if the end chunk reached the codec; a cancel, an early
                // exit or an exception yields onError.
                if (endOfStream.get()) {
                    Log.d(TAG, "encode complete")
                    listener?.onComplete()
                } else {
                    listener?.onError()
                    Log.d(TAG, "encode finally")
                }
            }
        }
    }

    /**
     * Created once with the AudioEncoder; a Java Thread cannot be started a second time.
     */
    private var encodeThread = EncodeThread()

    fun enqueue(bytes: PcmChunk) {
        encodeThread.inputQueue.put(bytes)
    }

    fun setListener(listener: EncoderCallback?) {
        encodeThread.listener = listener
    }

    fun openOutput(path: String): Boolean {
        return encodeThread.open(path)
    }

    fun startEncoding() {
        if (encodeThread.isRunning) {
            return
        }
        encodeThread.start()
    }

    fun stopEncoding(force: Boolean = false) {
        Log.d("AudioEncoder", "stop force: $force start")
        // A thread that was never started or has already finished is left alone, so stop before
        // start does nothing.
        if (!encodeThread.isAlive) {
            return
        }
        // A forced stop discards queued audio by interrupting the worker; otherwise all queued
        // chunks are encoded and the file ends with the codec's final output.
        if (force) {
            encodeThread.cancel()
        } else {
            encodeThread.drainAndStop()
        }
        Log.d("AudioEncoder", "stop force: $force end")
    }

}
