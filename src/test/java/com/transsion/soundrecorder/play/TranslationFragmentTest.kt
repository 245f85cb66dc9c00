package com.transsion.soundrecorder.play

import android.os.Looper
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.recording.RecorderItem
import com.fenrivio.translate.HiTranslator
import com.fenrivio.translate.TranslateServerStandIn
import com.google.gson.Gson
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.database.AudioExtension
import com.transsion.soundrecorder.database.AudioExtensionDao
import com.transsion.soundrecorder.utils.FilePaths
import com.transsion.speechrecognize.TranslateTextService
import com.transsion.speechrecognizeservice.AudioText
import com.vellatro.soundrecorder.RecorderApplication
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = RecorderApplication::class)
class TranslationFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = TranslateServerStandIn("s3cret")

    init {
        System.setProperty(HiTranslator.URL_KEY, server.url)
        System.setProperty(TranslateTextService.APP_KEY, "k1")
        System.setProperty(TranslateTextService.APP_SECRET, "s3cret")
    }

    @After
    fun stop() = server.close()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The player screen's second page for [item], sharing the screen's view models as in the pager. */
    private fun openTranscriptPage(item: RecorderItem): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        ViewModelProvider(activity)[PlayViewModel::class.java].setRecorderItem(item, false)
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, TranslationFragment()).commitNow()
        return activity
    }

    private fun rows(activity: FragmentActivity) =
        activity.findViewById<RecyclerView>(R.id.track_list)!!.adapter as AudioTextAdapter

    @Test
    fun aTranscriptIsTranslatedIntoTheLanguagePickedAndKept() {
        // what recognition left: the transcript file and the recording's row, spoken in English
        val audio = File(app.filesDir, "talk.amr").apply { writeBytes(ByteArray(8)) }
        val transPath = FilePaths.getTransPath(audio.path, "en")
        File(transPath).apply { parentFile!!.mkdirs() }.writeText(Gson().toJson(listOf(
            AudioText("hello world", "00:00", 0), AudioText("good night", "00:04", 4000))))
        runBlocking { AudioExtensionDao.insert(AudioExtension(51L, transPath, "en", "English", "")) }
        TranslationPrefs.getInstance().run { setLastSpeechLanguage(""); setLastTranslationLanguage("") }
        val item = RecorderItem().apply { id = 51; data = audio.path; title = "talk"; duration = 9000 }

        val page = openTranscriptPage(item)
        waitFor { rows(page).itemCount == 2 }
        assertEquals(2, rows(page).itemCount)
        assertEquals(app.getString(R.string.origin_language), page.findViewById<TextView>(R.id.count_text)!!.text)

        // the header opens the language picker; search finds French, the pick is kept on closing
        page.findViewById<android.view.View>(R.id.header_layout)!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val languages = dialog.findViewById<RecyclerView>(R.id.rv_languages)!!
        waitFor { (languages.adapter?.itemCount ?: 0) > 0 }
        dialog.findViewById<AutoCompleteTextView>(R.id.txv_search)!!.setText("fren")
        val found = dialog.findViewById<RecyclerView>(R.id.rv_search)!!
        found.measure(0, 0); found.layout(0, 0, 1000, 1000)
        assertEquals(2, found.adapter!!.itemCount)   // the title row and French
        found.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        dialog.dismiss()

        waitFor { (rows(page).items[1] as AudioText).transText.isNotEmpty() && File(transPath).readText().contains("fr:good") }
        assertEquals(listOf("fr:hello fr:world", "fr:good fr:night"), rows(page).items.map { (it as AudioText).transText })
        assertEquals(3, rows(page).getSelectMode())   // original and translation shown together
        assertEquals(app.getString(R.string.origin_to_target), page.findViewById<TextView>(R.id.count_text)!!.text)
        assertEquals("fr", TranslationPrefs.getInstance().getLastTranslationLanguage())

        // the next opening of the recording shows its translation again
        val again = openTranscriptPage(item)
        waitFor { rows(again).itemCount == 2 && rows(again).getSelectMode() == 3 }
        assertEquals("fr:good fr:night", (rows(again).items[1] as AudioText).transText)
        assertEquals("EnglishFrench", again.findViewById<TextView>(R.id.empty_text)!!.text.toString().replace(" ", ""))
    }
}
