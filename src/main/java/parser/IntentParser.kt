/*
 * create puts a SpeechRecognizerInfo into an explicit intent for SpeechRecognizerService under one
 * extra key, and parse reads it back by the same key, so the two must change together.
 */
package parser

import android.content.Context
import android.content.Intent
import com.transsion.soundrecorder.service.recognizer.SpeechRecognizerInfo
import com.transsion.soundrecorder.service.recognizer.SpeechRecognizerService

/** The start intent of SpeechRecognizerService and the recognition job it carries. */
object IntentParser {
    private const val EXTRA_INFO = "recognizer_info"

    fun create(context: Context, info: SpeechRecognizerInfo): Intent =
        Intent(context, SpeechRecognizerService::class.java).putExtra(EXTRA_INFO, info)

    /**
     * Suppresses the deprecation warning on the one-argument getSerializableExtra.
     */
    @Suppress("DEPRECATION")
    fun parse(intent: Intent): SpeechRecognizerInfo? = intent.getSerializableExtra(EXTRA_INFO) as? SpeechRecognizerInfo
}
