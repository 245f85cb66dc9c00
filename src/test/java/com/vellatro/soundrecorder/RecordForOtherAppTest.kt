/*
 * Drives the recorder the way another app would, through GET_CONTENT and RECORD_SOUND intents
 * resolved against this app's own manifest, and checks the result the activity finishes with. Each
 * test starts the resolved activity for a result and clicks its buttons. RecordingServiceHost
 * passes each service start the presenter makes to one RecordingService instance, because
 * Robolectric does not run started services by itself. Before each test, an in-memory media
 * provider, granted permissions and free storage space are set up. tearDown destroys the screen
 * and the service and resets process-wide state, so the next test starts clean.
 */
package com.vellatro.soundrecorder

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.MediaRecorder
import android.os.Looper
import android.provider.MediaStore
import com.transsion.soundrecorder.StoragePaths
import com.vellatro.soundrecorder.service.MediaStoreStandIn
import com.vellatro.soundrecorder.service.RecordingServiceHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowStatFs
import recorder.ActionPresenter
import java.time.Duration

/** Another app asks the recorder for a recording (GET_CONTENT / RECORD_SOUND) and gets its uri back. */
@RunWith(RobolectricTestRunner::class)
class RecordForOtherAppTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * One host per test, so its service controller and start count begin empty.
     */
    private val host = RecordingServiceHost(app)
    /**
     * Kept so tearDown can destroy whichever activity start() built; it stays null if a test never
     * starts one.
     */
    private var screen: ActivityController<out Activity>? = null

    @Before
    fun setUp() {
        // Queries and inserts on the media authority go to an in-memory provider that hides
        // pending rows, so only a finished save can be queried.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        MainScreen.grantAll(app)
        // Registers free space at the emulated storage root, so the recorder's space check finds
        // room to record.
        ShadowStatFs.registerStats(StoragePaths.getEmulatedStorageRoot(), 1_000_000, 500_000, 500_000)
    }

    @After
    fun tearDown() {
        // A screen left open would take the next test's saved uri (the recorder is process-wide).
        screen?.destroy()
        // Null when no test delivered a start, as in refusedTypeIsCancelled.
        host.controller?.destroy()
        ProcessState.reset()
    }

    /** The activity the caller's intent resolves to, started as Android starts it for a result. */
    private fun start(intent: Intent): RecorderActivity {
        // setPackage limits resolution to this app; the !! fails the test when no activity here
        // handles the intent.
        val info = app.packageManager.resolveActivity(intent.setPackage(app.packageName), 0)!!.activityInfo
        intent.setClassName(info.packageName, info.name)
        // setup() runs create, start and resume; the cast on return fails the test if the intent
        // resolved to some class other than RecorderActivity.
        screen = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java), intent).setup()
        MainScreen.settle()
        return screen!!.get() as RecorderActivity
    }

    /** Hands what the recorder started to the service, as the system does. */
    private fun deliver() = assertTrue("nothing started", host.deliver())

    /**
     * Reads a private field by reflection; the !! fails the test if the field is null.
     */
    private fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!

    @Test
    fun getContentRecordsToTheCallersLimitAndReturnsTheSavedUri() {
        // The caller asks for AMR and caps the file at 100,000 bytes; both must reach the
        // recorder.
        val activity = start(Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/amr")
            .putExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, 100_000L))
        activity.findViewById<android.view.View>(R.id.button_record)!!.performClick()
        deliver()
        // Advances the main looper's clock by two seconds, so the recording runs and its timers
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        // The caller's size limit is the recorder's; reaching it holds the recording for the user to save.
        val mic = field(field(host.controller!!.get(), "engine"), "recorder") as MediaRecorder
        // The service's engine holds the MediaRecorder, and its max file size must equal the
        // caller's EXTRA_MAX_BYTES.
        assertEquals(100_000L, shadowOf(mic).maxFileSize)
        // Fires the max-size event by hand, as a real MediaRecorder would once 100,000 bytes were
        // written.
        shadowOf(mic).infoListener.onInfo(mic, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0)
        assertTrue(ActionPresenter.getInstance().isPaused())
        // button_right saves the held recording, which starts the service again, so it is
        // delivered a second time.
        activity.findViewById<android.view.View>(R.id.button_right)!!.performClick()
        deliver()
        // Finishing follows background work, so the looper is idled with a 20 ms sleep up to 100
        // times (about two seconds), stopping once the activity is finishing.
        repeat(100) { if (!activity.isFinishing) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }

        assertTrue(activity.isFinishing)
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The uri is the saved row (pending rows do not query), recorded in the type asked for.
        app.contentResolver.query(result.resultIntent.data!!, arrayOf(MediaStore.Audio.Media.MIME_TYPE), null, null, null)!!.use {
            // Only a row whose is_pending was cleared by the save matches, because the provider
            // filters out pending rows.
            assertTrue(it.moveToFirst())
            // The provider builds mime_type from the uri's media segment and the name's extension,
            // so audio/amr means the saved file was named .amr.
            assertEquals("audio/amr", it.getString(0))
        }
    }

    @Test
    fun deleteInThePanelCancelsAndReturns() {
        // RECORD_SOUND carries no type or size limit.
        val activity = start(Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION))
        activity.findViewById<android.view.View>(R.id.button_record)!!.performClick()
        deliver()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        // delete_button asks for confirmation and also sends a service start, which is delivered
        // next.
        activity.findViewById<android.view.View>(R.id.delete_button)!!.performClick()
        deliver()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the positive click posted, so the discard's service command is queued
        // before it is delivered.
        shadowOf(Looper.getMainLooper()).idle()
        deliver()
        repeat(100) { if (!activity.isFinishing) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }

        assertTrue(activity.isFinishing)
        // A discarded recording returns RESULT_CANCELED and no uri.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun refusedTypeIsCancelled() {
        // audio/ogg is refused, so the activity finishes during setup without recording.
        val activity = start(Intent(Intent.ACTION_GET_CONTENT).setType("audio/ogg"))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
