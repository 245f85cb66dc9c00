/*
 * Serves one row of cloud config through a test provider, runs updateServerConfig, and checks what
 * is written to the default shared preferences and what maxSpeechMillis becomes.
 */
package app.util

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.vellatro.soundrecorder.RecorderApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerConfigUtilTest {

    /** The OS cloud-config provider: one row whose column names are the config keys. */
    class CloudConfig : ContentProvider() {
        override fun onCreate() = true
        /**
         * Any query, whatever its uri or arguments, gets the same four columns and one row.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("os_com_transsion_soundrecorder_whatsapp", "os_com_transsion_soundrecorder_caller",
                "com_transsion_soundrecorder_max_speech_time", "unknown_key")).apply {
                // Values pair with the columns in order: whatsapp "False ", caller "yes", max
                // speech time "5", unknown_key "1".
                addRow(arrayOf("False ", "yes", "5", "1"))
            }
        /**
         * Only query is needed; the remaining methods return empty answers.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun cloudValuesTheApplicationAttachedAreStoredAndApplied() {
        val app = RuntimeEnvironment.getApplication() as RecorderApplication
        Robolectric.setupContentProvider(CloudConfig::class.java, "com.hoffnung.cloudControl.RemoteConfigProvider")
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)

        ServerConfigUtil.getInstance().updateServerConfig()

        // "False " (trimmed, any case) is stored; "yes" is no boolean, so nothing is written for it.
        assertFalse(prefs.getBoolean("whatsapp_enable", true))
        assertFalse(prefs.contains("caller_enable"))
        // "5" is taken as hours: 5 × 60 × 60 × 1000 = 18 000 000 ms.
        assertEquals(5 * 60 * 60 * 1000, ServerConfigUtil.getInstance().maxSpeechMillis)
        // No column carries ringtone_enable, and this check passes whether the key is absent or
        // stored as true.
        assertTrue(prefs.getBoolean("ringtone_enable", true))
    }
}
