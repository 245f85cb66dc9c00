/*
 * Checks that an activity intent with the app's stop-play action, sent to a main screen that is
 * already running, stops playback started through the shared AudioPlayServiceConnection. The test
 * launches the main screen, installs the play service host and plays a 10-second fake file. It
 * then passes the intent as a new intent between pause and resume. tearDown pauses, stops and
 * destroys the screen and resets process-wide state.
 */
package com.vellatro.soundrecorder

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import app.recording.RecorderItem
import com.transsion.soundrecorder.service.play.AudioPlayServiceConnection
import com.transsion.soundrecorder.service.play.PlayServiceHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class StopPlayIntentTest {
    /**
     * Held so tearDown can close the screen even when an assert fails.
     */
    private var main: ActivityController<out Activity>? = null

    @After
    fun tearDown() {
        // Left open, the screen would go on loading its lists in later tests; lifecycle 2.4 keeps
        // this test's application in its view-model factory.
        main?.pause()?.stop()?.destroy()
        ProcessState.reset()
    }

    @Test
    fun stopPlayActionStopsPlaybackOnTheMainScreen() {
        val app: Application = RuntimeEnvironment.getApplication()
        MainScreen.grantAll(app)
        val screen = MainScreen.launch(app).also { main = it }
        // A recording playing (the shared connection binds through the context it was first made with).
        val connection = AudioPlayServiceConnection.getInstance()
        PlayServiceHost.install()
        // Eight bytes are enough, because ShadowMediaPlayer plays from the media info registered
        // for this path: 10,000 ms long with no preparation delay.
        val file = File(app.filesDir, "song.m4a").apply { writeBytes(ByteArray(8)) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(10_000, 0))
        // The item's path and duration match the registered file; the idle below lets binding and
        // playback start.
        connection.bindAndPlay(RecorderItem().apply { id = 5; data = file.path; title = "song"; duration = 10_000 })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(connection.isPlaying())

        // The action reaches the running (single-task) main screen: paused, new intent, resumed.
        val intent = Intent("com.android.soundrecorder.stopplay").setPackage(app.packageName)
        // single() fails unless exactly one activity handles the action.
        val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        assertEquals(RecorderActivity::class.java.name, info.name)
        // The running activity receives the intent as a new intent between pause and resume, not
        // as a fresh instance.
        screen.pause().newIntent(intent.setClassName(app, info.name)).resume()
        MainScreen.settle()

        // Stopping must also leave the connection unbound.
        assertFalse(connection.isBound || connection.isPlaying())
        // Takes the most recent focus request the shadow AudioManager recorded, whoever made it.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.durationHint)
    }
}
