package playback

import app.recording.RecorderItem

/**
 * What the playback service reports to its bound client.
 */
interface PlayerListener {
    fun onPlaybackCompleted()

    fun onItemChanged(currentItem: RecorderItem)

    fun onPaused()

    /**
     * The flag tells whether the user made the dismissal.
     */
    fun onDismissed(byUser: Boolean)

    fun onReset()
}
