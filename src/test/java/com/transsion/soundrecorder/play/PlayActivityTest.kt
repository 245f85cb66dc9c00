/*
 * Robolectric tests of the playback screen and its play service. Both tests fake a one-minute
 * recording: an 8-byte file on disk that ShadowMediaPlayer is told lasts 60,000 ms, so nothing is
 * decoded. The first test starts the screen from the intent PlayActivity.start builds, then checks
 * marks, the play button and the pager. The second drives the service's audio-focus listener
 * directly and reads the volume off the player's shadow. Time moves only through idle(), which
 * runs the paused main looper forward.
 */
package com.transsion.soundrecorder.play

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import app.recording.RecorderItem
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.core.MarkerManager
import com.transsion.soundrecorder.service.play.AudioPlayServiceConnection
import com.transsion.soundrecorder.service.play.PlayServiceHost
import com.vellatro.soundrecorder.ProcessState
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayActivityTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Runs every main-looper task due within the next ms milliseconds of the fake clock. The
     * default of 0 runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // lifecycle 2.4's view-model factory keeps the first Application it saw (an earlier test's): drop
    // it before, so the screen's view model reads this test's files and preferences, and after.
    @Before
    @After
    fun resetProcessState() = ProcessState.reset()

    @Test
    fun opensOnTheRecordingWithItsMarksPlayingAndMarksOnce() {
        val file = File(app.filesDir, "memo.m4a").apply { writeBytes(ByteArray(8)) }
        // MediaInfo(60_000, 0) gives this data source a 60,000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        PlayServiceHost.install()
        val connection = AudioPlayServiceConnection.getInstance()
        MarkerManager.getInstance().run {
            addMarker(3_000)
            addMarker(12_500)
            // The marks at 3,000 and 12,500 are saved for this file before the screen exists. The
            // view model's list asserted below therefore reads back saved marks, not marks made on
            // screen.
            saveMarkers(app, file.path, true)
        }
        val item = RecorderItem().apply { id = 11; data = file.path; title = "memo"; duration = 60_000 }

        PlayActivity.start(app, item)
        // The activity is built from the very intent PlayActivity.start recorded, so its extras
        // reach the screen as in a real launch. setup() then runs create, start and resume.
        val activity = Robolectric.buildActivity(PlayActivity::class.java,
            shadowOf(app).nextStartedActivity).setup().get()
        // Lets work posted during startup run, such as beginning playback.
        idle(100)

        assertEquals("memo", activity.title)
        assertTrue(connection.isPlayingItem(11) && connection.isPlaying())
        val viewModel = ViewModelProvider(activity).get(PlayViewModel::class.java)
        assertEquals(listOf(3_000, 12_500), viewModel.selectionList.value)

        // Mark at the playing position; a second mark within a second of it is refused.
        idle(6_000)
        // After 6,000 ms of playback the first click marks about 6,000. The second click comes at
        // the same position, inside the one-second window.
        activity.findViewById<TextView>(R.id.previous_button)!!.performClick()
        activity.findViewById<TextView>(R.id.previous_button)!!.performClick()
        idle()
        // Exactly one mark lies between 5,000 and 7,000, and it sits within 100 ms of 6,000. So
        // the second click added nothing, and the first landed at the playing position.
        assertEquals(1, MarkerManager.getInstance().getMarkerList().count { it in 5_000..7_000 })
        assertTrue(MarkerManager.getInstance().getMarkerList().any { it in 6_000..6_100 })

        // The page shows the duration; its play button pauses and plays again, its label following.
        assertEquals("01:00", activity.findViewById<TextView>(R.id.date_text)!!.text.toString())
        // While playing, the label is the play_pause string. Each click flips both playback and
        // label, checked after idle() has run the posted updates.
        val play = activity.findViewById<TextView>(R.id.pager_play_button)!!
        assertEquals(app.getString(R.string.play_pause), play.text)
        play.performClick()
        idle()
        assertEquals(app.getString(R.string.play_play), play.text)
        play.performClick()
        idle()
        assertEquals(app.getString(R.string.play_pause), play.text)

        // The second page is the transcript; the dots follow the pager.
        val pager = activity.findViewById<ViewPager2>(R.id.pager)!!
        // Setting currentItem moves to the transcript page without a swipe. The indicator's
        // selectedPage must follow it.
        pager.currentItem = 1
        idle()
        assertEquals(1, activity.findViewById<InkPageIndicator>(R.id.page_indicator)!!.selectedPage)
        // isShown is true only if the list and all of its ancestors are visible.
        assertTrue(activity.findViewById<View>(R.id.track_list)!!.isShown)
    }

    @Test
    fun duckedPlaybackGetsItsVolumeBackWhenFocusReturns() {
        val file = File(app.filesDir, "memo.m4a").apply { writeBytes(ByteArray(8)) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of each MediaPlayer created, so after the service builds its player the
        // test can read that player's volume.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val service = PlayServiceHost.install()
        service.setRecorderItem(RecorderItem().apply { id = 11; data = file.path; title = "memo"; duration = 60_000 })
        idle()
        // Setting the item starts playback, which asks for audio focus. The listener from that
        // last request is called by hand to stand for the system's focus changes.
        val focus = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest.listener

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        // Ducking lowers the left volume to exactly 0.2, and the delta of 0 allows no rounding. A
        // regained focus must restore 1.0 and keep playback running.
        assertEquals(0.2f, player!!.leftVolume, 0f)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1f, player!!.leftVolume, 0f)
        assertTrue(service.isPlaying())

        // Paused on a loss, the player stays paused when focus returns.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(service.isPlaying())
    }
}
