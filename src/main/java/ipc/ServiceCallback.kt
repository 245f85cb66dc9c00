package ipc

import android.content.Intent

/**
 * Playback state reported by player.PlayerController to the list; intent opens the list again
 * from the notification.
 */
interface ServiceCallback {
    val intent: Intent?

    fun onConnected()

    fun onDisconnected()

    fun onError()

    /**
     * Called for each state change, with progress as its only data.
     */
    fun onStateChanged(progress: Int)
}
