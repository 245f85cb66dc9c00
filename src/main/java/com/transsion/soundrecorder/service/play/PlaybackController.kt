package com.transsion.soundrecorder.service.play

import notification.NotificationFactory
import playback.PlayerListener
import app.recording.RecorderItem
import app.util.AudioPlayer

/**
 * This is the control surface the local binder exposes to clients of the playback service.
 */
interface PlaybackController {

    /** Registers a listener to observe player state changes. */
    fun setPlayerListener(listener: PlayerListener?)

    /** Updates the item to be played and starts playback. */
    fun setRecorderItem(recorderItem: RecorderItem)

    /** Returns true if the currently loaded item is playing. */
    fun isPlaying(): Boolean

    /** Starts playback for the current item. */
    fun play()

    /** Sets the factory that creates the playback notification's pending intent. */
    fun setPendingIntentFactory(notificationFactory: NotificationFactory?)

    /** Returns the underlying player instance, or null when unavailable. */
    fun getPlayer(): AudioPlayer?

    /** Toggles play and pause based on the current state. */
    fun togglePlayPause()

    /** Seeks to the given position in milliseconds. */
    fun seekTo(position: Int)

    /** Returns the current playback position in milliseconds. */
    fun getCurrentPosition(useRawPosition: Boolean = false): Int
}
