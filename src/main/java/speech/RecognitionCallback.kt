package speech

interface RecognitionCallback {
    /**
     * The fallback recognizer calls this with a "not support" error on every request.
     */
    fun onError(error: Throwable)
}
