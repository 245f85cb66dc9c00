/*
 * Robolectric tests of RecordingFileUtils against a MediaStore provider registered for each test.
 * Rows go into the audio and video collections through add. The tests then check which rows each
 * tab lists and in what order, that deleting removes rows, files and saved tags, and which chooser
 * intents sharing starts.
 */
package app.recording

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.SparseArray
import org.robolectric.RuntimeEnvironment
import app.recording.RecorderItem.AppItemType
import com.vellatro.soundrecorder.RecorderApplication
import com.vellatro.soundrecorder.service.MediaStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RecordingFileUtilsTest {
    private val app = RuntimeEnvironment.getApplication() as RecorderApplication
    private val root = Environment.getExternalStorageDirectory().toString() + "/"

    @Before
    fun setUp() {
        // Registered before every test, so each contentResolver call on the MediaStore authority
        // in this class reaches the test's provider.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }

    /** A row as the system would hold it; the file path is put under this device's storage root. */
    private fun add(collection: Uri, relativePath: String, name: String, dateAdded: Long): Long {
        val uri = app.contentResolver.insert(collection, ContentValues().apply {
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        })!!
        app.contentResolver.update(uri, ContentValues().apply {
            // Example: root + "Music/SoundRecorder/" + "a.aac". This full path is what an item's
            // data gives back, and the delete test writes a real file there.
            put(MediaStore.MediaColumns.DATA, root + relativePath + name)
            put(MediaStore.MediaColumns.DATE_ADDED, dateAdded)
        }, null, null)
        // The row id is the uri's last path segment; the delete test matches it against item ids.
        return uri.lastPathSegment!!.toLong()
    }

    private val audio = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    private val video = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    @Test
    fun eachTabListsItsOwnFoldersAndTypesNewestFirst() {
        add(audio, "Music/SoundRecorder/", "a.aac", 100)
        add(audio, "Music/SoundRecorder/", "b.mp3", 300)     // mp3 is no recorder format
        add(video, "Music/SoundRecorder/", "v.3gpp", 200)
        add(audio, "Download/", "d.aac", 400)                // not a recorder folder
        add(audio, "Music/PhoneRecord/", "c.amr", 50)
        add(audio, "Music/WhatsApp/", "w.aac", 60)

        val sound = RecordingFileUtils.queryRecordings(app, AppItemType.APPITEM_SOUNDRECORD)
        // Newest first by DATE_ADDED: v.3gpp (200) comes before a.aac (100). b.mp3 (300) and d.aac
        // (400) are expected to be left out, and the video row is expected to join the audio rows.
        assertEquals(listOf("v.3gpp", "a.aac"), sound.map { it.displayName })
        assertEquals(listOf(true, false), sound.map { it.isVideo })
        assertTrue(sound.all { it.appItemType == AppItemType.APPITEM_SOUNDRECORD })

        // The call and WhatsApp tabs each expect just the row in their own folder.
        assertEquals(listOf("c.amr"), RecordingFileUtils.queryRecordings(app, AppItemType.APPITEM_CALL).map { it.displayName })
        assertEquals(listOf("w.aac"), RecordingFileUtils.queryRecordings(app, AppItemType.APPITEM_WHATSAPP).map { it.displayName })
    }

    @Test
    fun deleteRemovesRowsOfBothCollectionsFilesAndMarks() {
        val a = add(audio, "Music/SoundRecorder/", "a.aac", 100)
        add(video, "Music/SoundRecorder/", "v.3gpp", 200)
        val items = RecordingFileUtils.queryRecordings(app, AppItemType.APPITEM_SOUNDRECORD)
        val file = File(items.first { it.id == a }.data).apply { parentFile!!.mkdirs(); writeText("x") }
        // Tags 1200 and 3400 are saved under the file's path and are expected to be gone after the
        // delete.
        RecordItemUtils.saveTags(app, file.path, arrayListOf(1200, 3400))
        // Keys are list positions, so both the audio and the video item are selected.
        val selected = SparseArray<RecorderItem>().apply { items.forEachIndexed { i, item -> put(i, item) } }

        // As the list's delete task does: off the main thread (the Room table of transcripts is touched too).
        var deleted = false
        // join blocks until the worker finishes, so deleted is read only after deleteItems has
        // returned.
        thread { deleted = RecordingFileUtils.deleteItems(app, selected) }.join()
        assertTrue(deleted)

        // Neither collection may keep a recorder row afterwards.
        assertTrue(RecordingFileUtils.queryRecordings(app, AppItemType.APPITEM_SOUNDRECORD).isEmpty())
        assertFalse(file.exists())
        assertTrue(RecordItemUtils.getTags(app, file.path).isEmpty())
    }

    @Test
    fun shareSendsOneOrAllUrisThroughAChooser() {
        val first = Uri.parse("content://media/external/audio/media/1")
        val second = Uri.parse("content://media/external/audio/media/2")

        // A started activity, so its shadow records each activity it launches.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // false: a single share, expected to carry only the first of the two uris.
        RecordingFileUtils.shareAudio(activity, arrayListOf(first, second), false)
        val single = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, single.action)
        assertTrue(single.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
        val send = single.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("audio/*", send.type)
        assertEquals(first, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // true: all uris go in one ACTION_SEND_MULTIPLE, in list order.
        RecordingFileUtils.shareAudio(activity, arrayListOf(first, second), true)
        val multiple = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.action)
        assertEquals(listOf(first, second), multiple.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
