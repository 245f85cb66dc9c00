package notification

import android.app.PendingIntent
import app.recording.RecorderItem

/**
 * Makes the content intent of the playback notification for the item being played.
 */
interface NotificationFactory {
    /**
     * May return null, so a caller must cope with an item that has no content intent.
     */
    fun createPendingIntent(recorderItem: RecorderItem): PendingIntent?
}
