/*
 * Robolectric tests that drive PlayerController through the play service from PlayServiceHost, one
 * recording row at a time, and check the per-item player state, the foreground notification,
 * progress, seeks and unbinding. setUp installs the service, builds the controller on a resumed
 * lifecycle owner and registers a callback that fills events and progress, which the assertions
 * read. Playback moves only as idle() advances the main looper's clock, so positions and progress
 * are checked in simulated milliseconds. Each test registers its recording's media info with the
 * shadow player before calling setCurrentItem.
 */
package player

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.recording.RecorderItem
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.play.PlayActivity
import com.transsion.soundrecorder.service.play.AudioPlayService
import com.transsion.soundrecorder.service.play.AudioPlayServiceConnection
import com.transsion.soundrecorder.service.play.PlayServiceHost
import ipc.ServiceCallback
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import player.PlayerController.PlayerState

@RunWith(RobolectricTestRunner::class)
class PlayerControllerTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var service: AudioPlayService
    private lateinit var controller: PlayerController
    /**
     * Connection callbacks as strings in arrival order; tests check the last entry, or the slice
     * after a saved size.
     */
    private val events = ArrayList<String>()
    /**
     * Last value given to onStateChanged; stays -1 until the first report.
     */
    private var progress = -1

    /**
     * An owner already in RESUMED, handed to the controller as its lifecycle owner.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    /**
     * Writes an 8-byte file named after the id and returns an item for it; with withMedia the
     * shadow player learns its length and a preparation delay of 0, without it no info is
     * registered for that path.
     */
    private fun recording(id: Long, durationMs: Int, withMedia: Boolean = true): RecorderItem {
        val file = File(app.filesDir, "rec$id.m4a").apply { writeBytes(ByteArray(8)) }
        if (withMedia) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path),
                ShadowMediaPlayer.MediaInfo(durationMs, 0))
        }
        return RecorderItem().apply { this.id = id; data = file.path; title = "rec$id"; duration = durationMs }
    }

    /**
     * Runs the main looper's due tasks and moves its clock forward by ms; with 0 only what is
     * already due runs.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun setUp() {
        // Kept so the tests can read the notification the service shows in the foreground.
        service = PlayServiceHost.install()
        controller = PlayerController(app, owner)
        controller.registerCallback(object : ServiceCallback {
            override val intent = Intent(app, PlayActivity::class.java)
            override fun onConnected() { events.add("connected") }
            override fun onDisconnected() { events.add("disconnected") }
            override fun onError() { events.add("error") }
            override fun onStateChanged(progress: Int) { this@PlayerControllerTest.progress = progress }
        })
    }

    @Test
    fun rowPlaysPausesSeeksAndStopsFromTheNotification() {
        // Setting this item the first time returns true; the later presses on the same item below
        // return false.
        val item = recording(7, 10_000)
        assertTrue(controller.setCurrentItem(item))
        idle()
        assertEquals(PlayerState.PLAYERSTATE_PLAYING, controller.getPlayerState(7))
        assertTrue(controller.getAudioPlayer()!!.isPlaying())
        val notification: Notification = shadowOf(service).lastForegroundNotification
        assertEquals("rec7", notification.extras.getString(Notification.EXTRA_TEXT))
        // After 1 500 ms of clock the reported progress must lie between 1 000 and 1 600, a range
        // rather than 1 500 exactly.
        idle(1_500)
        assertTrue("progress $progress", progress in 1_000..1_600)

        // The row's button again pauses; the position holds while paused.
        assertFalse(controller.setCurrentItem(item))
        idle()
        assertEquals(PlayerState.PLAYERSTATE_PAUSED, controller.getPlayerState(7))
        // Position at the pause, which must not change while 1 000 ms of clock pass.
        val pausedAt = AudioPlayServiceConnection.getInstance().getCurrentPosition()
        idle(1_000)
        assertEquals(pausedAt, AudioPlayServiceConnection.getInstance().getCurrentPosition())

        // Pressed again it resumes: the row shows Pause again and its progress moves on; then pause.
        assertFalse(controller.setCurrentItem(item))
        // Resumed: after 500 ms the last callback is a connect and progress has passed the paused
        // position.
        idle(500)
        assertEquals("connected", events.last())
        assertTrue("progress $progress", progress > pausedAt)
        // A fourth press pauses again, so the notification below starts with its Play label.
        controller.setCurrentItem(item)
        idle()

        // Seeking (the row's seek bar) moves the position; a seek past the end stops 100 ms short.
        AudioPlayServiceConnection.getInstance().seekTo(6_000)
        assertEquals(6_000, AudioPlayServiceConnection.getInstance().getCurrentPosition())
        // 20 000 is past the 10 000 ms length, so the position lands at 10 000 − 100 = 9 900.
        AudioPlayServiceConnection.getInstance().seekTo(20_000)
        assertEquals(9_900, AudioPlayServiceConnection.getInstance().getCurrentPosition())

        // The notification's pause button toggles the same way, its label following. (Its broadcast is
        // sent as such: Robolectric keeps the intent object the helper goes on to reuse for stop.)
        val label = { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2).actions[0].title }
        // The first action of notification 2 is play/pause; while paused it reads play_play.
        assertEquals(app.getString(R.string.play_play), label())
        // Each send of this package-limited broadcast toggles: the first resumes and the label
        // turns to play_pause, the second pauses.
        app.sendBroadcast(Intent("recordingfilelist.pause").setPackage(app.packageName))
        idle()
        assertEquals(PlayerState.PLAYERSTATE_PLAYING, controller.getPlayerState(7))
        assertEquals(app.getString(R.string.play_pause), label())
        app.sendBroadcast(Intent("recordingfilelist.pause").setPackage(app.packageName))
        idle()
        assertEquals(PlayerState.PLAYERSTATE_PAUSED, controller.getPlayerState(7))

        // Stop in the notification ends playback and collapses the row.
        val before = events.size
        // The foreground notification's second action is stop; its pending intent is fired
        // directly.
        shadowOf(service).lastForegroundNotification.actions[1].actionIntent.send()
        idle()
        assertEquals(PlayerState.PLAYERSTATE_NONE, controller.getPlayerState(7))
        assertFalse(AudioPlayServiceConnection.getInstance().isBound)
        // An error callback must be among those that arrived after the stop.
        assertTrue(events.subList(before, events.size).contains("error"))
    }

    @Test
    fun playbackToTheEndReleasesTheRow() {
        // A 2 000 ms recording; 2 500 ms of clock take it past its end, so the row's state falls
        // back to NONE and the connection is unbound.
        controller.setCurrentItem(recording(8, 2_000))
        idle()
        assertEquals(PlayerState.PLAYERSTATE_PLAYING, controller.getPlayerState(8))
        idle(2_500)
        assertEquals(PlayerState.PLAYERSTATE_NONE, controller.getPlayerState(8))
        assertFalse(AudioPlayServiceConnection.getInstance().isBound)
    }

    @Test
    fun unplayableFileUnbindsWithoutPlaying() {
        // No media info is registered, so the file cannot be played: after one idle the item is
        // not PLAYING and nothing stays bound.
        controller.setCurrentItem(recording(9, 2_000, withMedia = false))
        idle()
        assertEquals(PlayerState.PLAYERSTATE_NONE, controller.getPlayerState(9))
        assertFalse(AudioPlayServiceConnection.getInstance().isBound)
    }
}
