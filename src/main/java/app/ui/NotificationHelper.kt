package app.ui

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.vellatro.soundrecorder.R
import com.vellatro.soundrecorder.RecorderApplication

/**
 * Helper class for notification-related operations.
 */
object NotificationHelper {
    /**
     * Resolved once, when the object is first used.
     */
    private val app: Application = RecorderApplication.app()

    /**
     * Creates the player notification channel when notifications are enabled
     */
    @JvmStatic
    fun ensureNotificationChannel() {
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only while notifications are enabled. When they are disabled,
        // this returns without creating anything.
        if (!notificationManager.areNotificationsEnabled()) {
            return
        }

        // Notifications posted to this channel must use the same id, "MainPlayer".
        val channel = NotificationChannel(
            "MainPlayer",
            app.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            // Silent: no lights, vibration or sound, but badges are shown.
            setShowBadge(true)
            enableLights(false)
            enableVibration(false)
            setSound(null, null)
        }

        notificationManager.createNotificationChannel(channel)
    }
}
