/*
 * Checks how LanguageViewModel picks origin and target languages. It uses the recording's
 * AudioExtension when one is given, otherwise the last speech and translation languages kept in
 * TranslationPrefs, and the system language when neither applies. Each test writes the prefs with
 * remember, then builds a new view model with openScreen, which idles the main looper before
 * initLanguage so that anything posted during construction has run. The last test checks that the
 * LanguageManager helper is replaced by a new instance after the locale changes.
 */
package com.transsion.soundrecorder.language

import android.os.Looper
import com.transsion.soundrecorder.database.AudioExtension
import com.transsion.soundrecorder.play.TranslationPrefs
import com.vellatro.soundrecorder.RecorderApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RecorderApplication::class)
class LanguageViewModelTest {
    /**
     * A getter, so each use reads the current application rather than one captured when the test
     * object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A new screen's view model, set up as the player does once the recording's extension row is read. */
    private fun openScreen(extension: AudioExtension?): LanguageViewModel {
        val vm = LanguageViewModel(app)
        // Runs anything posted to the main looper while the view model was being constructed,
        // before initLanguage is called.
        shadowOf(Looper.getMainLooper()).idle()
        vm.initLanguage(extension, app.resources)
        return vm
    }

    private fun remember(speech: String, translation: String) = TranslationPrefs.getInstance().run {
        setLastSpeechLanguage(speech)
        setLastTranslationLanguage(translation)
    }

    @Test
    fun theLastLanguagesAreKeptForTheNextScreen() {
        remember("", "")
        val first = openScreen(null)
        assertEquals("en", first.originLanguage!!.language)   // nothing kept yet: the system language
        // what recognition and translation store, the next screen starts from
        remember("de", "fr")
        val next = openScreen(null)
        assertEquals("de", next.originLanguage!!.language)
        assertEquals("fr", next.targetLanguage!!.language)
        assertEquals(true, next.containsLanguage(LanguageModel("fr", "")))
    }

    @Test
    fun targetNeverEqualsTheOriginAndTheRecordingsOwnTargetWins() {
        // Both prefs name the same language, and the test expects the view model to choose some
        // target other than de.
        remember("de", "de")
        assertNotEquals("de", openScreen(null).targetLanguage!!.language)
        // The row's own translation language, ja, is expected to override the remembered de.
        val own = openScreen(AudioExtension(1L, "/t.txt", "de", "DE", "ja"))
        assertEquals("ja", own.targetLanguage!!.language)
        assertEquals(true, own.isTranslationSet)
    }

    @Test
    fun aPickedTargetIsConfirmedOnlyOnConfirm() {
        remember("en", "fr")
        val vm = openScreen(null)
        // false makes selectLanguage apply to the target instead of the origin.
        vm.isSelectingOrigin = false
        vm.selectLanguage(LanguageModel("es", "Spanish"))
        // Selecting alone leaves targetLanguage at fr; only confirmTranslation moves it to es.
        assertEquals("fr", vm.targetLanguage!!.language)
        vm.confirmTranslation()
        assertEquals("es", vm.targetLanguage!!.language)
    }

    @Test
    fun theLetterIndexIsRebuiltWhenTheSystemLanguageChanges() {
        // The helper is built off the test thread, so the first one is awaited before the locale
        // changes.
        val started = LanguageManager.helper ?: waitFor { LanguageManager.helper }
        RuntimeEnvironment.setQualifiers("fr")
        app.onConfigurationChanged(app.resources.configuration)
        // Passes once a helper that is a different instance from started appears; identity is
        // compared, not equality.
        waitFor { LanguageManager.helper?.takeIf { it !== started } }
    }

    /**
     * Polls value every 10 ms for up to ten seconds without idling the looper, so it only waits
     * for work done on other threads; it throws if value is still null at the deadline.
     */
    private fun <T> waitFor(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (value() == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return value() ?: throw AssertionError("timed out")
    }
}
