/*
 * Decodes one audio file to PCM on a dedicated background thread and hands each decoded chunk to a
 * Listener. AudioDecoder checks that the file exists and starts DecodeThread at most once. The
 * thread opens the file through MediaExtractor and TrackFormatInfo.create, configures a MediaCodec
 * for the track's MIME type, and alternates between feeding samples and draining output until end
 * of stream or until running is cleared. The path must be set before start, because the thread
 * reads it only when run() prepares the decoder. Listener calls come on the decode thread:
 * onStart, then onBuffer per chunk and onFinish on success, or onError when an exception escapes;
 * a file without a usable track gets no callback.
 */
package com.transsion.soundrecorder.core

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class AudioDecoder {
    companion object {
        private const val TAG = "AudioDecoder"
    }

    private val decodeThread = DecodeThread()
    private var filePath : String = ""

    private fun isFileReady(audioPath : String) : Boolean {
        if (TextUtils.isEmpty(audioPath)) {
            return false
        }
        return File(audioPath).exists()
    }

    fun setFilePath(filePath : String) {
        this.filePath = filePath
        decodeThread.setFilePath(filePath)
    }

    fun setListener(listener: Listener) {
        decodeThread.setListener(listener)
    }

    /**
     * A Thread can be started only once, so after the thread has finished this returns without
     * doing anything, and decoding again needs a new AudioDecoder.
     */
    fun start() {
        if (!isFileReady(filePath)) {
            return
        }
        // isRunning() turns true only after run() has prepared the decoder, so the thread's state
        // tells whether it was started.
        if (decodeThread.state != Thread.State.NEW) {
            return
        }
        decodeThread.start()
    }

    /**
     * With force false it clears running and waits for the loop to finish its current pass; with
     * force true it also interrupts the thread before waiting. Both paths join, so this must not
     * be called from the decode thread or from a listener callback, where join would wait on
     * itself.
     */
    fun stop(force : Boolean) {
        Log.d(TAG, "stop force: $force start")
        if (!decodeThread.isRunning()) {
            return
        }
        if (force) {
            decodeThread.forceStop()
        } else {
            decodeThread.stopAndJoin()
        }
        Log.d(TAG, "stop force: $force end")
    }

    /**
     * Owns the track and codec for its whole life: both are created in run() and released in its
     * finally block, on this thread.
     */
    class DecodeThread : Thread("DecodeThread") {
        private lateinit var audioTrack: TrackFormatInfo
        private lateinit var decoder : MediaCodec
        private var bufferInfo = MediaCodec.BufferInfo()
        private var listener : Listener? = null

        private var sampleRate = 0
        private var filePath : String = ""

        private var startTime : Long = 0

        /**
         * Set only once the decoder is ready, and cleared by the stop calls, by the end-of-stream
         * output buffer, or when run() ends; the loop in run() exits once it is false.
         */
        @Volatile private var running = AtomicBoolean(false)
        @Volatile private var endOfStream = AtomicBoolean(false)
        private var inputDone = false

        /**
         * Polls without waiting. Returns false when no input buffer is free. At end of input it
         * queues an empty buffer flagged END_OF_STREAM and stops feeding.
         */
        private fun feedInput() : Boolean {
            if (inputDone) {
                return false
            }
            val inIndex = decoder.dequeueInputBuffer(0)
            if (inIndex >= 0) {
                val buffer = decoder.getInputBuffer(inIndex) ?: return false
                val sampleSize = audioTrack.readSampleData(buffer, 0)
                val presentationTimeUs = audioTrack.getSampleTime()
                if (sampleSize < 0) {
                    decoder.queueInputBuffer(inIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    inputDone = true
                } else {
                    decoder.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0)
                    audioTrack.advance()
                }
                return true
            }
            return false
        }

        /**
         * Dequeues output without waiting, until the codec has nothing ready. Each chunk copies
         * bufferInfo.size bytes starting at bufferInfo.offset, so offset 0 and size 4096 give a
         * 4096-byte array. The same bufferInfo object is passed to every onBuffer call and
         * overwritten by the next dequeue, so a listener must copy any field it keeps.
         */
        private fun drainOutput() {
            while (true) {
                val outIndex = decoder.dequeueOutputBuffer(bufferInfo, 0)
                when {
                    outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        break
                    }
                    outIndex >= 0 -> {
                        // The end-of-stream buffer carries no data for the listener; setting
                        // endOfStream and clearing running ends the loop in run().
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            decoder.releaseOutputBuffer(outIndex, false)
                            endOfStream.compareAndSet(false, true)
                            running.compareAndSet(true, false)
                            break
                        }
                        val pcmBuffer = decoder.getOutputBuffer(outIndex)
                        pcmBuffer?.position(bufferInfo.offset)
                        val pcmBytes = ByteArray(bufferInfo.size)
                        pcmBuffer?.get(pcmBytes)
                        pcmBuffer?.clear()
                        listener?.onBuffer(bufferInfo, pcmBytes)
                        decoder.releaseOutputBuffer(outIndex, false)
                    }
                    else -> {
                        break
                    }
                }
            }
        }

        private fun prepareDecoder() : Boolean {
            val extractor = MediaExtractor()
            // setDataSource throws when the file cannot be read, and run() turns that into
            // onError.
            extractor.setDataSource(filePath)
            audioTrack = TrackFormatInfo.create(extractor) ?: return false

            audioTrack.selectTrack()
            audioTrack.seekTo(0)

            val mime = audioTrack.getFormat().getString(MediaFormat.KEY_MIME) ?: return false
            val codec = MediaCodec.createDecoderByType(mime)
            codec.configure(audioTrack.getFormat(), null, null, 0)
            codec.start()
            decoder = codec
            return true
        }

        /**
         * Runs even when preparation failed; if decoder was never assigned, reading the lateinit
         * property throws inside the try blocks and is only printed.
         */
        private fun releaseDecoder() {
            // The track is missing when the file could not be opened
            if (::audioTrack.isInitialized) {
                audioTrack.release()
            }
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

        fun isRunning() : Boolean {
            return running.get()
        }

        fun setFilePath(audioPath : String) {
            filePath = audioPath
        }

        fun setListener(listener: Listener?) {
            this.listener = listener
        }

        fun stopAndJoin() {
            running.compareAndSet(true, false)
            join()
        }

        fun forceStop() {
            running.compareAndSet(true, false)
            interrupt()
            join()
        }

        override fun run() {
            try {
                if (!prepareDecoder()) {
                    return
                }

                running.compareAndSet(false, true)
                startTime = System.currentTimeMillis()
                // getInteger throws when the format lacks the sample rate or channel count, which
                // ends decoding through onError before onStart.
                sampleRate = audioTrack.getFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE)
                val channels = audioTrack.getFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                listener?.onStart(
                    audioTrack.getDurationUs(),
                    sampleRate,
                    channels)
                Log.d(TAG, "decode start")

                // Each pass queues at most one input sample and then drains all ready output;
                // neither call blocks.
                while (running.get() && !endOfStream.get()) {
                    feedInput()
                    drainOutput()
                }
                running.compareAndSet(true, false)

                listener?.onFinish()
            } catch (e : Exception) {
                e.printStackTrace()
                listener?.onError()
            } finally {
                releaseDecoder()
                running.compareAndSet(true, false)
                Log.d(TAG, "decode end!, cost: ${System.currentTimeMillis() - startTime}")
            }
        }
    }

    interface Listener {
        fun onStart(durationUs: Long, sampleRate: Int, channelCount: Int)
        fun onBuffer(bufferInfo: MediaCodec.BufferInfo, data: ByteArray)
        fun onFinish()
        fun onError()
    }

}
