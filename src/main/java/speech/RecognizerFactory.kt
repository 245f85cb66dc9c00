/*
 * Builds the resample, speech-to-text and translation services by loading named classes at runtime
 * and casting them to the local interfaces. The resampler needs a public no-argument constructor.
 * The other two use a declared Context constructor, made accessible first. Only
 * ClassNotFoundException is caught, so a failed cast or constructor call still reaches the caller.
 */
package speech

import android.content.Context

// Loads the service implementations by reflection; falls back to no-op ones when a class is missing.
object RecognizerFactory {

    fun createResampleService(): IResampleService {
        return try {
            val clazz = Class.forName("com.transsion.speechrecognize.ResampleService")
            // Class.newInstance calls the no-argument constructor. The cast throws if the class
            // does not implement IResampleService.
            clazz.newInstance() as IResampleService
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            NoOpResampleService()
        }
    }

    fun createSpeechToTextService(context: Context): ISpeechToTextService {
        return try {
            val clazz = Class.forName("com.transsion.speechrecognize.SpeechToTextService")
            val constructor = clazz.getDeclaredConstructor(Context::class.java)
            // Lets a non-public Context constructor be called; otherwise newInstance would throw
            // IllegalAccessException.
            constructor.isAccessible = true
            constructor.newInstance(context) as ISpeechToTextService
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            NoOpSpeechToTextService()
        }
    }

    fun createTranslateTextService(context: Context): ITranslateTextService {
        return try {
            val clazz = Class.forName("com.transsion.speechrecognize.TranslateTextService")
            val constructor = clazz.getDeclaredConstructor(Context::class.java)
            constructor.isAccessible = true
            constructor.newInstance(context) as ITranslateTextService
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            NoOpTranslateTextService()
        }
    }

    // No-op implementations for fallbacks

    private class NoOpResampleService : IResampleService {
        override fun release() {}
        override fun configure(inputRate: Int, outputRate: Int, channels: Int, bitsPerSample: Int) {}
        /**
         * Produces no output for any input buffer.
         */
        override fun resample(fromData: ByteArray): ByteArray? = null
    }

    private class NoOpSpeechToTextService : ISpeechToTextService {
        override suspend fun recognize(
            language: String,
            encoding: String,
            sampleRate: Int,
            filePath: String,
            callback: RecognitionCallback
        ) {
            // Every request fails at once with a "not support" error and never delivers results.
            callback.onError(Throwable("not support"))
        }
    }

    private class NoOpTranslateTextService : ITranslateTextService {
        override suspend fun translate(text: String, from: String, to: String): String {
            // Any input yields an empty string.
            return ""
        }
    }
}
