/*
 * Decodes one time range of an already opened file on whichever thread runs this Runnable, reusing
 * the codec and track held by a DecoderWrapper. open() builds that wrapper. run() flushes the
 * codec, applies the range to the track, then feeds and drains until the end-of-stream output
 * buffer arrives, and reports through Callback. stop() and run() coordinate under one lock: a stop
 * before run makes run return at once, and a stop during the loop ends it and waits for run to
 * signal.
 */
package com.transsion.soundrecorder.core

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

class DecodeTask(private val decoderWrapper: DecoderWrapper, private val range : TimeRange, private val callback: Callback?) : Runnable {
    private val codec : MediaCodec = decoderWrapper.decoder
    private val audioTrack : TrackFormatInfo = decoderWrapper.audioTrack
    private var bufferInfo = MediaCodec.BufferInfo()
    private val timeoutUs : Long = decoderWrapper.timeoutUs

    private var startTime : Long = 0

    @Volatile private var stopping : Boolean = false
    private var inputDone : Boolean = false
    /**
     * Changed under lock in stop() and at the start and end of run(). It is true only while the
     * decode loop of run() runs: run() sets it, and either the end-of-stream output or stop()
     * clears it.
     */
    @Volatile private var endOfStream = AtomicBoolean(false)
    private val lock = ReentrantLock()
    private val stopCondition = lock.newCondition()

    /**
     * Waits up to timeoutUs for a free input buffer. At end of input it queues an empty buffer
     * flagged END_OF_STREAM and sets inputDone so run() stops feeding, while draining goes on
     * until the codec returns that flag.
     */
    private fun feedInput() : Boolean {
        val inIndex = codec.dequeueInputBuffer(timeoutUs)
        if (inIndex >= 0) {
            val buffer = codec.getInputBuffer(inIndex) ?: return false
            val sampleSize = audioTrack.readSampleData(buffer, 0)
            if (sampleSize < 0) {
                codec.queueInputBuffer(inIndex, 0, 0, audioTrack.getSampleTime(), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                inputDone = true
                return false
            }
            val presentationTimeUs = audioTrack.getSampleTime()
            codec.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0)
            audioTrack.advance()
            return true
        }
        return false
    }

    private fun drainOutput() {
        while (true) {
            val outIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs)
            when {
                outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    break
                }
                outIndex >= 0 -> {
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        codec.releaseOutputBuffer(outIndex, false)
                        // Clearing endOfStream here is what ends the loop in run().
                        endOfStream.compareAndSet(true, false)
                        break
                    }
                    val pcmBuffer = codec.getOutputBuffer(outIndex)
                    if (pcmBuffer != null) {
                        pcmBuffer.position(bufferInfo.offset)
                        val pcmBytes = ByteArray(bufferInfo.size)
                        pcmBuffer.get(pcmBytes)
                        // bufferInfo is one object reused for every dequeue, so the callback must
                        // copy any field it keeps beyond this call.
                        callback?.onBuffer(bufferInfo, pcmBytes)

                        codec.releaseOutputBuffer(outIndex, false)
                    }
                }
                else -> {
                    break
                }
            }
        }
    }

    // Blocks until a running decode loop has signalled its end
    fun stop() {
        try {
            lock.lock()
            Log.d(TAG, "stop")
            stopping = true
            // When run() is inside its loop, clearing endOfStream stops the loop after its current
            // pass, and await releases the lock so run() can take it to signal. If run() has not
            // begun, stopping alone makes it return at once; if it has finished, nothing is waited
            // for.
            if (endOfStream.get()) {
                endOfStream.compareAndSet(true, false)
                stopCondition.await()
            }
        } finally {
            lock.unlock()
        }
    }

    override fun run() {
        try {
            Log.d(TAG, "begin start")
            lock.lock()
            if (stopping) {
                Log.d(TAG, "begin start on stopping")
                stopCondition.signalAll()
                lock.unlock()
                return
            }
            Log.d(TAG, "start")
            endOfStream.compareAndSet(false, true)
            lock.unlock()
            startTime = System.currentTimeMillis()

            // The codec is reused for later ranges; after an end of stream it takes input again
            // only once flushed.
            codec.flush()
            audioTrack.setRange(range.start, range.end)
            while (endOfStream.get()) {
                if (!inputDone) {
                    feedInput()
                }
                drainOutput()
            }

            // Signalling under the lock wakes a stop() waiting in await; onFinish comes only after
            // that, so stop() may return before onFinish has run.
            lock.lock()
            endOfStream.compareAndSet(true, false)
            try {
                stopCondition.signalAll()
            } finally {
                lock.unlock()
            }

            Log.d(TAG, "end")
            callback?.onFinish(decoderWrapper, this)
        } catch (e : Exception) {
            e.printStackTrace()
            callback?.onError(this)
        } finally {
            endOfStream.compareAndSet(true, false)
        }
    }

    companion object {
        private const val TAG = "AudioDecoder"

        /**
         * Returns null when the file cannot be opened or has no audio track. An empty MIME type
         * makes createDecoderByType throw.
         */
        fun open(audioPath : String) : DecoderWrapper? {
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(audioPath)
            } catch (e : Exception) {
                return null
            }
            val audioTrack = TrackFormatInfo.create(extractor)
            if (audioTrack == null) {
                Log.e(TAG, "can not find audio track")
                extractor.release()
                return null
            }

            audioTrack.selectTrack()
            audioTrack.seekTo(0)

            val mime = audioTrack.getFormat().getString(MediaFormat.KEY_MIME) ?: ""
            // getInteger throws out of open() when the format lacks the sample rate or channel
            // count.
            val sampleRate = audioTrack.getFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE)
            // 16000 Hz or less gives 1_000 µs, while 44100 Hz gives 0, so dequeue calls then only
            // poll.
            val timeoutUs : Long = getBufferDuration(sampleRate)
            val channelCount = audioTrack.getFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val durationUs = audioTrack.getDurationUs()
            val codec = MediaCodec.createDecoderByType(mime)
            codec.configure(audioTrack.getFormat(), null, null, 0)
            codec.start()

            return DecoderWrapper(
                audioTrack,
                codec,
                sampleRate,
                channelCount,
                durationUs,
                timeoutUs
            )
        }

        // Low sample rates wait up to 1 ms when dequeuing buffers
        private fun getBufferDuration(sampleRate : Int) : Long {
            if (sampleRate <= 16000) {
                return 1_000L
            }
            return 0
        }
    }

    interface Callback {
        fun onBuffer(bufferInfo: MediaCodec.BufferInfo, data: ByteArray?)
        fun onFinish(decoderWrapper: DecoderWrapper, decodeTask: DecodeTask)
        fun onError(decodeTask: DecodeTask)
    }
}
