/*
 * Drives the cover-screen recording activity from record to save. setUp installs a media provider
 * under the MediaStore authority, registers an emulated external directory with free blocks, and
 * grants the recording and storage permissions. The test clicks record and hands the started
 * service to RecordingServiceHost, then checks the controls. It then clicks stop and advances the
 * main looper until the stop button is disabled. tearDown destroys the service controller and the
 * activity and resets ProcessState, so process-wide state does not carry over to the next test.
 */
package com.transsion.soundrecorder.outrecord

import android.Manifest
import android.app.Application
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.StoragePaths
import com.vellatro.soundrecorder.ProcessState
import com.vellatro.soundrecorder.service.MediaStoreStandIn
import com.vellatro.soundrecorder.service.RecordingServiceHost
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import recorder.ActionPresenter
import java.time.Duration

/** The cover-screen recorder: its record button starts a recording, its stop button ends and saves it. */
@RunWith(RobolectricTestRunner::class)
class FlipRecordActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Holds what the activity starts until deliver() passes it to the recording service.
     */
    private val host = RecordingServiceHost(app)
    private lateinit var media: MediaStoreStandIn
    /**
     * Built with the test object but only created and resumed by setup() inside the test.
     */
    private val screen = Robolectric.buildActivity(FlipRecordActivity::class.java)

    @Before
    fun setUp() {
        media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        ShadowEnvironment.addExternalDir("emulated")
        // Registers 1,000,000 blocks at the storage root with 500,000 free and 500,000 available,
        // so that storage reports half its space free.
        ShadowStatFs.registerStats(StoragePaths.getEmulatedStorageRoot(), 1_000_000, 500_000, 500_000)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        // The ?. skips destroy when the host holds no controller, as when no start was ever
        // delivered.
        host.controller?.destroy()
        screen.destroy()
        ProcessState.reset()
    }

    /**
     * idleFor moves the looper clock forward by ms, so delayed main-looper work such as timers
     * runs as if that time had passed.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Hands what the screen started to the recording service, as the system does. */
    private fun deliver() {
        // Fails the test when no service start is pending, then runs what the delivery posted to
        // the main looper.
        assertTrue("nothing started", host.deliver())
        idle(0)
    }

    @Test
    fun recordButtonStartsAndStopButtonSaves() {
        val activity = screen.setup().get()
        val stop = activity.findViewById<View>(R.id.btn_stop)!!
        val addTag = activity.findViewById<View>(R.id.btn_add_tag)!!

        activity.findViewById<View>(R.id.btn_record)!!.performClick()
        deliver()
        assertTrue(ActionPresenter.getInstance().isRecording())
        // The recording controls come up: stop and add-tag can be used.
        assertTrue(stop.isEnabled)
        assertTrue(addTag.isEnabled)

        // Lets two seconds of looper time pass, so the recording has length before it is stopped.
        idle(2000)
        stop.performClick()
        deliver()
        // Each round advances the looper 100 ms and sleeps 20 ms of real time. Up to 250 rounds
        // gives about 25 s of looper time for stop to become disabled.
        for (i in 0 until 250) {
            idle(100)
            if (!stop.isEnabled) break
            Thread.sleep(20)
        }
        // Saved: the recording is closed and kept, and the screen is back to its idle controls.
        assertFalse(ActionPresenter.getInstance().isRecording())
        // Exactly one row is expected in the media provider after the save, with false as its
        // second field.
        assertEquals(listOf(false), media.rows().map { it.second })
        assertFalse(stop.isEnabled)
        assertFalse(addTag.isEnabled)
    }
}
