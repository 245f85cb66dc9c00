/*
 * Runs the player screen's transcript page against a local translation server whose address, key
 * and secret are passed through system properties; playback goes through PlayServiceHost and
 * Robolectric's media player. transcribed writes a two-line English transcript file and its
 * AudioExtension row, and openTranscriptPage starts PlayActivity on the recording and turns the
 * pager to page 1. pick opens the language dialog from the header, searches and taps the single
 * match. The tests check that a picked language translates every line, is saved and returns on
 * reopening, that an unreachable server leaves only the transcript, and that without a transcript
 * the pick starts recognition under an hourly quota.
 */
package com.transsion.soundrecorder.play

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.recording.RecorderItem
import com.fenrivio.translate.HiTranslator
import com.fenrivio.translate.TranslateServerStandIn
import com.google.gson.Gson
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.database.AudioExtension
import com.transsion.soundrecorder.database.AudioExtensionDao
import com.transsion.soundrecorder.language.LanguageAdapter
import com.transsion.soundrecorder.language.LanguageModel
import com.transsion.soundrecorder.service.play.AudioPlayServiceConnection
import com.transsion.soundrecorder.service.play.PlayServiceHost
import com.transsion.soundrecorder.service.recognizer.SpeechRecognizerService
import com.transsion.soundrecorder.utils.FilePaths
import com.transsion.speechrecognize.TranslateTextService
import com.transsion.speechrecognizeservice.AudioText
import com.vellatro.soundrecorder.ProcessState
import com.vellatro.soundrecorder.RecorderApplication
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast
import parser.IntentParser
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = RecorderApplication::class)
class TranslationFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = TranslateServerStandIn("s3cret")

    /**
     * Set in init, before any test method runs, so the translation classes read the server's
     * address and the key and secret it accepts.
     */
    init {
        System.setProperty(HiTranslator.URL_KEY, server.url)
        System.setProperty(TranslateTextService.APP_KEY, "k1")
        System.setProperty(TranslateTextService.APP_SECRET, "s3cret")
    }

    @After
    fun stop() {
        server.close()
        // Unbinding ends the playback left running by the player screens the test opened.
        AudioPlayServiceConnection.getInstance().unbindPlayService()   // the player screens' playback
    }

    /**
     * Polls done every 20 ms and idles the main looper on each round, for up to ten seconds. It
     * returns without failing on timeout, so the caller's next assertion is what fails.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    // lifecycle 2.4's view-model factory keeps the first Application it saw: dropped around each test
    @Before
    @After
    fun resetProcessState() = ProcessState.reset()

    /** The player screen opened on [item] (playing it), turned to its second page, the transcript. */
    private fun openTranscriptPage(item: RecorderItem): FragmentActivity {
        // Registers the audio path with a 9,000 ms duration so that Robolectric's media player
        // accepts this data source when the screen plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.data), ShadowMediaPlayer.MediaInfo(9_000, 0))
        PlayServiceHost.install()
        // start only leaves an intent on the shadow application; the next line builds the activity
        // from that intent.
        PlayActivity.start(app, item)
        val activity = Robolectric.buildActivity(PlayActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Page 1 is the transcript page; idling afterwards lets its fragment attach and begin
        // loading.
        activity.findViewById<ViewPager2>(R.id.pager)!!.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Takes started services in order and returns the first recognition start, or null when none
     * is pending; every service taken is consumed.
     */
    private fun startedRecognition() = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component?.className == SpeechRecognizerService::class.java.name }

    private fun rows(activity: FragmentActivity) =
        activity.findViewById<RecyclerView>(R.id.track_list)!!.adapter as AudioTextAdapter

    /** What recognition leaves for a recording spoken in English: its transcript file and its row. */
    private fun transcribed(id: Long): RecorderItem {
        // Eight bytes are enough, since the player's duration comes from the media info registered
        // in openTranscriptPage.
        val audio = File(app.filesDir, "talk$id.amr").apply { writeBytes(ByteArray(8)) }
        // The transcript path is derived from the audio path and the language, and the test later
        // reads the same path to find the saved translation.
        val transPath = FilePaths.getTransPath(audio.path, "en")
        // Two lines, the second starting at 4000 ms; the page is expected to show both as rows.
        File(transPath).apply { parentFile!!.mkdirs() }.writeText(Gson().toJson(listOf(
            AudioText("hello world", "00:00", 0), AudioText("good night", "00:04", 4000))))
        runBlocking { AudioExtensionDao.insert(AudioExtension(id, transPath, "en", "English", "")) }
        // Empties the remembered speech and translation languages, so the page starts from the
        // recording's own row alone.
        TranslationPrefs.getInstance().run { setLastSpeechLanguage(""); setLastTranslationLanguage("") }
        return RecorderItem().apply { this.id = id; data = audio.path; title = "talk"; duration = 9000 }
    }

    /** Taps the page's language header, finds [query] with the picker's search, picks it and closes the picker. */
    private fun pick(page: FragmentActivity, query: String): LanguageAdapter {
        page.findViewById<View>(R.id.header_layout)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val languages = dialog.findViewById<RecyclerView>(R.id.rv_languages)!!
        // The language list fills asynchronously, so the search waits until it has items.
        waitFor { (languages.adapter?.itemCount ?: 0) > 0 }
        dialog.findViewById<AutoCompleteTextView>(R.id.txv_search)!!.setText(query)
        val found = dialog.findViewById<RecyclerView>(R.id.rv_search)!!
        // Measuring and laying out the search list creates its view holders, without which
        // findViewHolderForAdapterPosition returns null.
        found.measure(0, 0); found.layout(0, 0, 1000, 1000)
        assertEquals(2, found.adapter!!.itemCount)   // the title row and the match
        // Position 0 is the title row, so position 1 is the single match.
        found.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // Returned so callers can check which languages the picker offered.
        return languages.adapter as LanguageAdapter
    }

    @Test
    fun aTranscriptIsTranslatedIntoTheLanguagePickedAndKept() {
        val item = transcribed(51L)
        val page = openTranscriptPage(item)
        waitFor { rows(page).itemCount == 2 }
        assertEquals(2, rows(page).itemCount)
        // Before any translation, the counter text shows only the origin label.
        assertEquals(app.getString(R.string.origin_language), page.findViewById<TextView>(R.id.count_text)!!.text)

        val offered = pick(page, "fren")
        assertFalse(offered.items.contains(LanguageModel("en", "")))   // not the spoken language
        val transPath = FilePaths.getTransPath(item.data, "en")
        // Waits both for the row text and for the transcript file to hold the translation, so that
        // reopening below reads a saved result. The server prefixes each word with fr:, giving
        // fr:hello fr:world.
        waitFor { (rows(page).items[1] as AudioText).transText.isNotEmpty() && File(transPath).readText().contains("fr:good") }
        assertEquals(listOf("fr:hello fr:world", "fr:good fr:night"), rows(page).items.map { (it as AudioText).transText })
        assertEquals(3, rows(page).getSelectMode())   // original and translation shown together
        assertEquals(app.getString(R.string.origin_to_target), page.findViewById<TextView>(R.id.count_text)!!.text)
        assertEquals("fr", TranslationPrefs.getInstance().getLastTranslationLanguage())

        // the next opening of the recording shows its translation again
        val again = openTranscriptPage(item)
        // Waits for mode 3 as well as for two rows, since the rows can appear before the
        // translation is applied to them.
        waitFor { rows(again).itemCount == 2 && rows(again).getSelectMode() == 3 }
        assertEquals("fr:good fr:night", (rows(again).items[1] as AudioText).transText)
        // Spaces are removed before comparing, so the check holds whatever separates the two
        // language names.
        assertEquals("EnglishFrench", again.findViewById<TextView>(R.id.empty_text)!!.text.toString().replace(" ", ""))
    }

    @Test
    fun aFailedTranslationKeepsTheTranscriptAndNoLanguage() {
        System.setProperty(HiTranslator.URL_KEY, "http://127.0.0.1:1/v2/translate")   // nothing listens there
        val page = openTranscriptPage(transcribed(52L))
        waitFor { rows(page).itemCount == 2 }
        pick(page, "germ")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.translation_failed), ShadowToast.getTextOfLatestToast())
        // The mode stays 1, not the 3 that a successful translation gives.
        assertEquals(1, rows(page).getSelectMode())
        assertEquals(app.getString(R.string.origin_language), page.findViewById<TextView>(R.id.count_text)!!.text)
        // The failed target is not remembered as the last translation language.
        assertEquals("", TranslationPrefs.getInstance().getLastTranslationLanguage())
    }

    @Test
    fun withNoTranscriptTheHeaderPicksTheSpokenLanguageAndTranscribes() {
        TranslationPrefs.getInstance().clear()
        val audio = File(app.filesDir, "new.amr").apply { writeBytes(ByteArray(8)) }
        // No AudioExtension row exists for id 53, so the header picks the spoken language rather
        // than a translation target.
        val page = openTranscriptPage(RecorderItem().apply { id = 53; data = audio.path; title = "new"; duration = 9000 })
        pick(page, "span")
        // The recognition intent is parsed back into its job to check the path and language it
        // carries.
        val job = IntentParser.parse(startedRecognition()!!)!!
        assertEquals(audio.path, job.path)
        assertEquals("es", job.language!!.language)
        assertEquals("Spanish", page.findViewById<TextView>(R.id.empty_text)!!.text)

        // twenty starts within the hour: the next is refused
        repeat(19) { TranslationPrefs.getInstance().tryConsumeHourlyQuota() }
        pick(page, "span")
        // Null means no recognition service was started for the second pick.
        assertNull(startedRecognition())
        assertEquals(app.getString(R.string.trans_audio_limit), ShadowToast.getTextOfLatestToast())
    }
}
