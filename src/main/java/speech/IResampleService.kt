/*
 * Resampler contract: configure sets the rates, channel count and sample width, and resample may
 * return null.
 */
package speech

interface IResampleService {
    fun release()
    fun configure(inputRate: Int, outputRate: Int, channels: Int, bitsPerSample: Int)
    fun resample(fromData: ByteArray): ByteArray?
}
