package com.vellatro.soundrecorder.widget

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ui.WidgetPrefs
import app.util.RecorderUtils
import com.transsion.soundrecorder.StoragePaths
import com.vellatro.soundrecorder.ProcessState
import com.vellatro.soundrecorder.R
import com.vellatro.soundrecorder.RecorderApplication
import com.vellatro.soundrecorder.service.MediaStoreStandIn
import com.vellatro.soundrecorder.service.RecordingServiceHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import recorder.ActionPresenter
import java.time.Duration

/** The home-screen widget: a tap starts a recording, the next one stops it, and the widget shows each state. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecorderWidgetProviderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var widgets: ShadowAppWidgetManager
    private var widgetId = 0
    private val host = RecordingServiceHost(app)

    @Before
    fun setUp() {
        // Registers MediaStoreStandIn under the MediaStore authority, so the recorder's
        // media-store calls in this test reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // The shared storage volume, whose all-files access the recorder needs.
        ShadowEnvironment.addExternalDir("emulated")
        // Gives the storage root 500,000 available blocks; at Robolectric's 4096-byte block that
        // is about 2 GB free.
        ShadowStatFs.registerStats(StoragePaths.getEmulatedStorageRoot(), 1_000_000, 500_000, 500_000)
        val manager = AppWidgetManager.getInstance(app)
        widgets = shadowOf(manager)
        // Places one widget and keeps its id; every view lookup below goes through this id.
        widgetId = widgets.createWidget(RecorderWidgetProvider::class.java, R.layout.widget_recorder)
        // The host tells the provider that its first widget is placed.
        RecorderWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        // The launcher tells the provider the widget's size, then asks for a redraw.
        manager.updateAppWidgetOptions(widgetId, Bundle().apply {
            // Must match the 260 × 90 that timeText passes to createWidgetInfo, or the compared
            // time pictures differ in size or font.
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 260)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 90)
        })
        RecorderApplication.refreshWidget()
        // Runs what the refresh posted to the main looper, so the widget's views exist before any
        // test reads them.
        idle(0)
    }

    @After
    fun tearDown() {
        // ActionPresenter's instance and ProcessState keep their values from test to test, so each
        // test ends by disabling the widget and clearing them.
        RecorderWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        host.controller?.destroy()
        ProcessState.reset()
    }

    /**
     * Advances the main looper's clock by ms and runs every task due in that time; this is how
     * recording time passes here.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun view(id: Int): View = widgets.getViewFor(widgetId).findViewById<View>(id)!!

    /**
     * The chronograph is an ImageView holding a bitmap of the time, not text, so it is compared by
     * pixels.
     */
    private fun drawnTime(): Bitmap = ((view(R.id.ll_chronograph) as ImageView).drawable as BitmapDrawable).bitmap

    /** The recording time as the widget draws it for this size and the default theme. */
    private fun timeText(seconds: Long): Bitmap {
        // Uses the same 260 × 90 as setUp gives the widget; the theme index of "" is the default
        // theme.
        val info = WidgetThemeHelper.createWidgetInfo(260, 90, app.resources.displayMetrics.density)!!
        val color = app.getColor(WidgetThemeHelper.getColorResId(RecorderWidgetProvider.recordingState, WidgetThemeHelper.getThemeIndex("")))
        return WidgetThemeHelper.createTextBitmap(app, RecorderUtils.formatDurationLong(app, seconds),
            WidgetThemeHelper.getDimensionForState(info.isWidthCell5, app, info.isSpecialType()), color)
    }

    /**
     * Up to 250 rounds of 100 ms looper time plus 20 ms real sleep: 25 s of widget time and at
     * least 5 s of wall time, so work on other threads can also finish.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(250) {
            idle(100)
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** A tap on the widget; the service the presenter starts is handed over as the system does. */
    private fun tap() {
        // Lets 600 ms of looper time pass, so no tap follows the previous one more closely than
        // that.
        idle(600)
        view(R.id.ll_widget).performClick()
        idle(0)
        // deliver() is true only when a service start was handed over; the extra idle runs what
        // that service posted.
        if (host.deliver()) idle(0)
    }

    @Test
    fun tapStartsThenStopsAndTheWidgetFollows() {
        // Without the permissions a tap opens the main screen, which asks for them.
        tap()
        assertFalse(ActionPresenter.getInstance().isRecording())
        assertEquals("com.vellatro.soundrecorder.RecorderActivity",
            shadowOf(app).nextStartedActivity.component!!.className)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        assertEquals(app.getString(R.string.app_name), (view(R.id.title) as TextView).text.toString())

        tap()
        assertTrue(ActionPresenter.getInstance().isRecording())
        // Recording: the time is drawn as a picture in place of the title.
        assertEquals(View.VISIBLE, view(R.id.ll_chronograph).visibility)
        assertEquals(View.GONE, view(R.id.title).visibility)
        // The drawn time follows the recording.
        idle(2500)
        // 2.5 s of looper time draws as 2 seconds, so the widget shows whole seconds elapsed;
        // sameAs compares pixels, which the native graphics mode makes real.
        assertTrue(drawnTime().sameAs(timeText(2)))

        tap()
        assertFalse(ActionPresenter.getInstance().isRecording())
        // Once saved, the widget is idle again: the title is back and the time is gone.
        waitFor { (view(R.id.title) as TextView).text.toString() == app.getString(R.string.app_name) }
        assertEquals(View.GONE, view(R.id.ll_chronograph).visibility)
    }

    /** The launcher's theme provider: the theme in use is "nature". */
    class ThemeProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query, whatever the uri or selection, gives one row holding "nature"; the other
         * calls change nothing.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf("theme_used_string_id")).apply { addRow(arrayOf("nature")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun aWallpaperChangeAppliesTheLauncherTheme() {
        Robolectric.setupContentProvider(ThemeProvider::class.java, "com.transsion.xui_theme.itel.ThemesUsingProvider")
        app.sendBroadcast(Intent(Intent.ACTION_WALLPAPER_CHANGED))
        // The widget reads the theme from this authority on the wallpaper broadcast and stores it
        // under "widget_theme_key"; waitFor allows for that happening after the broadcast returns.
        waitFor { WidgetPrefs.getPreference("widget_theme_key", "") == "nature" }
    }
}
