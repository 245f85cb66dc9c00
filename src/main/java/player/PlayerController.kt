/*
 * Connects a list of recordings to the audio play service and reports playback to one
 * ServiceCallback. It starts or toggles playback for an item and observes the service's playing
 * state and events on the given lifecycle owner. While audio plays, a main-looper handler posts a
 * progress tick every 10 ms, and each tick sends the current position to the callback.
 * getPlayerState reports only NONE until registerObservers has run; setCurrentItem calls
 * registerObservers for a new item, and stop, play and unregisterObservers undo it.
 */
package player

import android.app.PendingIntent
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import app.recording.RecorderItem
import app.util.AudioPlayer
import com.transsion.soundrecorder.base.observeEventForScope
import com.transsion.soundrecorder.play.PlayActivity
import com.transsion.soundrecorder.service.play.AudioPlayServiceConnection
import ipc.ServiceCallback
import notification.NotificationFactory

class PlayerController(private var context: Context?, private val lifecycleOwner: LifecycleOwner) {

    /**
     * All playback queries and commands below go through this connection from
     * AudioPlayServiceConnection.getInstance().
     */
    private val player = AudioPlayServiceConnection.getInstance()

    var playbackListener: ServiceCallback? = null

    fun registerCallback(callback: ServiceCallback?) {
        playbackListener = callback
    }

    /**
     * True from registerObservers until unregisterObservers; while it is false, getPlayerState
     * reports NONE.
     */
    private var observing = false

    /**
     * Runs on the main looper, so progress ticks and the callback calls they make happen on the
     * main thread.
     */
    private val handler : Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_PROGRESS_TICK -> {
                    onProgressTick()
                }
            }
        }
    }

    enum class PlayerState {
        PLAYERSTATE_NONE,
        PLAYERSTATE_PLAYING,
        PLAYERSTATE_PAUSED
    }

    private val playingObserver = Observer<Boolean> { playing ->
        onPlayingChanged(playing)
    }

    private val stopObserver = Observer<Boolean> {
        onStopRequested(it)
    }

    private val completionObserver =  Observer<Unit> { voidResult ->
        onPlaybackEnded(voidResult)
    }

    private val stateObserver = Observer<Unit> { state ->
        onItemChanged(state)
    }

    private fun onProgressTick() {
        updateProgress()
    }

    /**
     * A dismissal event calls onError and unbinds the play service; the Boolean it carries is not
     * used.
     */
    private fun onStopRequested(b : Boolean) {
        playbackListener?.onError()
        player.unbindPlayService()
    }

    private fun onItemChanged(state: Unit) {
        playbackListener?.onError()
    }

    /**
     * Becoming true starts the progress loop. After a stop, the next tick posts nothing more
     * because isPlaying is false.
     */
    private fun onPlayingChanged(playing: Boolean) {
        if (playing) {
            updateProgress()
            playbackListener?.onConnected()
        } else {
            playbackListener?.onDisconnected()
        }
    }

    private fun onPlaybackEnded(state: Unit) {
        playbackListener?.onError()
    }

    /**
     * Each call posts the next tick only while the player is playing, so the loop ends by itself
     * once playback pauses or stops. removeMessages in stop, play and setCurrentItem cancels a
     * tick that is already queued.
     */
    private fun updateProgress() {
        if (player.isPlaying()) {
            playbackListener?.onStateChanged(player.getCurrentPosition())
            handler.sendEmptyMessageDelayed(MSG_PROGRESS_TICK, PROGRESS_UPDATE_INTERNAL.toLong())
        }
    }

    /**
     * Reports connected or disconnected only when id is the item the player holds; any other id,
     * such as NO_ID, reports onError.
     */
    private fun updatePlaybackState(id: Long) {
        if (player.isPlayingItem(id)) {
            if (player.isPlaying()) {
                updateProgress()
                playbackListener?.onConnected()
            } else {
                playbackListener?.onDisconnected()
            }
        }else {
            playbackListener?.onError()
        }
    }

    /**
     * Stops playing and stops observing the player.
     */
    fun stop() {
        player.unbindPlayService()
        handler.removeMessages(MSG_PROGRESS_TICK)
        // NO_ID takes updatePlaybackState into its onError branch unless the player holds an item
        // whose id is -1.
        updatePlaybackState(NO_ID)
        unregisterObservers()
    }

    fun stopCurrent() {
        player.unbindPlayService()
    }
    fun getPlayerState(itemTag: Long): PlayerState {
        val state = PlayerState.PLAYERSTATE_NONE
        // NONE unless observers are registered and the player holds itemTag; otherwise PLAYING or
        // PAUSED, depending on isPlaying.
        if (!observing) return state
        if (!player.isPlayingItem(itemTag)) return state
        return if (player.isPlaying()) {
            PlayerState.PLAYERSTATE_PLAYING
        } else {
            PlayerState.PLAYERSTATE_PAUSED
        }
    }

    fun getAudioPlayer(): AudioPlayer? {
        return player.getPlayer()
    }

    /**
     * Hands the item to PlayActivity instead of playing it here. Queued ticks are cancelled and
     * observers removed first, so this controller stops reporting. Does nothing once release has
     * cleared the context.
     */
    fun play(recorderItem: RecorderItem) {
        context?.apply {
            handler.removeMessages(MSG_PROGRESS_TICK)
            playbackListener?.onError()
            unregisterObservers()
            PlayActivity.start(this, recorderItem)
        }
    }

    fun isActive(): Boolean {
        return player.isActive
    }

    fun registerObservers() {
        player.apply {
            playingState.observe(lifecycleOwner, playingObserver)
            dismissalEvents.observeEventForScope(lifecycleOwner, lifecycleOwner.toString(), stopObserver)
            resetEvents.observeEventForScope(lifecycleOwner, lifecycleOwner.toString(), completionObserver)
            completedEvents.observeEventForScope(lifecycleOwner, lifecycleOwner.toString(), stateObserver)
        }
        observing = true
    }

    /**
     * Play recording, notification will be showing
     */
    fun setCurrentItem(recorderItem: RecorderItem): Boolean {
        // For the item already held, it only toggles pause and resume and returns false; for any
        // other item it starts playback and returns true.
        if (player.isPlayingItem(recorderItem.id)) {
            player.togglePlayPause()
            return false
        } else {
            handler.removeMessages(MSG_PROGRESS_TICK)
            playbackListener?.onError()
            registerObservers()
            player.bindAndPlay(recorderItem)
            // The factory reads context and playbackListener when a notification asks for an
            // intent, so after release it returns null. Request code 0 gives every item the same
            // PendingIntent, which FLAG_UPDATE_CURRENT updates in place.
            player.setNotificationFactory(object : NotificationFactory {
                override fun createPendingIntent(recorderItem: RecorderItem): PendingIntent? {
                    if (context == null) {
                        return null
                    }
                    return PendingIntent.getActivity(
                        context,
                        0,
                        playbackListener?.intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                }
            })
            return true
        }
    }

    /**
     * After release, play does nothing and the notification factory returns null; observers stay
     * registered until unregisterObservers runs.
     */
    fun release() {
        playbackListener = null
        player.unbindPlayService()
        context = null
    }

    fun unregisterObservers() {
        player.playingState.removeObservers(lifecycleOwner)
        player.resetEvents.removeObservers(lifecycleOwner)
        player.dismissalEvents.removeObservers(lifecycleOwner)
        observing = false
    }

    companion object {
        private const val MSG_PROGRESS_TICK = 1
        /**
         * Delay in milliseconds between progress ticks.
         */
        private const val PROGRESS_UPDATE_INTERNAL:Int = 10
        private const val NO_ID = -1L
    }
}
