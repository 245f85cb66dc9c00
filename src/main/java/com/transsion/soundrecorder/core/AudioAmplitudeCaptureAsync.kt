/*
 * Decodes a recording in time segments on a shared cached thread pool, reduces each decoded PCM
 * block to one peak level per 100 ms bucket, and serves five consecutive buckets at a time for
 * waveform drawing. startCapture resets the per-capture state under lock and calls startInternal,
 * which opens one decoder per initial task and submits up to halfProcessors segments. While
 * finished is true, each task's onFinish calls scheduleSegment on the same decoder to start one
 * more segment, preferring segments that start at or after a window behind the playback time.
 * Decoded buffers go through onBuffer into recordAmplitude on worker threads, and getAmplitudes
 * reads them on the caller's thread; both are synchronized on the instance, while segments, tasks
 * and decoders are guarded by lock. stopCapture runs stopInternal on the pool, which stops the
 * tasks, releases the decoders and nulls the collections.
 */
package com.transsion.soundrecorder.core

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.SparseArray
import app.recording.RecorderItem
import com.transsion.soundrecorder.secondarywidget.view.AudioAmplitude
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.LinkedList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 异步音频振幅异步采集器
 *
 * 使用多线程并行解码音频文件，提取每 100ms（0.1 秒）区间的最大振幅值，
 * 用于音频波形的可视化显示。该类采用异步流水线设计，支持文件分段解码以提升性能。
 *
 * 核心工作流程：
 * 1. 通过 [startCapture] 启动采集，传入录音文件对象
 * 2. 非 MPEG 格式的录音按 8 秒/段切分，MPEG 格式作为单段处理
 * 3. 使用线程池（半核 CPU 数量）并行解码各段，每个线程有独立解码器避免竞争
 * 4. 解码完成后通过 [DecodeTask.Callback.onFinish] 调度下一段解码
 * 5. 每一块 PCM 数据预计算峰值振幅（100ms 窗口），存入 SparseArray（键为时间索引，值为振幅）
 * 6. UI 查询 [getAmplitudes] 获取可视区域内的振幅数据
 * 7. 采集结束（[stopCapture] 调用）时释放所有解码器资源
 *
 * 振幅数据上会标注书签（Marker）位置，用于在波形图中显示。
 */
class AudioAmplitudeCaptureAsync {
    companion object {
        // 半核 CPU 数量作为并行解码任务数上限
        private val halfProcessors = Runtime.getRuntime().availableProcessors() / 2
        // 默认振幅：currentPosition 之后的位置使用 0，之前的位置使用 0.01
        private const val DEFAULT_POSITION = 0f
        private const val DEFAULT_CURRENT_POSITION = 0.01f
        // 每段音频时长（微秒），用于分段解码，8 秒对应 8_000_000 微秒
        private const val EACH_AUDIO_DURATION = 8_000_000L

        // 线程池为懒加载的静态单例，确保应用生命周期内仅创建一次
        private val executor = lazy {
            // A cached pool creates threads on demand, so the concurrency limit comes from
            // startInternal submitting at most halfProcessors tasks, not from the pool.
            // stopInternal also runs on this pool.
            return@lazy Executors.newCachedThreadPool()
        }

        // 振幅采样表的初始容量
        private const val AMPLITUDE_FRAGMENT_TOTAL = 400

        // 振幅量化宽度：每次查询返回 5 个采样槽（每槽 100ms）
        private const val AMPLITUDE_FRAGMENT_WIDTH = 5

        // 音量量化缓冲区，用于存储当前窗口内的振幅采样槽（AMPLITUDE_FRAGMENT_WIDTH 个槽）
        val shortBuffer = Array<AudioAmplitude>(AMPLITUDE_FRAGMENT_WIDTH) {
            // The array lives in the companion, so every instance shares it, and each
            // getAmplitudes call rewrites and returns this same array.
            return@Array AudioAmplitude(DEFAULT_CURRENT_POSITION)
        }

        /**
         * 获取共享线程池
         */
        private fun executorOf(): ExecutorService {
            return executor.value
        }
    }


    // 音频振幅采样监听器：通知进度和新记录的振幅
    private var amplitudeListener: AmplitudeListener? = null
    // 分段迭代器：当前段时间范围的迭代状态
    private var segmentIterator: MutableIterator<TimeRange>? = null
    // 录音时长（毫秒），用于计算分段范围
    private var startOffset: Long = 0
    // 是否已开始采集
    private var running = false
    // 最后分段时间：上次调度时计算的起始时间，用于判断播放位置是否跳转
    private var lastTime = 0L
    // 分段数量
    private var segmentCount = 0
    // 采集进行中标志：startInternal 置为 true，stopInternal 置为 false；为 true 时解码完成后继续调度下一段
    @Volatile
    private var finished = false
    // 当前播放位置（微秒）
    @Volatile
    private var currentTimeUs = 0L
    // 录音时长对应的 100ms 时间桶数量
    var currentPosition = 0L
        /**
         * Set to record.duration / 100. For example, 12,345 ms gives 123 buckets. thresholdFor
         * fills empty buckets below this with 0.01 and the rest with 0.
         */
        private set
    // 振幅采样数据：SparseArray 以 100ms 为单位的采样索引为键，振幅对象为值
    private var amplitudeMap: SparseArray<AudioAmplitude>? = SparseArray(AMPLITUDE_FRAGMENT_TOTAL)
    // 解码器列表：记录已打开的 MediaCodec 解码器资源，便于在采集结束时释放
    private var decoders: MutableList<DecoderWrapper>? = ArrayList()
    // 当前正在进行的解码任务列表，用于取消流水线（cancel）时批量终止
    private var tasks: MutableList<DecodeTask>? = ArrayList()
    // 同步锁：保护 tasks、decoders 和 segments 等共享可变变量的线程安全访问
    private val lock = Any()
    // 段落设计：将长音频文件按 EACH_AUDIO_DURATION 微秒切分，每段独立提取振幅用于并行解码
    private var segments: LinkedList<TimeRange>? = LinkedList()

    // 停止采样标志：置位后 startInternal 不再提交解码任务
    @Volatile
    private var cancelled = AtomicBoolean(false)
    // 当前录音文件路径（String），用于判断是否开始新的录音——避免重复重启同一文件
    private var currentFilePath = ""

    // 解码进度监听器：接收单段解码完成事件，驱动下一个分段的调度
    private var taskListener: DecodeTask.Callback? = object : DecodeTask.Callback {
        // A null buffer is ignored. The sample count is size / 2, so an odd trailing byte is
        // dropped; for example, 4,096 bytes give 2,048 samples.
        override fun onBuffer(info: MediaCodec.BufferInfo, buffer: ByteArray?) {
            // PCM 数据 ByteArray 转换为 ShortArray（小端字节序），逐采样点计算峰值振幅
            val shorts = ShortArray((buffer ?: return).size / 2)
            ByteBuffer.wrap(buffer)
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
            // 计算当前 PCM 采样块的峰值振幅，转换为音量级别
            val amplitude = AmplitudeConverter.peakLevel(shorts)
            // 将 presentationTimeUs 转换为毫秒存入 recordAmplitude 用于将时间戳映射到量化槽位
            recordAmplitude(amplitude, info.presentationTimeUs / 1000)

        }

        // The finished decoder is handed on to the next segment, and scheduleSegment starts at
        // most one task per call, so the number of running tasks never grows beyond what
        // startInternal started.
        override fun onFinish(decoderWrapper: DecoderWrapper, task: DecodeTask) {
            synchronized(lock) {
                // 从任务列表中移除已完成任务，防止 cancel 阶段误取消已完成任务
                tasks?.remove(task)
                if (finished) {
                    // 采集进行中时调度下一段解码任务
                    scheduleSegment(decoderWrapper)
                }
            }
        }

        override fun onError(task: DecodeTask) {
            synchronized(lock) {
                // 从任务列表中移除已取消的解码任务
                tasks?.remove(task)
            }
        }

    }
    /**
     * Keeps the original callback so that startCapture can restore taskListener after stopInternal
     * has set it to null.
     */
    private val initialTaskListener = taskListener


    /**
     * 获取对应区段的音频采样数据参考时间区间，用于 WaveForm 波形绘制
     */
    @Synchronized
    fun getAmplitudes(position: Long): Array<AudioAmplitude> {
        // 基于当前播放位置清空采样缓冲区，准备填充新的采样数据
        shortBuffer.forEach {
            it.updateAmplitude()
        }
        // 尚未开始采集时，直接返回缓冲区
        if (!running) return shortBuffer

        // Position is in ms. For example, 2,350 ms gives bucket 23, and the five slots cover
        // buckets 23 to 27.
        val startBucket = (position / 100).toInt()
        val map = amplitudeMap
        if (map == null) return shortBuffer
        var bucketPosition = startBucket
        shortBuffer.indices.forEach {
            // Buckets that no decoded buffer has reached yet fall back to thresholdFor, which
            // separates the part of the recording that exists from the part beyond its duration.
            shortBuffer[it].updateAmplitude(map[bucketPosition]?.amplitude ?: thresholdFor(bucketPosition))
            // 检测该位置是否有书签标记，并应用到振幅数据的对应位置，使得波形图上能显示书签标记
            if (MarkerManager.getInstance().hasMarker(bucketPosition)) {
                shortBuffer[it].addTag = true
            }
            bucketPosition++
        }
        return shortBuffer
    }

    /**
     * 计算给定时间桶的默认振幅。
     *
     *   - 位于 currentPosition 之前的时间桶使用 [DEFAULT_CURRENT_POSITION]
     *   - 其余时间桶使用 [DEFAULT_POSITION]（0f）
     *
     * @param positionMs 时间桶索引（每桶 100ms）
     * @return 该位置处的默认振幅，用于波形绘制
     */
    private fun thresholdFor(positionMs: Int): Float {
        // Compares a bucket index with the bucket count. With currentPosition 123, bucket 122
        // gives 0.01 and bucket 123 gives 0.
        return if (positionMs < currentPosition) DEFAULT_CURRENT_POSITION else DEFAULT_POSITION
    }

    /**
     * 记录某个位置的最大振幅值（根据时间戳定位到对应的采样窗口）。
     * 每 100ms 一个桶，仅当新振幅大于已存储值时才覆盖（峰值保留策略）。
     */
    @Synchronized
    private fun recordAmplitude(amplitude: Float, timestampMs: Long) {
        // 线程安全地将振幅采样记录到对应桶（记录对应时间段的最大振幅即可，无需全记录）
        val map = amplitudeMap ?: return
        // For example, a timestamp of 2,350 ms goes to bucket 23. A later buffer in the same
        // bucket replaces the value only if it is louder, so the bucket keeps its peak whatever
        // order the segments finish in.
        val position = (timestampMs / 100).toInt()
        if (map[position] == null || map[position].amplitude < amplitude) {
            map.append(position, AudioAmplitude(amplitude))
            // 通知记录了新的振幅，让 UI 层有机会重绘波形
            amplitudeListener?.onCompleted(timestampMs)
        }
    }


    /**
     * 设置当前播放时间（毫秒）。
     * 注意：仅写入 volatile 字段，不触及共享同步数据，可在主线程直接调用。
     */
    fun setCurrentTime(time: Long) {
        // Stored in microseconds because computeStartTime compares it directly with segment
        // boundaries.
        currentTimeUs = time * 1000
    }


    /**
     * 注册音频振幅采样监听器，供 UI 层响应。
     */
    fun setListener(listener: AmplitudeListener?) {
        amplitudeListener = listener
    }

    /**
     * 将录音文件按固定时长切分为若干段落。
     * - isShortRecord 为 false：单段
     * - isShortRecord 为 true：按 EACH_AUDIO_DURATION 切分，支持多线程并行解码
     */
    private fun buildSegments(fileDuration: Long, isShortRecord: Boolean) {
        // The flag receives isNotMpeg. For example, 20,000,000 µs gives two full ranges, 0–8M and
        // 8M–16M, plus a tail range 16M–20M, so segmentCount is 3. An exact multiple such as 16M
        // still adds a tail range from 16M to 16M.
        if (!isShortRecord) {
            segmentCount = 1
            segments?.add(TimeRange(0, fileDuration))
        } else {
            segmentCount = (fileDuration / EACH_AUDIO_DURATION).toInt()
            var startTime = 0L
            for (i in 0 until segmentCount) {
                segments?.add(TimeRange(startTime, startTime + EACH_AUDIO_DURATION))
                startTime += EACH_AUDIO_DURATION
            }
            // 处理不是长度倍数的剩余部分：最后一段用录音总时长收尾，补齐所有剩余采样点
            segmentCount++
            segments?.add(TimeRange(startTime, fileDuration))
        }
    }

    /**
     * 开始采集录音文件的音频振幅。
     * 只有在新录音时才会重新初始化采样，已记录文件仅恢复进度状态。
     */
    suspend fun startCapture(record: RecorderItem) {
        // If the same non-empty path is already marked as capturing, isNewRecording re-sends the
        // progress and nothing restarts.
        if (!isNewRecording(record)) return
        val filePath = (record).data
        if (currentFilePath.isNotEmpty()) {
            // The previous capture is stopped and cleaned up before the new capture below starts.
            withContext(Dispatchers.IO) { stopInternal() }
        }
        // 重置解码停止标志，本轮新启动的采样不应受前一轮停止状态影响
        cancelled.compareAndSet(true, false)
        // stopInternal leaves these fields null, and the later code only adds to them through ?.,
        // so without fresh instances no segment or task would be recorded.
        synchronized(lock) {
            segments = LinkedList()
            amplitudeMap = SparseArray(AMPLITUDE_FRAGMENT_TOTAL)
            decoders = ArrayList()
            tasks = ArrayList()
            taskListener = initialTaskListener
        }
        currentFilePath = filePath
        startOffset = record.duration.toLong()
        // 初始化时间桶数量：录音时长除以 100
        currentPosition = startOffset / 100
        // Set before decoding starts so that getAmplitudes begins reading the map, with default
        // fills, before the first buffer arrives.
        running = true
        // 主动通知初始进度，让 UI 层知道采样已启动
        amplitudeListener?.onProgressChanged(currentPosition.toInt())
        startInternal(filePath)
    }

    /**
     * 启动内部采样逻辑：创建解码器、构建分段计划、提交线程池任务。
     * 流程：校验参数 → 创建解码器 → 构建分段列表 → 启动多线程解码。
     * 其中流程初始化部分在 Dispatchers.IO 的 suspend fun 上下文中连续执行。
     */
    private suspend fun startInternal(filePath: String) = withContext(Dispatchers.IO) {
        // The whole setup runs under lock, so an early onFinish, which also takes lock, cannot
        // call scheduleSegment while the iterator and task list are still being built.
        synchronized(lock) {
            // 标记采集进行中，解码完成后据此继续调度下一段
            finished = true
            if (!File(filePath).exists()) return@withContext

            // 尝试打开音频解码器，失败时直接返回以避免后续空指针
            val decoder = DecodeTask.open(filePath)
                ?: return@withContext
            // 解码前先检查停止标志，若此时停止请求已到达则跳过解码
            if (cancelled.get()) return@withContext
            // startOffset is in ms. For example, 20,000 ms becomes 20,000,000 µs.
            val durationUs = startOffset * 1000
            // MPEG 格式作为单段处理，其他格式按 8 秒切分
            buildSegments(
                durationUs,
                isNotMpeg(decoder.getMime())
            )
            decoders?.add(decoder)
            segmentIterator = segments?.iterator()
            val iterator = segmentIterator ?: return@withContext
            val poolSize = halfProcessors
            // For example, with 8 cores halfProcessors is 4. With 3 segments, tasks 0 to 2 start
            // and i = 3 returns. Task 0 reuses the decoder opened above, and each later task opens
            // its own.
            for (i in 0 until poolSize) {
                if (cancelled.get()) return@withContext
                if (i < segmentCount && iterator.hasNext()) {
                    if (i > 0) {
                        // 每个并行任务使用独立的解码器
                       if(!File(filePath).exists()) return@withContext
                        DecodeTask.open(filePath)?.let {
                            decoders?.add(it)
                        } ?: return@withContext
                    }
                    // decoders[i] lines up with the loop because a failed open stops starting
                    // further tasks.
                    val decoder1 = decoders!![i]
                    val range = iterator.next()
                    val decodeTask = DecodeTask(decoder1, range, taskListener)
                    // Scheduled ranges are removed, so segments holds only ranges not yet started.
                    // scheduleSegment relies on this for its isEmpty check.
                    iterator.remove()
                    executorOf().execute(decodeTask)
                    // The task is added after execute, but onFinish must take lock to remove it,
                    // so the removal cannot happen before this add.
                    tasks?.add(decodeTask)
                } else {
                    return@withContext
                }
            }
        }
    }

    /**
     * 停止采样的实际逻辑：清理解码资源和任务
     */
    private fun stopInternal() {
        // Set before waiting for lock, so a startInternal that holds the lock sees the flag at its
        // next cancelled check and stops opening decoders.
        cancelled.compareAndSet(false, true)
        // Once this is false, onFinish callbacks no longer chain into scheduleSegment.
        if (finished) {
            finished = false
        }
        synchronized(lock) {
            segments?.clear()
            segments = null
            amplitudeMap?.clear()
            amplitudeMap = null
            running = false
            // 清空当前文件路径，使下次 startCapture 不会被判为同一文件而跳过启动
            currentFilePath = ""
            // Tasks that were already created keep the callback reference they were built with.
            taskListener = null
            segmentIterator = null
            tasks?.let { list ->
                for (task in list) {
                    task.stop()
                }
                list.clear()
            }
            tasks = null
            decoders?.let { list ->
                for (decoder in list) {
                    decoder.release()
                }
                list.clear()
            }
            decoders = null
        }
    }


    /**
     * 停止所有采样任务，在线程池中释放解码资源。
     */
    fun stopCapture() {
        // Cleared at once on the caller's thread, while the rest of the cleanup runs later on the
        // pool.
        amplitudeListener = null
        executorOf().execute {
            stopInternal()
        }
    }

    /**
     * 判断解码出来的音频格式是否非 MPEG。
     * 非 MPEG 格式按固定时长切分，MPEG 格式作为单段处理。
     */
    private fun isNotMpeg(mime: String): Boolean {
        // The comparison ignores case. The result is passed as isShortRecord, so only non-MPEG
        // files are split.
        return !mime.equals(MediaFormat.MIMETYPE_AUDIO_MPEG, true)
    }

    /**
     * 当一个分段解码完成后调度下一段解码任务。
     * 优先调度起始时间不早于当前播放位置附近的段落；
     * 迭代器耗尽时从剩余段落的开头继续调度。
     */
    private fun scheduleSegment(wrapper: DecoderWrapper) {
        // 1、当计算出的起始时间小于上次的值（播放位置向前跳转），
        //    则重新生成迭代器，从剩余段落的开头查找。
        val startTime = computeStartTime()
        // For example, with halfProcessors 4 and a playback time of 30M µs, startTime is 14M. If
        // lastTime was 20M, the iterator is rebuilt and ranges starting before 14M are skipped. If
        // startTime equals lastTime, the next range is taken in order.
        var rewind = false
        if (startTime < lastTime) {
            segmentIterator = segments?.iterator()
            rewind = true
        } else if (startTime > lastTime) {
            rewind = true
        }

        lastTime = startTime

        // 2、从当前迭代器取下一段。迭代器因 cancel 等原因可能为 null，需要判空防护。
        val iterator = segmentIterator
        if (iterator != null) {
            while (iterator.hasNext()) {
                val next = iterator.next()
                // 播放位置变化时跳过起始时间早于 startTime 的段落
                if (rewind && next.start < startTime) {
                    // Skipped ranges are not removed, so they stay in segments for the fallback
                    // below.
                    continue
                }
                val decodeTask = DecodeTask(wrapper, next, taskListener)
                iterator.remove()
                executorOf().execute(decodeTask)
                tasks?.add(decodeTask)
                return
            }
        }
        // 所有段落均已调度时终止调度链
        if (segments?.isEmpty() == true) return
        // 迭代器耗尽，重建并取剩余的第一段。
        val iterator1 = segments?.iterator()
        // The fallback takes the earliest remaining range, so ranges skipped earlier are decoded
        // once nothing at or after startTime is left.
        if (iterator1?.hasNext() == true) {
            val firstSegment = iterator1.next()
            val decodeTask = DecodeTask(wrapper, firstSegment, taskListener)
            iterator1.remove()
            executorOf().execute(decodeTask)
            tasks?.add(decodeTask)
        }
        segmentIterator = iterator1
    }

    /**
     * 计算当前应从哪一个时间段开始解码。
     * 以当前播放位置为基准，向前回退 (halfProcessors / 2) 个分段的时长，最小为 0。
     */
    private fun computeStartTime(): Long {
        // The division is integer division. With 2 or 3 cores, halfProcessors is 1, so there is no
        // look-back; with 8 cores the look-back is 2 × 8,000,000 µs.
        val startTime =
            currentTimeUs - (halfProcessors / 2) * EACH_AUDIO_DURATION
        return if (startTime < 0) 0 else startTime
    }


    fun isNewRecording(recorderItem: RecorderItem): Boolean {
        val filePath = (recorderItem).data
        // Matches only while finished is true, which stays true from startInternal until
        // stopInternal.
        if (filePath.isNotEmpty() && currentFilePath == filePath && finished) {
            amplitudeListener?.onProgressChanged(currentPosition.toInt())
            return false
        }
        return true
    }

    /**
     * 振幅采样通知接口，供 UI 层使用。
     */
    interface AmplitudeListener {
        /**
         * 记录到新的峰值振幅时触发，参数为对应的时间戳（ms）
         */
        fun onCompleted(timestamp: Long)

        /**
         * 开始采集或重复请求同一文件时触发，参数为录音时长对应的时间桶数量
         */
        fun onProgressChanged(time: Int)

    }
}
