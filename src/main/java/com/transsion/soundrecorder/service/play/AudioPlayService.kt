/*
 * Plays recorder items in a bound service, wrapping an AudioPlayer and keeping a media
 * notification, audio focus and a media session in step with it. Clients reach it through
 * LocalBinder as a PlaybackController. setRecorderItem sets the current item and starts loading,
 * and the player's onPrepared then posts the notification and reports the item to the registered
 * PlayerListener. Pause requests from broadcasts, focus loss, media buttons and item changes go
 * through playOrPause, which saves the position, updates the notification and tells the listener.
 * The notification helper's callbacks move the service into and out of the foreground.
 * pausedPosition is shared by seeking, pausing and position reads so that reported positions do
 * not jump backwards.
 */
package com.transsion.soundrecorder.service.play

import android.app.Notification
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcelable
import android.util.Log
import android.view.KeyEvent
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.RecordAudioRepository
import com.transsion.soundrecorder.tracker.TrackEvents
import notification.NotificationFactory
import playback.PlayerListener
import app.recording.RecorderItem
import app.util.AudioPlayer
import app.util.RecorderUtils

class AudioPlayService : Service(), PlaybackController {

    companion object {
        private const val TAG = "AudioPlayService"
    }

    /**
     * Created in onCreate and cleared in onDestroy. Its callbacks drive the foreground state
     * through playbackListener.
     */
    private var playbackNotification: PlayNotificationHelper? = null
    /**
     * Guards startForeground and stopForeground so each runs only when the state changes, not on
     * every notification update.
     */
    private var isForeground: Boolean = false
    private var player: AudioPlayer? = null
    private var audioManager: AudioManager? = null
    private var playerListener: PlayerListener? = null
    private var currentItem: RecorderItem? = null
    private var mediaSession: MediaSession? = null
    /**
     * Time in ms of the last counted play/pause button release, where 0 means no press yet. Two
     * releases less than 500 ms apart skip to the next item.
     */
    private var lastButtonPressTime = 0L
    private var pendingIntentFactory: NotificationFactory? = null
    /**
     * Position in ms saved on pause and seek; getCurrentPosition reports at least this value. It
     * is set to -1 after an item change, so any raw position is above it.
     */
    private var pausedPosition: Int = -1
    /**
     * Created with the service, so it is non-null when onCreate registers it. onDestroy
     * unregisters it and then nulls it.
     */
    private var controlReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "recordingfilelist.stop" -> {
                    // Stop pauses, removes the notification and reports a dismissal with false to
                    // the listener.
                    playOrPause()
                    playbackNotification?.cancel()
                    playerListener?.onDismissed(false)
                }

                "recordingfilelist.pause" -> {
                    // Flips the state, so the same action both pauses and resumes.
                    togglePlayPause()
                }

                "android.media.AUDIO_BECOMING_NOISY" -> {
                    // Pauses when audio is about to be rerouted to the speaker, for example when
                    // headphones are unplugged.
                    playOrPause()
                }

                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                    // Pauses only when the headset profile reports connected; other connection
                    // states leave playback alone.
                    val a2dpState = BluetoothAdapter.getDefaultAdapter()
                        .getProfileConnectionState(BluetoothProfile.HEADSET)
                    if (a2dpState == BluetoothProfile.STATE_CONNECTED) {
                        playOrPause()
                    }
                }
            }
        }
    }
    /**
     * Held as one instance so that abandonAudioFocus receives the same listener that
     * requestAudioFocus registered.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { onAudioFocusChanged(it) }
    /**
     * Maps the notification being posted or cancelled onto entering or leaving the foreground.
     */
    private var playbackListener: PlayNotificationHelper.PlayNotificationCallback? =
        object : PlayNotificationHelper.PlayNotificationCallback {
            override fun onNotificationPosted(notificationId: Int, notification: Notification) {
                startForegroundNotification(notificationId, notification)
            }

            override fun onNotificationCancelled(notificationId: Int) {
                stopForegroundNotification()
            }
        }

    override fun onBind(intent: Intent): IBinder {
        Log.d(TAG, "onBind")
        // Each bind returns a new LocalBinder, and each one gives in-process callers direct access
        // to this service.
        return LocalBinder()
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        registerControlReceiver()
        setupMediaSession()
        playbackNotification = PlayNotificationHelper(this)
        playbackNotification!!.let {
            it.setListener(playbackListener)
        }
    }

    override fun onUnbind(intent: Intent): Boolean {
        Log.d(TAG, "onUnbind")
        return super.onUnbind(intent)
    }

    /**
     * Undoes what onCreate and playback acquired: focus, receiver, player, media session and
     * foreground state.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseAudioFocus()
        unregisterReceiver(controlReceiver)
        controlReceiver = null
        playbackListener = null
        releasePlayer()
        releaseMediaSession()
        stopForegroundNotification()
        playbackNotification = null
        Log.d(TAG, "onDestroy")
    }

    private fun releaseAudioFocus() {
        audioManager?.abandonAudioFocus(focusListener)
        audioManager = null
    }

    private fun releasePlayer() {
        player?.let {
            // Detaches the listener before release so that later player callbacks no longer reach
            // this service.
            it.setListener(null)
            it.releasePlayer()
            player = null
        }
    }

    /**
     * Returns 0 when there is no player.
     */
    fun getDuration(): Int {
        return player?.getDuration() ?: 0
    }

    /**
     * Pauses and returns true, or returns false when the player is idle. The position is saved
     * first so later reads do not fall behind it. With no player, the idle check is false, so it
     * still saves 0 and reports onPaused.
     */
    fun playOrPause(): Boolean {
        if (player?.isIdle == true) {
            return false
        }
        pausedPosition = getCurrentPosition()
        player?.pausePlayback()
        updateNotification()
        playerListener?.onPaused()
        return true
    }

    /**
     * Creates the AudioManager on first use and requests transient focus on the music stream.
     * Returns true only when the request is granted.
     */
    private fun requestAudioFocus(): Boolean {
        if (audioManager == null) {
            audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }
        val result = audioManager?.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        return result
    }

    /**
     * Replaces any previous player: the old one is released before a fresh one is built, then
     * loading begins. The player's onPrepared reports when loading is done.
     */
    private fun startPlayback(item: RecorderItem) {
        requestAudioFocus()
        releasePlayer()
        setupPlayer()
        player?.load(item)
    }

    private fun releaseMediaSession() {
        mediaSession?.let {
            it.setCallback(null)
            it.isActive = false
            it.release()
            mediaSession = null
        }
    }

    /**
     * Does nothing when no item is set, the item is deleted or no pending-intent factory is
     * registered. A null title is shown as an empty string.
     */
    private fun updateNotification() {
        val item = currentItem ?: return
        if (item.isDeleted) {
            return
        }
        val activityPendingIntent = pendingIntentFactory?.createPendingIntent(item) ?: return
        playbackNotification?.showPlaybackNotification(item.title ?: "",
            player?.isPlaying() ?: false, activityPendingIntent)
    }

    /**
     * Called by the notification helper when it posts a notification. Only the first post promotes
     * the service.
     */
    fun startForegroundNotification(notificationId: Int, notification: Notification) {
        if (!isForeground) {
            Log.d(TAG, "startForeground")
            startForeground(notificationId, notification)
            isForeground = true
        }
    }

    /**
     * The flag passed to stopForeground decides whether the notification is removed as well.
     * Callers here use the default, true.
     */
    fun stopForegroundNotification(dismissedByUser: Boolean = true) {
        if (isForeground) {
            Log.d(TAG, "stopToForeground dismissedByUser: $dismissedByUser")
            stopForeground(dismissedByUser)
            isForeground = false
        }
    }

    /**
     * Losing focus pauses and ducking lowers the volume. Regaining focus restores the volume of a
     * playing player but does not resume playback on its own.
     */
    private fun onAudioFocusChanged(focusChange: Int) {
        Log.d(TAG, "onAudioFocusChange focusChange = $focusChange")
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                playOrPause()
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                player?.duck()
            }

            AudioManager.AUDIOFOCUS_GAIN -> {
                if (isPlaying()) player?.startPlayback()
            }
            else -> {}
        }
    }

    /**
     * This listener is what turns player events into notification changes and PlayerListener
     * calls.
     */
    private fun setupPlayer() {
        player = AudioPlayer(applicationContext).apply {
            setListener(object : AudioPlayer.AudioPlayerListener {
                override fun onPrepared() {
                    updateNotification()
                    // setRecorderItem sets currentItem before startPlayback, so it is non-null
                    // when loading finishes.
                    playerListener?.onItemChanged(currentItem!!)
                }

                override fun onStopped() {
                    // Playback stopping removes the notification and reports a dismissal with
                    // true.
                    playbackNotification?.cancel()
                    playerListener?.onDismissed(true)
                }

                override fun onError() {
                    // On an error, the user sees a toast, the listener is told playback completed,
                    // and the shared connection unbinds from this service.
                    RecorderUtils.showToast(
                        this@AudioPlayService, getString(R.string.music_item_ioerror),
                        RecorderUtils.displayMode)
                    playerListener?.onPlaybackCompleted()
                    AudioPlayServiceConnection.getInstance().unbindPlayService()
                }
            })
        }
    }

    /**
     * Plays the next item
     */
    private fun playNextItem() {
        // Asks the repository for the item after the current id. A null answer changes nothing;
        // otherwise setRecorderItem restarts playback with the new item.
        RecordAudioRepository.getInstance().getNextItem(currentItem?.id)?.let {
            setRecorderItem(it)
        }
    }

    /**
     * Plays the previous item
     */
    private fun playPreviousItem() {
        RecordAudioRepository.getInstance().getPreviousItem(currentItem?.id)?.let {
            setRecorderItem(it)
        }
    }

    private fun setupMediaSession() {
        val mediaSession = MediaSession(this, packageName)
        mediaSession.setCallback(object : MediaSession.Callback() {
            override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                // Intents without a key-event extra return false and are not handled here.
                val extra = mediaButtonIntent.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT)
                    ?: return false
                if (extra is KeyEvent) {
                    val keyCode = extra.keyCode
                    val action = extra.action
                    val repeatCount = extra.repeatCount
                    Log.d(TAG, "keycode=$keyCode  action=$action  repeatCount=$repeatCount")
                    when (keyCode) {
                        KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                            // Only the first release of a press counts, so key-down events and
                            // held buttons do nothing.
                            if (action == KeyEvent.ACTION_UP && repeatCount == 0) {
                                if (lastButtonPressTime == 0L) {
                                    // first press
                                    togglePlayPause()
                                } else {
                                    // Example: releases at 1000 and 1400 ms give an interval of
                                    // 400, so the second release skips to the next item instead of
                                    // toggling.
                                    val interval = System.currentTimeMillis() - lastButtonPressTime
                                    if (interval < 500) {
                                        playNextItem()
                                    } else {
                                        // second press timeout
                                        togglePlayPause()
                                    }
                                }
                                // Saved after every counted release, including one that skipped,
                                // so a third quick press also skips.
                                lastButtonPressTime = System.currentTimeMillis()
                            }
                        }

                        KeyEvent.KEYCODE_MEDIA_PLAY -> {
                            if (action == KeyEvent.ACTION_UP && repeatCount == 0) {
                                play()
                            }
                        }

                        KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                            if (action == KeyEvent.ACTION_UP && repeatCount == 0) {
                                playOrPause()
                            }
                        }

                        KeyEvent.KEYCODE_MEDIA_NEXT -> {
                            if (action == KeyEvent.ACTION_UP && repeatCount == 0) {
                                playNextItem()
                            }
                        }

                        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                            if (action == KeyEvent.ACTION_UP && repeatCount == 0) {
                                playPreviousItem()
                            }
                        }

                        else -> {}
                    }
                }
                return super.onMediaButtonEvent(mediaButtonIntent)
            }
        })
        // The flag and activation let the session receive media button events.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS)
        mediaSession.setActive(true)
        this.mediaSession = mediaSession
    }

    override fun seekTo(position: Int) {
        try {
            if (player?.isPrepared() == true) {
                var position = position
                // Keeps the target 100 ms before the end. With a duration of 5000, a request for
                // 4980 seeks to 4900.
                val reserved = 100
                val length = getDuration() - reserved
                if (position > length) {
                    position = length
                }
                // Compares against the raw position, because the adjusted one may sit at
                // pausedPosition. An equal target needs no seek.
                val currentPosition = getCurrentPosition(true)
                if (position == currentPosition) {
                    return
                }
                // Saved before seeking so position reads return the target until the player
                // catches up.
                pausedPosition = position
                player?.seekTo(position.toLong(), MediaPlayer.SEEK_CLOSEST_SYNC)
            }
        } catch (e: Exception) {
            // Any error from the player is printed and the seek is dropped.
            e.printStackTrace()
        }
    }

    override fun setPlayerListener(listener: PlayerListener?) {
        playerListener = listener
    }

    /**
     * Unless [useRawPosition] is set, the returned position does not fall behind
     * the last paused or sought position.
     */
    override fun getCurrentPosition(useRawPosition: Boolean): Int {
        // Returns 0 whenever the player is missing or not prepared.
        if (player?.isPrepared() == true) {
            val currentPosition = player?.getCurrentPosition() ?: 0
            // A raw 0 clears pausedPosition, so a restart from the beginning is reported as 0
            // rather than the old value.
            if (currentPosition == 0) {
                pausedPosition = 0
            }
            if (useRawPosition) {
                return currentPosition
            }
            // Example: with pausedPosition at 3000, a raw 2950 returns 3000, while a raw 3100
            // returns 3100 and is stored.
            return if (currentPosition < pausedPosition) {
                pausedPosition
            } else {
                pausedPosition = currentPosition
                currentPosition
            }
        }
        return 0
    }

    override fun setRecorderItem(recorderItem: RecorderItem) {
        // An item equal to the current one is ignored, so repeated calls do not restart playback.
        if (currentItem == recorderItem) {
            return
        }
        // A prepared player is paused and the listener is told to reset before the new item loads.
        if (player?.isPrepared() == true) {
            playOrPause()
            playerListener?.onReset()
        }
        currentItem = recorderItem
        // With -1, the first raw position of the new item passes through getCurrentPosition
        // unchanged.
        pausedPosition = -1
        startPlayback(recorderItem)
        TrackEvents.trackPlay()
    }

    override fun isPlaying(): Boolean {
        return player?.isPlaying() == true
    }

    override fun play() {
        if (isPlaying()) {
            return
        }
        // Restarts from 0 near the end. A duration of 5000 and a position of 4950 leave 50, which
        // is at most 100, so play begins at 0.
        if (getDuration() - getCurrentPosition() <= 100) {
            seekTo(0)
        }
        requestAudioFocus()
        player?.startPlayback()
        // onItemChanged fires only if the player actually started.
        currentItem?.takeIf { isPlaying() }?.let { playerListener?.onItemChanged(it) }
        updateNotification()
        TrackEvents.trackPlay()
    }

    /**
     * Redraws only when a notification is already showing; otherwise the next updateNotification
     * uses the new factory.
     */
    override fun setPendingIntentFactory(notificationFactory: NotificationFactory?) {
        pendingIntentFactory = notificationFactory
        if (playbackNotification?.isShowing() == true) {
            updateNotification()
        }
    }

    fun registerControlReceiver() {
        val filter = IntentFilter()
        filter.addAction("recordingfilelist.stop")
        filter.addAction("recordingfilelist.pause")
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        // On API 33 and later the export flag must be given; the receiver is not exported to other
        // apps.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(controlReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(controlReceiver, filter)
        }
    }

    /**
     * Exposes the service only as a PlaybackController to callers in the same process.
     */
    inner class LocalBinder : Binder() {
        val service: PlaybackController
            get() = this@AudioPlayService
    }

    override fun getPlayer(): AudioPlayer? {
        return player
    }

    override fun togglePlayPause() {
        if (isPlaying()) {
            playOrPause()
        } else {
            play()
        }
    }
}
