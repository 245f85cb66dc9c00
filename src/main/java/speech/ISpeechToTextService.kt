package speech

import core.VoidResult

interface ISpeechToTextService {
    /**
     * Failures go through callback.onError, while a VoidResult is still returned.
     */
    suspend fun recognize(
        appKey: String,
        language: String,
        congressionLicenseId: Int,
        filePath: String,
        callback: RecognitionCallback
    ): VoidResult
}
