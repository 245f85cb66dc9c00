package speech

interface ISpeechToTextService {
    /**
     * Failures go through callback.onError, while the call still returns normally. The encoding
     * ("AMR", "AMR_WB") and sample rate describe the file; the service holds its own app key.
     */
    suspend fun recognize(
        language: String,
        encoding: String,
        sampleRate: Int,
        filePath: String,
        callback: RecognitionCallback
    )
}
