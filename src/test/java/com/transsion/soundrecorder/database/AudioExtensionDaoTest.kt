/*
 * Exercises the AudioExtensionDao facade over Room: it inserts a row, reads it back through
 * LiveData, replaces it on the same audio id, updates one column through the DAO Room generates,
 * and deletes it. Each read goes through await, which pumps the Robolectric main looper until the
 * observed value passes a predicate or five seconds pass.
 */
package com.transsion.soundrecorder.database

import android.os.Looper
import androidx.lifecycle.LiveData
import com.vellatro.soundrecorder.RecorderApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RecorderApplication::class)
class AudioExtensionDaoTest {

    /** Waits for the LiveData (computed on Room's executor, delivered on the main looper) to satisfy [done]. */
    private fun <T> LiveData<T>.await(done: (T?) -> Boolean): T? {
        var last: T? = null
        // seen tells no delivery yet apart from a delivered null, so a predicate such as it ==
        // null passes only after a real delivery.
        var seen = false
        observeForever { last = it; seen = true }
        val end = System.currentTimeMillis() + 5000
        // Returns the last value even when the deadline passes without done holding, so the
        // assertion after the call is what reports the mismatch.
        while (!(seen && done(last)) && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            // Idling the main looper delivers the values that Room's executor posted to it.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return last
    }

    @Test
    fun insertObserveDeleteThroughTheAppFacade() = runBlocking {
        val item = AudioExtension(7L, "/data/trans/a_en_trans.txt", "en", "US", "")
        AudioExtensionDao.insert(item)
        // The predicate waits past any null delivered before the inserted row is read.
        assertEquals(item, AudioExtensionDao.queryExtension(7L).await { it != null })
        assertTrue(AudioExtensionDao.getAllLive().await { !it.isNullOrEmpty() }!!.contains(item))

        // same audio id again: REPLACE keeps one row, with the new values
        AudioExtensionDao.insert(item.copy(translationLanguage = "fr"))
        assertEquals("fr", AudioExtensionDao.queryExtension(7L).await { it?.translationLanguage == "fr" }!!.translationLanguage)
        val dao = AudioExtensionDB.instance.getAudioExtensionDao()
        // Returns the changed-row count, which is 1 because the REPLACE left a single row for id
        // 7.
        assertEquals(1, dao.updateTranslationLanguage(7L, "de"))
        assertEquals("de", AudioExtensionDao.queryExtension(7L).await { it?.translationLanguage == "de" }!!.translationLanguage)

        // deleting a recording removes its row (blocking call: off the main thread, as the app does)
        assertEquals(1, withContext(Dispatchers.IO) { AudioExtensionDao.delete(7L) })
        // A second delete of the same id matches no row and returns 0.
        assertEquals(0, withContext(Dispatchers.IO) { AudioExtensionDao.delete(7L) })
        assertNull(AudioExtensionDao.queryExtension(7L).await { it == null })
    }
}
