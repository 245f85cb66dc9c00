/*
 * Runs the speech recognizer service end to end under Robolectric against a server listening on a
 * loopback port, feeding it generated AMR-WB files. recording() builds the audio, and recognize()
 * drives the manager and the service through one or more recognitions while one Listener per
 * recording captures results, errors and list-row state. The tests then check the returned
 * segments, the saved transcript file, its database row, the stored language and the final
 * notification. The stoppedBySelf and notice fields are written by recognize() just before it
 * destroys the service and are read by the tests afterwards.
 */
package com.transsion.soundrecorder.service.recognizer

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import app.recording.RecorderItem
import com.fenrivio.text2speech.longrecognize.impl.Speed2TextImpl
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.database.AudioExtension
import com.transsion.soundrecorder.database.AudioExtensionDao
import com.transsion.soundrecorder.language.LanguageModel
import com.transsion.soundrecorder.play.TranslationPrefs
import com.transsion.soundrecorder.utils.FilePaths
import com.transsion.speechrecognize.TranslateTextService
import com.transsion.speechrecognizeservice.AudioText
import com.google.gson.Gson
import com.vellatro.soundrecorder.RecorderApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import request.SpeechServerStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = RecorderApplication::class)
class SpeechRecognizerServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** An AMR-WB recording: [speech] seconds of speech frames, [pause] of no-data frames, [more] of speech. */
    private fun recording(name: String, speech: Int, pause: Int, more: Int) = File(app.filesDir, name).apply {
        // The file starts with the AMR-WB magic line, then frames at 50 per second.
        // recording(name, 3, 2, 7) writes 150 speech frames, 100 one-byte no-data frames and 350
        // speech frames, 12 s in all, which matches the 12000 ms duration that item() gives.
        outputStream().use { out ->
            out.write("#!AMR-WB\n".toByteArray())
            val frame = ByteArray(33).also { it[0] = (2 shl 3).toByte() }   // mode 2: 32 bytes of speech
            repeat(speech * 50) { out.write(frame) }
            repeat(pause * 50) { out.write((15 shl 3)) }                     // no data
            repeat(more * 50) { out.write(frame) }
        }
    }

    /**
     * Collects what the manager reports for one recording id; each callback it overrides also
     * re-reads the row state, as a redrawn list row would.
     */
    private class Listener(private val id: Long) : RecognizerListener {
        var results: List<AudioText>? = null
        var error: String? = null
        /** What its list row reads when the list redraws the row of the recording in work: -1 shows no progress circle. */
        var rowState = 0
        override fun onError(error: String) { this.error = error; redraw() }
        override fun onStopped() { redraw() }
        override fun onProgressChanged(progress: Int) { redraw() }
        override fun onResultsReceived(results: List<AudioText>) { this.results = results; redraw() }
        private fun redraw() {
            // Only the recording the manager lists first counts as the row in work; callbacks
            // while another id is first leave rowState as it was.
            if (SpeechRecognizerManager.instance.getFirstRecorderId() == id) rowState = SpeechRecognizerManager.instance.getStateFor(id)
        }
    }

    /** Starts each recognition as the player does, once the one before is [done], on one service run the way Android starts it. */
    private fun recognize(port: Int, vararg items: RecorderItem, done: (Listener) -> Boolean): List<Listener> {
        // The host, port, key and secret are set as system properties before any recognition
        // starts, so the recognizer reaches this port.
        System.setProperty(Speed2TextImpl.HOST_KEY, "127.0.0.1")
        System.setProperty(Speed2TextImpl.PORT_KEY, port.toString())
        System.setProperty(TranslateTextService.APP_KEY, "k1")
        System.setProperty(TranslateTextService.APP_SECRET, "s3cret")
        val manager = SpeechRecognizerManager.instance
        var service: ServiceController<SpeechRecognizerService>? = null
        val listeners = items.map { item ->
            val listener = Listener(item.id)
            manager.addListener(listener)
            assertTrue(manager.startRecognize(SpeechRecognizerInfo(item, item.data, LanguageModel("en", "English"))))
            val intent = shadowOf(app).nextStartedService
            // The service is created for the first item and reused for later ones, so a second
            // recording arrives as a new start command on the running service; each command is
            // sent with start id 1.
            service = (service ?: Robolectric.buildService(SpeechRecognizerService::class.java).create())
                .withIntent(intent).startCommand(0, 1)
            // Waits at most 20 s per item, idling the main looper every 20 ms so that posted
            // callbacks reach the listener. On timeout the listener is returned as it stands, and
            // the test's assertions report the failure.
            val end = System.currentTimeMillis() + 20000
            while (!done(listener) && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            listener
        }
        // The self-stop state and the notification text are read before destroy, while the service
        // and its notification still exist.
        stoppedBySelf = shadowOf(service!!.get()).isStoppedBySelf
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notice = shadowOf(nm).getNotification(3)?.extras?.getCharSequence("android.text")?.toString()
        service!!.destroy()
        listeners.forEach { manager.removeListener(it) }
        return listeners
    }

    private var stoppedBySelf = false
    private var notice: String? = null

    private fun item(id: Long, file: File) = RecorderItem().apply { this.id = id; data = file.path; duration = 12000 }

    @Test
    fun transcribesARecordingThroughTheSpeechServer() {
        val file = recording("talk.amr", 3, 2, 7)
        // Waits for a non-empty transcript file as well as the results, so the file checks below
        // find it written.
        val listener = SpeechServerStandIn().use { server ->
            recognize(server.port, item(41L, file)) { it.results != null && File(FilePaths.getTransPath(file.path, "en")).length() > 0 }
        }[0]
        // one segment per 5 s of audio that holds speech, timed where the speech lies
        val results = listener.results!!
        // With the 12 s file the segments start at 0, 5 and 10 s; the second covers 5 s to 10 s,
        // which is 250 frames at 50 per second.
        assertEquals(listOf(0L, 5000L, 10000L), results.map { it.timestamp })
        assertEquals("en: speech 0:00.0 to 0:03.0, 150 frames", results[0].text)
        assertEquals("en: speech 0:05.0 to 0:10.0, 250 frames", results[1].text)
        // kept: the transcript file, its row, the language, and the finished notification
        val transPath = FilePaths.getTransPath(file.path, "en")
        assertEquals(results.map { it.text }, Gson().fromJson(File(transPath).readText(), Array<AudioText>::class.java).map { it.text })
        var row: AudioExtension? = null
        val end = System.currentTimeMillis() + 5000
        // The row is written in the background, so the query is observed again every 20 ms for up
        // to 5 s until it yields a row.
        while (row == null && System.currentTimeMillis() < end) {
            AudioExtensionDao.queryExtension(41L).observeForever { row = it }
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(transPath, row!!.transPath)
        assertEquals("en", row!!.originLanguage)
        assertTrue(row!!.hasTransText())
        assertEquals("en", TranslationPrefs.getInstance().getLastSpeechLanguage())
        assertEquals(app.getString(R.string.speech_recognizer_done), notice)
    }

    @Test
    fun anUnreachableServerEndsInAnErrorAndKeepsNothing() {
        val file = recording("quiet.amr", 2, 0, 0)
        val port = SpeechServerStandIn().use { it.port }   // closed again: nothing listens there
        // Any error string ends the wait, even the empty one asserted below.
        val listener = recognize(port, item(42L, file)) { it.error != null }[0]
        assertEquals("", listener.error)
        assertNull(listener.results)
        assertFalse(File(FilePaths.getTransPath(file.path, "en")).exists())
        assertTrue(stoppedBySelf)
        // the service's end redraws the list row: no progress circle is left
        assertEquals(-1, listener.rowState)
    }

    @Test
    fun aSecondRecordingOnTheRunningServiceGetsOnlyItsOwnRows() {
        val first = recording("first.amr", 3, 2, 7)
        val second = recording("second.amr", 2, 0, 0)
        val listeners = SpeechServerStandIn().use { server ->
            recognize(server.port, item(43L, first), item(44L, second)) {
                // The second recording also waits until the manager has no recognizers left, so
                // both runs have finished before the results are compared.
                it.results != null && !SpeechRecognizerManager.instance.hasRecognizers()
            }
        }
        // Only the second file's 2 s of speech, 100 frames, may appear in its results and in its
        // saved file, with no segment from the first recording.
        val rows = listOf("en: speech 0:00.0 to 0:02.0, 100 frames")
        assertEquals(rows, listeners[1].results!!.map { it.text })
        val saved = File(FilePaths.getTransPath(second.path, "en")).readText()
        assertEquals(rows, Gson().fromJson(saved, Array<AudioText>::class.java).map { it.text })
    }
}
