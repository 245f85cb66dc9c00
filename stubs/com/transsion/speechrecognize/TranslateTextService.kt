// Replaces the vendor translation module that speech.RecognizerFactory loads by name: the text goes to the
// translation server through the app's own HTTPS JSON client (com.fenrivio.translate.HiTranslator).
package com.transsion.speechrecognize

import android.content.Context
import android.util.Log
import com.fenrivio.core.HaveFun
import com.fenrivio.translate.translate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import speech.ITranslateTextService

class TranslateTextService(private val context: Context) : ITranslateTextService {

    /** The translation, or "" when the server refuses or cannot be reached (the caller shows "no translation"). */
    override suspend fun translate(text: String, from: String, to: String): String = withContext(Dispatchers.IO) {
        try {
            val result = haveFun(context).translate(from.ifEmpty { null }, to, text)
            if (result.isSuccess()) result.result?.text.orEmpty() else "".also { Log.w(TAG, result.message) }
        } catch (e: Exception) {
            Log.w(TAG, "translate failed: $e")
            ""
        }
    }

    companion object {
        private const val TAG = "TranslateTextService"

        /** Settings (system properties) holding the key and secret the speech and translation servers know. */
        const val APP_KEY = "fenrivio.app.key"
        const val APP_SECRET = "fenrivio.app.secret"

        fun haveFun(context: Context): HaveFun = HaveFun.initialization(context.applicationContext,
            System.getProperty(APP_KEY, ""), System.getProperty(APP_SECRET, ""))
    }
}
