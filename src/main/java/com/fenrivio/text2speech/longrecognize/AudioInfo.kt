/*
 * Bundles one audio clip with its encoding, sample rate, language and timestamp flag for a
 * recognition request, and compares clips by their bytes.
 */
package com.fenrivio.text2speech.longrecognize

data class AudioInfo(

    val encoding : String,//音频编码格式

    val sampleRateHertz : Int,//采样率

    val languageCode : String,//音频语言类别

    val enableWordTimeOffsets : Boolean,//是否在返回文本中增加时间戳

    val audioContent : ByteArray//音频内容

) {
    /**
     * The audio array is compared by content, because the generated data class equals would only
     * compare array references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AudioInfo
        if (encoding != other.encoding) return false
        if (sampleRateHertz != other.sampleRateHertz) return false
        if (languageCode != other.languageCode) return false
        if (enableWordTimeOffsets != other.enableWordTimeOffsets) return false
        if (!audioContent.contentEquals(other.audioContent)) return false
        return true
    }

    /**
     * Combines the fields with multiplier 31 in the same order as equals, hashing the audio bytes
     * by content so equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = encoding.hashCode()
        result = 31 * result + sampleRateHertz
        result = 31 * result + languageCode.hashCode()
        result = 31 * result + enableWordTimeOffsets.hashCode()
        result = 31 * result + audioContent.contentHashCode()
        return result
    }
}
