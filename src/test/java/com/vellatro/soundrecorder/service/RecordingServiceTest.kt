package com.vellatro.soundrecorder.service

import android.Manifest
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.provider.MediaStore
import android.telephony.TelephonyManager
import app.recording.RecorderItem
import app.recording.RecordingFileUtils
import app.ui.WidgetPrefs
import com.transsion.soundrecorder.RecordCallback
import com.transsion.soundrecorder.StoragePaths
import com.vellatro.soundrecorder.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import recorder.ActionPresenter
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val presenter = ActionPresenter.getInstance()
    private lateinit var media: MediaStoreStandIn
    private val host = RecordingServiceHost(app)

    @Before
    fun setUp() {
        media = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        ShadowStatFs.registerStats(StoragePaths.getEmulatedStorageRoot(), 1_000_000, 500_000, 500_000)
    }

    @After
    fun tearDown() {
        host.controller?.destroy()
    }

    /** Hands what the presenter started to the service, as the system does. */
    private fun deliver() = assertTrue("nothing started", host.deliver())

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(done: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    @Test
    fun recordThenSaveListsTheNewRow() {
        presenter.startRecord("audio/aac", -1L)
        deliver()
        assertTrue(presenter.isRecording())
        assertEquals(listOf(true), media.rows().map { it.second })
        val name = File(presenter.getCurrentPath()!!).nameWithoutExtension
        assertEquals(RecordingService.State.RECORDING_STATE.ordinal, widgetState())

        idle(2000)
        val before = presenter.fileUriLive.value
        presenter.stopRecording(true)
        deliver()
        waitFor { presenter.fileUriLive.value !== before }

        assertNotNull(presenter.fileUriLive.value!!.getContentIfNotHandled("test"))
        assertFalse(presenter.isRecording())
        val listed = RecordingFileUtils.queryRecordings(app, RecorderItem.AppItemType.APPITEM_SOUNDRECORD)
        assertEquals(listOf(name), listed.map { it.displayName })
        assertEquals(RecordingService.State.IDLE_STATE.ordinal, widgetState())
    }

    private fun widgetState() = WidgetPrefs.getPreference("widget_state_key", -1)

    @Test
    fun pauseHoldsTheTimeAndResumeGoesOn() {
        presenter.startRecord("audio/aac", -1L)
        deliver()
        idle(1500)
        presenter.stopRecording()
        deliver()
        assertEquals(false, presenter.isRecordingLive.value)
        val paused = presenter.getRecordDuration()
        idle(1000)
        assertEquals(paused, presenter.getRecordDuration())

        presenter.cancelRecording()
        deliver()
        assertEquals(true, presenter.isRecordingLive.value)
        idle(1000)
        assertTrue(presenter.getRecordDuration() >= paused + 1000)
    }

    @Test
    fun startIsRefusedWithItsMessage() {
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertRefused(R.string.phone_is_in_call)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)

        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        audio.setActiveRecordingConfigurations(listOf(audio.createActiveRecordingConfiguration(
            1, MediaRecorder.AudioSource.MIC, "other.app")), false)
        assertRefused(R.string.mic_is_used)
        audio.setActiveRecordingConfigurations(emptyList(), false)

        ShadowStatFs.registerStats(StoragePaths.getEmulatedStorageRoot(), 1_000_000, 10, 10)
        assertRefused(R.string.nospace_startrecord)
    }

    private fun assertRefused(message: Int) {
        presenter.startRecord("audio/aac", -1L)
        deliver()
        assertFalse(presenter.isRecording())
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        assertTrue(media.rows().isEmpty())
    }

    @Test
    fun stopUnderOneSecondKeepsRecordingAndDiscardRemovesTheRow() {
        presenter.startRecord("audio/aac", -1L)
        deliver()
        idle(500)
        presenter.stopRecording(true)
        deliver()
        assertTrue(presenter.isRecording())
        assertEquals(listOf(true), media.rows().map { it.second })

        presenter.stopRecording(false)
        deliver()
        assertFalse(presenter.isRecording())
        assertNull(presenter.fileUriLive.value!!.getContentIfNotHandled("test"))
        waitFor { media.rows().isEmpty() }
    }

    @Test
    fun boundClientHearsTheStateChange() {
        presenter.startRecord("audio/aac", -1L)
        deliver()
        val states = mutableListOf<Int>()
        val callback = object : RecordCallback.CallbackStub() {
            override fun onProgress(progress: Float, recordTime: Long) {}
            override fun onStateChanged(recordState: Int) { states.add(recordState) }
            override fun asBinder(): IBinder = this
        }
        val data = Parcel.obtain()
        data.writeInterfaceToken("com.transsion.soundrecorder.IRecord")
        data.writeStrongBinder(callback)
        host.controller!!.get().onBind(null).transact(1, data, Parcel.obtain(), 0)

        presenter.stopRecording(false)
        deliver()
        assertEquals(listOf(RecordingService.State.IDLE_STATE.ordinal), states)
    }
}
