/*
 * Tests the cover-screen widget: CoverScreenHost renders OuterRecordProvider's views through a
 * shadow AppWidgetManager, and clicks on the rendered button drive recording. Each updateAppWidget
 * replaces the static shown view, so tests always click the latest rendering. setUp prepares
 * external storage, the media provider and free space, then runs onUpdate for widget id 1. Each
 * tap waits 600 ms of looper time, clicks, and hands any RecordingService start to
 * RecordingServiceHost.
 */
package com.vellatro.soundrecorder.outerscreen

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.RemoteViews
import com.transsion.secondaryhome.CoverScreenHost
import com.transsion.soundrecorder.StoragePaths
import com.transsion.soundrecorder.secondarywidget.view.OuterRecordView
import com.vellatro.soundrecorder.ProcessState
import com.vellatro.soundrecorder.R
import com.vellatro.soundrecorder.service.MediaStoreStandIn
import com.vellatro.soundrecorder.service.RecordingServiceHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import recorder.ActionPresenter
import java.time.Duration

/** The cover-screen recorder: the launcher shows what the provider sends, and a tap there starts and stops recording. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OuterRecordProviderTest.CoverScreenWidgets::class])
class OuterRecordProviderTest {
    /** The widget service hands the provider's views to the cover-screen launcher. */
    @Implements(AppWidgetManager::class)
    class CoverScreenWidgets : ShadowAppWidgetManager() {
        @Implementation
        override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
            val app = RuntimeEnvironment.getApplication()
            shown = CoverScreenHost.render(app, ComponentName(app, OuterRecordProvider::class.java), views)
        }
    }

    companion object {
        /**
         * Static because Robolectric creates the shadow instance; tests read it through the
         * companion.
         */
        var shown: View? = null
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val host = RecordingServiceHost(app)

    @Before
    fun setUp() {
        ShadowEnvironment.addExternalDir("emulated")
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        ShadowStatFs.registerStats(StoragePaths.getEmulatedStorageRoot(), 1_000_000, 500_000, 500_000)
        // Widget id 1 is the only id the provider is told about.
        OuterRecordProvider().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(1))
    }

    @After
    fun tearDown() {
        host.controller?.destroy()
        ProcessState.reset()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun tap() {
        // The 600 ms wait comes before the click, so the second tap in the test follows the first
        // by 600 ms, under one second.
        idle(600)
        shown!!.findViewById<View>(R.id.button)!!.performClick()
        idle(0)
        // A tap that starts or stops recording sends a service start; it is delivered, and the
        // looper runs again so the service's updates reach the view.
        if (host.deliver()) idle(0)
    }

    @Test
    fun tapStartsAndAfterASecondStops() {
        // Without the permissions the cover view is told so instead of recording.
        tap()
        // With no permissions nothing records, and the stub is told permission_key is false; the
        // default of true makes a missing key fail the assert.
        assertFalse(ActionPresenter.getInstance().isRecording())
        assertEquals(false, shown!!.findViewById<CoverScreenHost.StubHolder>(R.id.full_view_stub)!!
            .notified.single().getBoolean("permission_key", true))

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // Once permissions are granted, the stub holder must hold an inflated OuterRecordView with
        // its title.
        val stub = shown!!.findViewById<CoverScreenHost.StubHolder>(R.id.full_view_stub)!!
        assertTrue(stub.stub is OuterRecordView)
        assertNotNull(stub.findViewById(R.id.outer_record_title))

        tap()
        assertTrue(ActionPresenter.getInstance().isRecording())
        // Under a second a tap keeps recording.
        tap()
        assertTrue(ActionPresenter.getInstance().isRecording())
        // These 1000 ms plus the 600 ms inside tap place the last tap 1.6 s after the previous
        // one, so it stops the recording.
        idle(1000)
        tap()
        assertFalse(ActionPresenter.getInstance().isRecording())
    }

}
