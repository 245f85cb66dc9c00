/*
 * Watches the theme provider for the device family. On each change it reads the current theme id
 * on a background thread, stores it in widget preferences under widget_theme_key and refreshes the
 * widget. shouldNotify starts this query and returns false, so the listener, which is null here
 * anyway, is never called.
 */
package observer

import android.database.Cursor
import android.net.Uri
import android.util.Log
import app.util.RecorderUtils
import app.util.ThreadRunner
import com.vellatro.soundrecorder.widget.WidgetThemeHelper
import app.ui.WidgetPrefs

class ThemeObserver : RecorderObserver(null) {
    // Queries the theme in the background; listeners are never notified.
    override fun shouldNotify(): Boolean {
        queryThemeStringId()
        return false
    }

    override fun notifyDescendants() = true

    override fun getObservedUri(): Uri =
            Uri.parse("content://" + authority + "/theme")

    companion object {
        private const val TAG = "Recorder_Widget"
    }

    /**
     * isXos is checked first, then isHios; a device with neither flag uses the itel provider.
     */
    private val authority: String
        get() = when {
            RecorderUtils.isXos -> "com.transsion.xui_theme.theme.ThemesUsingProvider"
            RecorderUtils.isHios -> "com.transsion.xui_theme.theme.TecnoThemesUsingProvider"
            else -> "com.transsion.xui_theme.itel.ThemesUsingProvider"
        }

    private fun queryThemeStringId() {
        ThreadRunner.getInstance().execute(object : ThreadRunner.BackgroundCallback<String?>() {
            public override fun compute(): String? {
                var resultId: String? = null
                var cursor: Cursor? = null
                try {
                    cursor = getResolver().query(getObservedUri(),
                            null,
                            null,
                            null,
                            null)
                    // A null cursor, an empty result or a missing column leaves the result null,
                    // and that null is still written to the preference.
                    if (cursor != null && cursor.moveToFirst()) {
                        val colIndex = cursor.getColumnIndex("theme_used_string_id")
                        if (colIndex >= 0) {
                            resultId = cursor.getString(colIndex)
                        }
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "getThemeStringId " + e)
                } finally {
                    // Closing in finally releases the cursor even when the query throws.
                    cursor?.close()
                }
                return resultId
            }

            public override fun onResult(result: String?) {
                Log.d(TAG, "getThemeStringId: result=$result")
                WidgetPrefs.putPreference("widget_theme_key", result)
                WidgetThemeHelper.refreshWidgetEnabled()
            }
        })
    }
}
