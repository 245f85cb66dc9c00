package speech

import com.transsion.speechrecognizeservice.AudioText

interface RecognitionCallback {
    /**
     * The recognized segments, in time order; may come in several parts before onCompleted.
     */
    fun onResult(results: List<AudioText>)

    /**
     * The whole file has been recognized.
     */
    fun onCompleted()

    /**
     * The fallback recognizer calls this with a "not support" error on every request.
     */
    fun onError(error: Throwable?)
}
