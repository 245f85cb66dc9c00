/*
 * Notifies its listener only when the secure super power saving setting reads 1 at the time of a
 * change. Any other value, or a failed read, counts as 0 and suppresses the callback.
 */
package observer

import android.net.Uri
import android.provider.Settings
import android.util.Log

class PowerSavingObserver(listener: Listener?) : RecorderObserver(listener) {
    override fun shouldNotify(): Boolean {
        val superSavingMode: Int = try {
            Settings.Secure.getInt(getResolver(), "super_power_saving_mode", 0)
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
        Log.d(TAG, "onChange: superSavingMode=$superSavingMode")
        return superSavingMode == 1
    }

    override fun notifyDescendants() = false

    override fun getObservedUri(): Uri =
            Settings.Secure.getUriFor("super_power_saving_mode")

    companion object {
        private const val TAG = "RecorderObserver"
    }
}
