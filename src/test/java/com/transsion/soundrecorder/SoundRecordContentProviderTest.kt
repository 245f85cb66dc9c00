/*
 * Checks that the content provider serves the t_audio_ext table to one calling package only. Each
 * test builds a new provider through Robolectric with the shown authority, sets its calling
 * package, and then calls insert, query, update and delete on the same database Room uses. The
 * first test checks that rows written through the provider are visible through AudioExtensionDB.
 * It also checks that a path other than t_audio_ext gives a null cursor. The second test checks
 * that another package gets null or zero from every call, while the allowed caller can still read
 * its row.
 */
package com.transsion.soundrecorder

import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.net.Uri
import com.transsion.soundrecorder.database.AudioExtensionDB
import com.vellatro.soundrecorder.RecorderApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RecorderApplication::class)
class SoundRecordContentProviderTest {
    /**
     * Must match the authority given to each created provider, because uri below is built from it.
     */
    private val authority = "com.transsion.soundrecorder.SoundRecordContentProvider"
    private val uri = Uri.parse("content://$authority/t_audio_ext")

    /**
     * Returns a new provider instance on each call, but all of them share one database, so a row
     * inserted through one instance is found by the next. Only the calling package set on the
     * shadow differs between the instances the tests compare.
     */
    private fun provider(caller: String) =
        Robolectric.buildContentProvider(SoundRecordContentProvider::class.java)
            .create(ProviderInfo().apply { authority = this@SoundRecordContentProviderTest.authority })
            .get().also { shadowOf(it).setCallingPackage(caller) }

    /**
     * Builds one full row keyed by audio_id, with trans_path derived from the id: id 31 gives
     * /t/31.txt, which the Room query below reads back.
     */
    private fun row(id: Long) = ContentValues().apply {
        put("audio_id", id); put("trans_path", "/t/$id.txt"); put("origin_language", "en")
        put("origin_country", "US"); put("translation_language", "zh"); put("translation_country", "CN")
    }

    @Test
    fun answersTheAllowedCallerFromTheDatabase() {
        val p = provider("com.transsion.letswitch")
        // The insert returns the table uri with the audio id appended, here ending in
        // t_audio_ext/31.
        assertEquals(Uri.withAppendedPath(uri, "31"), p.insert(uri, row(31)))
        p.query(uri, null, "audio_id = ?", arrayOf("31"), null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("zh", it.getString(it.getColumnIndexOrThrow("translation_language")))
        }
        // the rows are the app's own: Room sees them
        AudioExtensionDB.instance.query("SELECT trans_path FROM t_audio_ext WHERE audio_id = 31", null).use {
            it.moveToFirst(); assertEquals("/t/31.txt", it.getString(0))
        }
        // Update and delete return the number of matched rows, which is 1 for the single row with
        // audio_id 31.
        assertEquals(1, p.update(uri, ContentValues().apply { put("translation_language", "fr") }, "audio_id = ?", arrayOf("31")))
        // An unknown path under the same authority gives a null cursor rather than an exception.
        assertNull(p.query(Uri.parse("content://$authority/other"), null, null, null, null))
        assertEquals(1, p.delete(uri, "audio_id = ?", arrayOf("31")))
    }

    @Test
    fun refusesAnotherCaller() {
        // The allowed caller writes row 32 first, so the refused calls below have a row they could
        // reach.
        provider("com.transsion.letswitch").insert(uri, row(32))
        val p = provider("com.example.other")
        assertNull(p.query(uri, null, null, null, null))
        assertNull(p.insert(uri, row(33)))
        // Refusal shows as 0 rows changed, even with a null selection that would otherwise match
        // every row.
        assertEquals(0, p.update(uri, row(32), null, null))
        assertEquals(0, p.delete(uri, null, null))
        // The row refused to the other caller is still there for the allowed one.
        assertNotNull(provider("com.transsion.letswitch").query(uri, null, "audio_id = 32", null, null))
    }
}
