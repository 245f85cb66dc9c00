package com.transsion.soundrecorder.core

import android.media.MediaCodec
import android.media.MediaFormat
import speech.IResampleService
import speech.RecognizerFactory

/**
 * 音频转码器
 *
 * 解码音频源文件，经 PCM 处理器转换（输出采样率参数为 16000、单声道）后，
 * 输出到指定的目标文件。
 *
 * 核心依赖：
 * - [AudioDecoder]：解码音频源文件，回调原始 PCM 数据块和格式变更通知
 * - [AudioEncoder]：将转换后的数据写入目标文件
 * - [IResampleService]：PCM 处理器，负责将解码输出的 PCM 转为目标参数
 *
 * 使用流程：
 * 1. 调用 [transcode] 传入源文件路径、目标文件路径和监听器
 * 2. 解码器自动解析源文件格式并回调 [AudioDecoder.Listener.onStart]，
 *    据此初始化 PCM 处理器
 * 3. 解码出的 PCM 数据通过 [AudioDecoder.Listener.onBuffer] 传给 PCM 处理器处理，
 *    处理结果送入 [AudioEncoder] 编码写入目标文件
 * 4. 完成或出错时通过 [TranscodeListener] 通知调用者
 */
class AudioTranscoder {
    companion object

    // 音频编码器：将 PCM 数据块编码并写入目标文件
    private var encoder: AudioEncoder? = null
    // 音频解码器：解码源文件，并将 PCM 数据回调给当前转码器
    private var decoder: AudioDecoder? = null
    // PCM 处理器：负责转换的核心逻辑
    private var codec: IResampleService? = null
    // 转码事件监听器：接收进度更新、完成通知和错误通知
    private var listener: TranscodeListener? = null


    /**
     * 初始化 PCM 处理器。
     * 仅在处理器尚未初始化时执行。
     *
     * @param sourceSampleRate 源采样率
     * @param sourceChannel 解码器回调的源格式参数
     * @param targetChannel 目标声道数
     */
    private fun initCodec(sourceSampleRate: Int, sourceChannel: Int, targetChannel: Int) {
        // The first format change fixes the configuration, and later format changes do not
        // reconfigure it.
        if (codec != null) return
        // 创建 PCM 处理器实例（实现 [IResampleService] 接口）
        val codec: IResampleService = RecognizerFactory.createResampleService()
        // 输入采样率取自源格式，输出采样率固定为 16000
        codec.configure(sourceSampleRate, 16000, sourceChannel, 16)
        this.codec = codec
    }

    /**
     * 开始转码：将源文件解码、转换后编码输出。
     *
     * 整体流程：
     * 1. 设置监听器
     * 2. 配置解码器数据源并注册回调
     * 3. 初始化编码器，打开输出文件
     * 4. 启动编码器和解码器
     *
     * 异常流程：
     * - 输出文件打开失败时立即回调 onError 并释放资源
     * - 解码过程中出错时，停止编码器
     *
     * @param srcFilePath 源音频文件路径
     * @param desFilePath 目标文件路径
     * @param listener 转码进度和结果回调
     */
    fun transcode(srcFilePath: String, desFilePath: String, listener: TranscodeListener) {
        // 源文件总时长，在格式变更回调中记录
        var total: Long = 0
        this.listener = listener

        // 创建解码器，设置监听器：接收 PCM 数据块、格式变更和解码结束事件
        val audioDecoder = AudioDecoder()
        audioDecoder.setFilePath(srcFilePath)
        audioDecoder.setListener(object : AudioDecoder.Listener {
            /**
             * 接收解码后的 PCM 数据块回调。
             * 将 PCM 数据通过 PCM 处理器转换，然后送入编码器排队编码，
             * 最后根据 PTS / 总时长计算进度并回调监听器。
             */
            override fun onBuffer(info: MediaCodec.BufferInfo, buffer: ByteArray) {
                // 通过 PCM 处理器转换数据格式，输出转换后的 PCM 数据块
                val processed = codec?.resample(buffer) ?: return
                // 更新 BufferInfo 长度并送入编码器排队
                encoder?.enqueue(PcmChunk.create(info, processed))
                // 根据时间戳与总时长计算进度百分比
                val progress =
                    (info.presentationTimeUs.toFloat() / total * 100).toInt()
                this@AudioTranscoder.listener?.onProgress(progress)
            }

            // 解码完成：通知编码器编码完剩余数据后结束
            override fun onFinish() {
                encoder?.stopEncoding()
            }

            override fun onError() {
                // 解码异常时停止编码器，并只通知出错
                val errorListener = this@AudioTranscoder.listener
                this@AudioTranscoder.listener = null
                encoder?.stopEncoding()
                errorListener?.onError()
            }

            /**
             * 解码格式变更回调：在此时机初始化 PCM 处理器并记录源文件总时长。
             *
             * @param durationUs 源文件总时长（微秒）
             * @param sampleRate 源采样率
             * @param channelCount 源声道数
             */
            override fun onStart(durationUs: Long, sampleRate: Int, channelCount: Int) {
                // The output is always mono. The sampleRate argument sets the input rate.
                initCodec(sampleRate, channelCount, 1)
                total = durationUs
            }
        })
        this.decoder = audioDecoder

        // 创建编码器，打开输出文件
        val audioEncoder = AudioEncoder()
        // 打开输出文件失败时回调 onError 并释放资源
        if (!audioEncoder.openOutput(desFilePath)) {
            // The decoder has been created but not started yet, so release only needs to clean up
            // what exists.
            listener.onError()
            release()
            return
        }
        audioEncoder.setListener(object : AudioEncoder.EncoderCallback {
            override fun onOutputFormatChanged(format: MediaFormat) {

            }

            override fun onError() {
                this@AudioTranscoder.listener?.onError()
            }

            override fun onComplete() {
                this@AudioTranscoder.listener?.onFinished()
                // The final 100 is reported after onFinished, not before it.
                this@AudioTranscoder.listener?.onProgress(100)
            }
        })
        this.encoder = audioEncoder
        // 先启动编码器，再启动解码器。
        audioEncoder.startEncoding()
        // 启动解码器
        decoder?.start()
    }


    /**
     * 释放所有资源
     */
    fun release() {
        decoder?.stop(true)
        decoder = null
        encoder?.stopEncoding(true)
        encoder = null
        // 释放 PCM 处理器并置空引用
        codec?.release()
        codec = null
        listener = null
    }

    /**
     * 转码事件监听器回调
     */
    interface TranscodeListener {
        /**
         * 解码进度更新回调
         * @param progress 进度百分比，范围 0~100（100 表示完成），通过时间戳比例计算
         */
        fun onProgress(progress: Int)

        /**
         * 转码完成回调
         */
        fun onFinished()

        /**
         * 转码出错回调
         */
        fun onError()
    }
}
