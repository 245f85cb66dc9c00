/*
 * Walks through recording from the lock screen. With the device marked locked, TransparentActivity
 * must start KeyguardActivity, which the test builds from that same intent. The keyguard screen
 * must offer only the record tab. A recording is then started and saved through its buttons, with
 * each RecordingService start handed over by RecordingServiceHost. The list must finally show only
 * the newly saved file, not the Earlier.aac row inserted before locking.
 */
package com.vellatro.soundrecorder.ui

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.recording.RecorderItem
import com.transsion.soundrecorder.StoragePaths
import com.vellatro.soundrecorder.ProcessState
import com.vellatro.soundrecorder.R
import com.vellatro.soundrecorder.dialog.RecordPerGuideDialog
import com.vellatro.soundrecorder.service.MediaStoreStandIn
import com.vellatro.soundrecorder.service.RecordingServiceHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

/** Recording from the lock screen: the trampoline opens the keyguard screen, which lists only what it recorded. */
@RunWith(RobolectricTestRunner::class)
class KeyguardActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val host = RecordingServiceHost(app)
    /**
     * Typed as KeyguardActivity so get() needs no cast; tearDown destroys it.
     */
    private var screen: ActivityController<KeyguardActivity>? = null

    @After
    fun tearDown() {
        // Left open, the screen would go on observing the process-wide recorder in later tests.
        screen?.destroy()
        host.controller?.destroy()
        ProcessState.reset()
    }

    /**
     * Splits the time into ten looper steps, each followed by a 20 ms real sleep, so results
     * posted from other threads can arrive between steps; idle(1000) advances ten 100 ms steps.
     */
    private fun idle(ms: Long) {
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 10))
            Thread.sleep(20)
        }
    }

    private fun deliver() = assertTrue("nothing started", host.deliver())

    @Test
    fun lockScreenShowsOnlyTheRecordTabAndThisSessionsFiles() {
        // Installed inside the test so the Earlier.aac insert below has a provider.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // Marks the permission guide as already accepted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(RecordPerGuideDialog.KEY_ACCEPTED, true).commit()
        ShadowEnvironment.addExternalDir("emulated")
        ShadowStatFs.registerStats(StoragePaths.getEmulatedStorageRoot(), 1_000_000, 500_000, 500_000)
        // Locked, so the trampoline is expected to route to the keyguard screen.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(true)
        // A recording made before the device was locked.
        app.contentResolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), ContentValues().apply {
            // No is_pending is set, so this row is visible to queries, and the provider types it
            // audio/aac from the extension.
            put(MediaStore.Audio.Media.DISPLAY_NAME, "Earlier.aac")
            put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/SoundRecorder/")
        })

        val trampoline = Robolectric.buildActivity(TransparentActivity::class.java).setup().get()
        // Robolectric records the trampoline's next activity without starting it, so the test
        // builds it from that intent.
        val next = shadowOf(trampoline).nextStartedActivity
        assertEquals(KeyguardActivity::class.java.name, next.component!!.className)
        screen = Robolectric.buildActivity(KeyguardActivity::class.java, next).setup()
        val activity = screen!!.get()
        // One second for tabs and lists to load.
        idle(1000)
        assertEquals(listOf(RecorderItem.AppItemType.APPITEM_SOUNDRECORD), activity.tabItemTypes)

        activity.findViewById<View>(R.id.button_record)!!.performClick()
        deliver()
        idle(2000)
        // Taken while recording, from the presenter's current path, to compare with the list after
        // saving.
        val name = java.io.File(recorder.ActionPresenter.getInstance().getCurrentPath()!!).nameWithoutExtension
        // button_right saves; the save's service start is delivered and given two seconds.
        activity.findViewById<View>(R.id.button_right)!!.performClick()
        deliver()
        idle(2000)

        // Rows show names without their extension, and only this session's recording may appear.
        val list = (activity.currentFragment as Fragment).requireView().findViewById<RecyclerView>(android.R.id.list)!!
        val shown = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name)!!.text.toString() }
        assertEquals(listOf(name), shown)
    }
}
