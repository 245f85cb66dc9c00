/*
 * Tests translation against a test server made with the secret the client signs with. The init
 * block sets HiTranslator's URL and the app key and secret as system properties before any test
 * builds a service. The second test signs with a wrong secret, then moves the URL to an
 * unreachable port.
 */
package com.fenrivio.translate

import com.fenrivio.core.HaveFun
import com.transsion.speechrecognize.TranslateTextService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import speech.RecognizerFactory

@RunWith(RobolectricTestRunner::class)
class HiTranslatorTest {
    private val server = TranslateServerStandIn("s3cret")

    init {
        System.setProperty(HiTranslator.URL_KEY, server.url)
        System.setProperty(TranslateTextService.APP_KEY, "k1")
        System.setProperty(TranslateTextService.APP_SECRET, "s3cret")
    }

    /**
     * JUnit makes a new instance per test, so each test gets and closes its own server.
     */
    @After
    fun stop() = server.close()

    @Test
    fun translatesATranscriptThroughTheAppsTranslateService() = runBlocking {
        val service = RecognizerFactory.createTranslateTextService(RuntimeEnvironment.getApplication())
        // Each expected word carries the target language as a prefix.
        assertEquals("fr:hello fr:world", service.translate("hello world", "en", "fr"))
        val many = HaveFun.instance().multiTranslate("en", "de", arrayOf("one line", "two"))
        assertEquals(true, many.isSuccess())
        assertArrayEquals(arrayOf("de:one de:line", "de:two"), many.result!!.texts)
    }

    @Test
    fun aRefusedRequestIsNoTranslation() = runBlocking {
        // signed with another secret: the server answers a failure code, the player shows "no translation"
        val refused = translate("k1", "wrong", RuntimeEnvironment.getApplication(), "en", "fr", "hello")
        assertEquals(false, refused.isSuccess())
        assertEquals("bad signature", refused.message)
        // Loopback port 1: the connection fails, and translate is expected to give an empty string
        // rather than throw.
        System.setProperty(HiTranslator.URL_KEY, "http://127.0.0.1:1/v2/translate")
        assertEquals("", RecognizerFactory.createTranslateTextService(RuntimeEnvironment.getApplication())
            .translate("hello", "en", "fr"))
    }
}

