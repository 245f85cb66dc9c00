/*
 * Sends one signed JSON POST to a translation server and turns the JSON reply into a
 * TranslateResult. translate() delegates to connect(), which opens the connection, lets
 * writeOutputStream fill the request body, then hands the response stream to readInputStream. The
 * body carries the app key, target language, either one text or a text array, a timestamp in
 * seconds, a random nonce and an MD5 signature. Translation and TranslateResult are the
 * serializable holders returned to callers.
 */
package com.fenrivio.translate

import android.content.Context
import android.util.Log

import androidx.annotation.Keep

import org.apache.commons.codec.binary.Hex

import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.serialization.Serializable

import org.json.JSONArray
import org.json.JSONObject

@Keep
 class HiTranslator(
        private val applicationContext: Context,
        private val sourceLanguage: String? = null,
        private val targetLanguage: String,
        private val texts: Array<String>,
        private val isMultiTranslate: Boolean,
        private val appKey: String,
        private val secret: String,
        private val isDebug: Boolean = false
) {

    companion object {
        private const val BASE_URL_RELEASE = "https://api.translate-service.example/v2/translate"
        private const val BASE_URL_DEBUG = "https://tapi.translate-service.example/v2/translate"

        private const val REQUEST_METHOD = "POST"
        /**
         * Both timeouts are in milliseconds: 6 seconds to connect and 8 seconds to read.
         */
        private const val CONNECT_TIME_OUT = 6000
        private const val CONTENT_TYPE = "application/json"
        private const val READ_TIME_OUT = 8000
        /**
         * Public name of the system property that getServerBaseUrl checks before falling back to
         * the release URL.
         */
        const val URL_KEY = "fenrivio.translate.url"
    }

    fun translate(): TranslateResult {
        return connect()
    }

    /**
     * The body must be written and its stream closed before inputStream is requested, because
     * reading the input sends the request and waits for the reply. Any IOException or
     * JSONException propagates to the caller of translate().
     */
    private fun connect(): TranslateResult {
        val url = URL(getServerBaseUrl(applicationContext))

        val urlConnection = url.openConnection() as HttpURLConnection
        urlConnection.requestMethod = REQUEST_METHOD
        urlConnection.setRequestProperty("content-type", CONTENT_TYPE)
        urlConnection.connectTimeout = CONNECT_TIME_OUT
        urlConnection.readTimeout = READ_TIME_OUT
        urlConnection.defaultUseCaches = true
        // Must be true before outputStream is read, or HttpURLConnection refuses to give an output
        // stream for the body.
        urlConnection.doOutput = true
        val outputStream = urlConnection.outputStream
        writeOutputStream(outputStream)
        outputStream.close()

        val inputStream = urlConnection.inputStream
        val result = readInputStream(inputStream)
        inputStream.close()

        urlConnection.disconnect()
        return result
    }

    private fun writeOutputStream(outputStream: OutputStream) {
        // Seconds, not milliseconds: 12_345_678 ms becomes 12_345.
        val timestamp = System.currentTimeMillis() / 1000
        val nonce = generateNonce()
        // The same timestamp and nonce go into both the signature and the body, so the receiver
        // can recompute sig from the fields it gets.
        val sign = generateSign(appKey, targetLanguage, timestamp, secret, nonce)
        val json = JSONObject()
        json.put("app_key", appKey)
        json.put("to", targetLanguage)
        // Multi mode sends the whole array as "texts". Single mode sends only texts[0] as "text",
        // and an empty array sends no text field at all.
        if (isMultiTranslate) {
            json.put("texts", JSONArray(texts))
        } else {
            if (texts.isNotEmpty()) {
                json.put("text", texts[0])
            }
        }
        json.put("timestamp", timestamp)
        json.put("nonce", nonce)
        json.put("sig", sign)
        // "from" is left out entirely when no source language is given.
        if (sourceLanguage != null) {
            json.put("from", sourceLanguage)
        }

        outputStream.write(json.toString().toByteArray())
        outputStream.flush()
    }

    private fun readInputStream(inputStream: InputStream): TranslateResult {
        val content = String(inputStream.readBytes())
        Log.d("FenriVio", "translate content==${content}")
        // The starting values stay if the reply lacks fields: optInt gives 0 and optString gives
        // "" for missing keys.
        var result = TranslateResult(0, "", null)
        val rootJson = JSONObject(content)
        result.code = rootJson.optInt("code")
        result.message = rootJson.optString("message")
        val resultJson = rootJson.optJSONObject("result")
        // optString returns "" for a missing key, so text is non-null whenever a "result" object
        // exists.
        val text = resultJson?.optString("text")
        val source = resultJson?.optString("source")
        if (text != null) {
            result.result = Translation(text, null, source)
        }
        // A "texts" array replaces the single-text Translation set above, so multi replies end
        // with text null.
        val textsArray = resultJson?.optJSONArray("texts")
        if (textsArray != null) {
            val texts = Array<String?>(textsArray.length()) { i ->
                textsArray.getString(i)
            }
            result.result = Translation(null, texts, source)
        }

        return result
    }

    /**
     * The debug URL and the context are not used; isDebug has no effect here. The setting
     * URL_KEY (a system property) points the client at another server, e.g. a local one.
     */
    private fun getServerBaseUrl(context: Context): String {
        return System.getProperty(URL_KEY, BASE_URL_RELEASE)
    }

    /**
     * Four iterations (0..3 inclusive) of a random lowercase letter, giving 26^4 = 456,976
     * possible nonces.
     */
    private fun generateNonce(): String {
        val str =
                arrayOf('a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z')
        var nonce = ""
        for (i in 0..3) {
            nonce += str[str.indices.random()]
        }
        return nonce
    }

    private fun generateSign(appKey: String, target: String, timestamp: Long, secret: String, nonce: String): String {
        // The key "k", target "en", timestamp 12345, secret "s" and nonce "abcd" give
        // "k&en&12345&s&abcd". The source language and the texts are not signed.
        val content = "$appKey&$target&$timestamp&$secret&$nonce"
        return md5(content)
    }

    private fun md5(content: String): String {
        val m = MessageDigest.getInstance("MD5")
        // Hex.encodeHex gives lowercase hex; the 16-byte digest yields 32 characters.
        return String(Hex.encodeHex(m.digest(content.toByteArray())))
    }

    /**
     * Holds one reply. A single-text reply fills text, and a multi-text reply fills texts. Source
     * comes from the reply's "source" field.
     */
    @Keep
    @Serializable
    data class Translation(
            val text: String?,
            val texts: Array<String?>?,
            val source: String?,
    ):java.io.Serializable{
        /**
         * Overridden because the generated data-class equality would compare the texts array by
         * reference; here arrays match by content.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Translation

            if (text != other.text) return false
            if (texts != null) {
                if (other.texts == null) return false
                if (!texts.contentEquals(other.texts)) return false
            } else if (other.texts != null) return false
            if (source != other.source) return false

            return true
        }

        /**
         * Uses contentHashCode so that equal Translations, by the content-based equals above, hash
         * alike.
         */
        override fun hashCode(): Int {
            var result = text?.hashCode() ?: 0
            result = 31 * result + (texts?.contentHashCode() ?: 0)
            result = 31 * result + (source?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Translation(text=$text, texts=${texts?.contentToString()}, source=$source)"
        }
    }

    @Keep
    @Serializable
    data class TranslateResult(
            internal var code: Int,
            var message: String,
            var result: Translation? = null,
    ):java.io.Serializable{
        @Keep
        fun isSuccess(): Boolean {
            // Only 1000 counts as success. The initial code 0 that readInputStream starts with
            // fails.
            return code == 1000
        }

        override fun toString(): String {
            return "TranslateResult(code=$code, message='$message', result=$result)"
        }
    }
}
