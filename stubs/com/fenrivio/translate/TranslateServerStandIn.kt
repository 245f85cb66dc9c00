// Stand-in for the translation server that com.fenrivio.translate.HiTranslator posts to, on this machine, loopback
// only (plain HTTP). It checks the request's signature, MD5("app_key&to&timestamp&secret&nonce"), with the secret
// it was given, and derives the translation from the text: every word is tagged with the target language and
// the word order is kept, so a reply can be traced to its request.
package com.fenrivio.translate

import com.sun.net.httpserver.HttpServer
import org.apache.commons.codec.digest.DigestUtils
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

class TranslateServerStandIn(private val secret: String, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/v2/translate") { exchange ->
            val reply = answer(JSONObject(String(exchange.requestBody.readBytes())))
            val body = reply.toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    /** The URL to put in the client's setting HiTranslator.URL_KEY. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/v2/translate"

    override fun close() = server.stop(0)

    private fun answer(request: JSONObject): JSONObject {
        val to = request.optString("to")
        val sig = DigestUtils.md5Hex("${request.optString("app_key")}&$to&${request.optLong("timestamp")}&$secret&${request.optString("nonce")}")
        if (sig != request.optString("sig")) return JSONObject().put("code", 1001).put("message", "bad signature")
        if (to.isEmpty()) return JSONObject().put("code", 1002).put("message", "no target language")
        val result = JSONObject().put("source", request.optString("from").ifEmpty { "auto" })
        request.optJSONArray("texts")?.let { texts ->
            result.put("texts", JSONArray((0 until texts.length()).map { translate(texts.getString(it), to) }))
        } ?: result.put("text", translate(request.optString("text"), to))
        return JSONObject().put("code", 1000).put("message", "ok").put("result", result)
    }

    private fun translate(text: String, to: String) = text.split(' ').filter { it.isNotEmpty() }.joinToString(" ") { "$to:$it" }

    companion object {
        /** Runs the stand-in until the process ends: `TranslateServerStandIn secret [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = TranslateServerStandIn(args[0], args.getOrNull(1)?.toInt() ?: 0)
            println("translation stand-in at ${server.url}")
            Thread.currentThread().join()
        }
    }
}
