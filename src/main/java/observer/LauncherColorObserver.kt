/*
 * Watches the global launcher text color setting, whose key depends on the device flags, and
 * refreshes the widget on each change instead of calling a listener. readColorSetting reads the
 * same key directly.
 */
package observer

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.util.Log
import app.util.RecorderUtils
import com.vellatro.soundrecorder.widget.WidgetThemeHelper

class LauncherColorObserver : RecorderObserver(null) {
    // Refreshes the widget itself; listeners are never notified.
    override fun shouldNotify(): Boolean {
        Log.d("Recorder_Widget", "Observer launcher_text_color")
        WidgetThemeHelper.refreshWidgetEnabled()
        return false
    }

    /**
     * Changes to URIs under the setting's URI also trigger onChange.
     */
    override fun notifyDescendants() = true

    override fun getObservedUri(): Uri =
            Settings.Global.getUriFor(colorKey)

    companion object {
        private val colorKey = WidgetThemeHelper.selectByFlag(
                RecorderUtils.isHios,
                "hios_launcher_text_color",
                WidgetThemeHelper.selectByFlag(RecorderUtils.isXos,
                        "xos_launcher_text_color",
                        "itel_launcher_text_color"))

        // Returns Color.WHITE when the setting has never been written.
        fun readColorSetting(context: Context) = try {
            Settings.Global.getInt(context.contentResolver,
                    colorKey)
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            Color.WHITE
        }
    }
}
