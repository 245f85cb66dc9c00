package com.transsion.soundrecorder.core

import kotlin.math.log10

/**
 * 音频振幅转换器
 *
 * 将 PCM 音频数据中的振幅值转换为音量级别，
 * 用于后续的可视化显示（如波形图、音量条等）。
 *
 * 核心处理流程：
 * 1. 将原始振幅值除以 200 进行缩放
 * 2. 将缩放后的值转换为分贝（dB）表示
 * 3. 对介于参考分贝与 3 之间的分贝值进行线性映射
 *
 * 使用内部参考分贝值 [referenceDb] 来划分高/低分贝区域。
 */
object AmplitudeConverter {
    /**
     * 参考分贝值
     *
     * 表示 dB 空间中的一个基准参考点（0.5 对应的分贝值）。
     * 缩放值不超过 0.5 时直接返回 1f；
     * 介于该值与 3 之间的分贝值将通过 [compressHigh] 方法进行映射处理。
     */
    private val referenceDb = toDecibel(0.5f)

    /**
     * 将分贝值压缩到合理的显示范围
     *
     * 将 [referenceDb] 到 3 之间的分贝值线性映射到 1 到 3 之间。
     *
     * @param decibel 待压缩的分贝值
     * @return 压缩后的分贝值
     */
    private fun compressHigh(decibel: Float): Float {
        // 从参考点按比例压缩，保持单调性但降低增长率
        return (3f - (3f - decibel) * 2 / (3f - referenceDb))
    }

    /**
     * 将单个 PCM 振幅值转换为合适的音量级别
     *
     * 处理流程：
     * 1. 将振幅值除以 200 进行缩放
     * 2. 仅当缩放值 > 0.5 时才进行转换（过滤低振幅噪声）
     * 3. 调用 [toDecibel] 转为 dB
     * 4. 如果 dB 值小于 3，则应用 [compressHigh] 映射
     * 5. 异常时返回 1.0f
     *
     * @param amplifInt 原始 PCM 振幅值（整数类型）
     * @return 转换后的音量级别；低振幅返回 1f
     */
    @JvmStatic
    fun toLevel(amplifInt: Short): Float {
        // 委托给 toNormalizedLevel 完成转换
        return toNormalizedLevel(amplifInt)
    }

    /**
     * 将 PCM 振幅值转换为音量级别
     *
     * 转换链路：原始值 → 缩放(除以 200) → dB转换 → 映射
     *
     * @param amplitude 原始 PCM 振幅值
     * @return 转换后的音量级别
     */
    private fun toNormalizedLevel(amplitude: Short): Float {
        // 第一步：振幅值除以 200 进行缩放
        val normalized = amplitude.toFloat() / 200
        // A normalized value of 0.5 or less, meaning a raw amplitude of 100 or less, is treated as
        // silence and maps to level 1; negative samples also fall here.
        return if (normalized > 0.5f) {
            try {
                // 第二步：将缩放值转换为分贝表示
                val decibel = toDecibel(normalized)
                // 第三步：如果分贝值小于 3，进行映射
                if (decibel < 3f) {
                    // For example, a raw amplitude of 150 gives 0.75 and about -2.5 dB. That value
                    // lies between referenceDb (about -6.02) and 3, so it is mapped to about 1.95.
                    compressHigh(decibel)
                } else {
                    // 分贝值较大时直接返回，无需压缩
                    decibel
                }
            } catch (e: Exception) {
                // 异常情况返回默认级别 1f
                e.printStackTrace()
                // Any exception thrown while converting falls back to the same level used for
                // silence.
                1f
            }
        } else {
            // 振幅值较低（噪声级别），返回默认级别 1f
            1f
        }
    }

    /**
     * 将线性振幅值转换为分贝（dB）
     *
     * 公式：dB = 20 * log10(linear)
     *
     * @param linear 线性振幅值
     * @return 转换后的分贝值
     */
    private fun toDecibel(linear: Float): Float {
        // A linear value of 0.5 gives about -6.02 dB and 1 gives 0 dB. The caller only passes
        // values above 0.5, so the log argument is always positive.
        return (REFERENCE * log10(linear.toDouble())).toFloat()
    }

    /**
     * 计算一组 PCM 振幅数据中的峰值振幅级别
     *
     * 遍历输入的振幅数据数组，找到数值最大的采样点（按有符号值比较），
     * 并将其作为参数传入 [toNormalizedLevel] 进行转换。
     *
     * @param shortArray PCM 格式的采样数据数组
     * @return 音量级别（基于峰值采样点的振幅）
     */
    fun peakLevel(shortArray: ShortArray): Float {
        // Starting from 0 means an empty array, or one made only of negative samples, yields 0 and
        // therefore level 1.
        var maxValue: Short = 0
        for (value in shortArray) {
            // 记录数值最大的采样点
            if (maxValue < value) {
                maxValue = value
            }
        }
        return toNormalizedLevel(maxValue)
    }

    // dB 转换的系数因子，20 * log10
    private const val REFERENCE = 20

}
