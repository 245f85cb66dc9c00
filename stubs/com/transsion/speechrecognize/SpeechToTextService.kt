// Replaces the vendor speech-to-text module that speech.RecognizerFactory loads by name: the recording is streamed
// to the long-speech server through the app's own gRPC client (LongSpeechApi / Speed2TextImpl), and the segments it
// answers come back as AudioText.
package com.transsion.speechrecognize

import android.content.Context
import com.fenrivio.text2speech.longrecognize.AudioInfo
import com.fenrivio.text2speech.longrecognize.AudioToTextInfo
import com.fenrivio.text2speech.longrecognize.LongSpeechApi
import com.fenrivio.text2speech.longrecognize.interfaces.IReceiveStream
import com.transsion.speechrecognizeservice.AudioText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import speech.ISpeechToTextService
import speech.RecognitionCallback
import java.io.File
import kotlin.coroutines.resume

class SpeechToTextService(private val context: Context) : ISpeechToTextService {

    override suspend fun recognize(language: String, encoding: String, sampleRate: Int, filePath: String,
                                   callback: RecognitionCallback) {
        val appKey = TranslateTextService.haveFun(context).key
        val results = ArrayList<AudioText>()
        val error = withContext(Dispatchers.IO) {
            suspendCancellableCoroutine<Throwable?> { cont ->
                val api = LongSpeechApi.instance
                api.start(object : IReceiveStream {
                    override fun onReceive(info: AudioToTextInfo?) {
                        info ?: return
                        if (!info.errMsg.isNullOrEmpty()) {
                            if (cont.isActive) cont.resume(Exception(info.errMsg))
                            return
                        }
                        synchronized(results) { results.addAll(toTexts(info)) }
                    }

                    override fun onError(t: Throwable) {
                        if (cont.isActive) cont.resume(t)
                    }

                    override fun onCompleted() {
                        if (cont.isActive) cont.resume(null)
                    }
                })
                cont.invokeOnCancellation { api.end() }
                try {
                    File(filePath).inputStream().use { input ->
                        val buffer = ByteArray(CHUNK_SIZE)
                        while (cont.isActive) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            api.send(appKey, AudioInfo(encoding, sampleRate, language, true, buffer.copyOf(n)))
                        }
                    }
                } catch (e: Exception) {
                    if (cont.isActive) cont.resume(e)
                }
                api.end()
            }
        }
        synchronized(results) { if (results.isNotEmpty()) callback.onResult(ArrayList(results)) }
        if (error == null) callback.onCompleted() else callback.onError(error)
    }

    /** One AudioText per result: its best transcript, timed by its first word. */
    private fun toTexts(info: AudioToTextInfo): List<AudioText> = info.results.orEmpty().mapNotNull { result ->
        val best = result.alternatives?.firstOrNull() ?: return@mapNotNull null
        val text = best.transcript?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val start = best.wordInfo?.firstOrNull()?.startTime
        AudioText(text = text, timestamp = start?.let { it.seconds * 1000 + it.nanos / 1_000_000 } ?: 0)
    }

    companion object {
        private const val CHUNK_SIZE = 8 * 1024
    }
}
