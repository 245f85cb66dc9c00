/*
 * Keeps one app-wide binding to AudioPlayService and exposes its playback state to the UI as
 * LiveData. bindAndPlay stores the chosen item and binds. When the binding arrives,
 * onServiceConnected registers the listener and notification factory and then hands over the item,
 * which starts playback. Service callbacks come back through playerListener into playingState and
 * the Event streams. Playback calls do nothing while unbound, and unbindPlayService clears the
 * stored item and the bound flag even if unbinding fails.
 */
package com.transsion.soundrecorder.service.play

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.vellatro.soundrecorder.RecorderApplication
import com.transsion.soundrecorder.base.Event
import java.io.File
import notification.NotificationFactory
import playback.PlayerListener
import app.recording.RecorderItem
import app.util.AudioPlayer

class AudioPlayServiceConnection(private val applicationContext: Context) {
    private val tag = "AudioPlayServiceConnection"

    /**
     * Starts at false so observers see a value before any binding exists.
     */
    val playingState = MutableLiveData<Boolean>().also { it.setValue(false) }
    /**
     * Also fires from checkRecordingFile when the item's file is gone.
     */
    val completedEvents = MutableLiveData<Event<Unit>>()
    val dismissalEvents = MutableLiveData<Event<Boolean>>()
    val resetEvents = MutableLiveData<Event<Unit>>()
    val currentItemEvents = MutableLiveData<Event<RecorderItem>>()

    var isBound = false
        private set

    /**
     * Item chosen by bindAndPlay or last reported by the service; cleared on unbind.
     */
    private var recorderItem: RecorderItem? = null
    private var notificationFactory: NotificationFactory? = null
    /**
     * Item changes are pushed to currentItemEvents only while this is true.
     */
    var isActive = false
        private set
    private var playService: PlaybackController? = null

    private val playerListener = object : PlayerListener {

        override fun onPlaybackCompleted() {
            completedEvents.setValue(Event(Unit))
        }

        override fun onItemChanged(currentItem: RecorderItem) {
            // Compares by id, so a report for the same id only refreshes playingState.
            if (recorderItem == null || currentItem.id != recorderItem!!.id) {
                recorderItem = currentItem
                if (isActive) {
                    currentItemEvents.setValue(Event(recorderItem!!))
                }
            }
            playingState.setValue(true)
        }

        override fun onPaused() {
            playingState.setValue(false)
        }

        override fun onDismissed(byUser: Boolean) {
            playingState.setValue(false)
            dismissalEvents.setValue(Event(byUser))
        }

        override fun onReset() {
            resetEvents.setValue(Event(Unit))
        }
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            try {
                // A binder of any other type returns early and leaves the connection unbound.
                val binder: AudioPlayService.LocalBinder? = if (service is AudioPlayService.LocalBinder) {
                    service as AudioPlayService.LocalBinder
                } else {
                    null
                }
                if (binder === null) {
                    return
                }
                playService = binder.service
                isBound = true

                playService?.let {
                    // register listener and notification factory
                    it.setPlayerListener(playerListener)
                    it.setPendingIntentFactory(notificationFactory)
                }
                // Binding is asynchronous, so the item stored by bindAndPlay is handed over only
                // now, which starts its playback.
                refreshPlaybackState()
            } catch (e: Exception) {
                Log.e(tag, "onServiceConnected, e = ${e.message}")
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            // Only the flag is reset; playService keeps its reference until unbindPlayService.
            isBound = false
        }
    }

    private fun refreshPlaybackState() {
        if (isBound && recorderItem != null) {
            playService?.setRecorderItem(recorderItem!!)
        }
    }

    fun setNotificationFactory(notificationFactory: NotificationFactory?) {
        this.notificationFactory = notificationFactory
        if (isBound) {
            playService?.setPendingIntentFactory(notificationFactory)
        }
    }

    fun activate() {
        isActive = true
    }

    fun deactivate() {
        isActive = false
    }

    fun seekTo(position: Int) {
        if (!isBound) return
        playService?.seekTo(position)
    }

    fun togglePlayPause() {
        if (!isBound) return
        playService?.togglePlayPause()
    }

    fun checkRecordingFile() {
        recorderItem?.let {
            // A missing file or a directory at the item's path ends playback and is reported as
            // completion.
            val file = File(it.data)
            if (!file.exists() || file.isDirectory) {
                unbindPlayService()
                completedEvents.setValue(Event(Unit))
            }
        }
    }

    fun bindAndPlay(item: RecorderItem?) {
        if (item === null) {
            return
        }
        // The same item resumes without reloading.
        if (item == recorderItem) {
            play()
            return
        }
        recorderItem = item
        // When unbound, playback starts later in onServiceConnected; when bound, the service
        // switches items at once.
        if (!isBound) {
            val intent = Intent(applicationContext, AudioPlayService::class.java)
            try {
                applicationContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            } catch (r: Throwable) {
                r.printStackTrace()
            }
        } else {
            refreshPlaybackState()
        }
    }

    fun unbindPlayService() {
        try {
            if (isBound) {
                // The factory and listener are detached before unbinding so the service stops
                // calling back here.
                setNotificationFactory(null)
                playService?.setPlayerListener(null)
                playService = null
                applicationContext.unbindService(serviceConnection)
                playingState.setValue(false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs even if unbinding throws, so the next bindAndPlay binds again.
            recorderItem = null
            isBound = false
        }
    }

    fun getCurrentPosition(): Int {
        if (!isBound) return 0
        return playService?.getCurrentPosition() ?: 0
    }

    /**
     * True only for the stored item while bound.
     */
    fun isPlayingItem(id: Long) = recorderItem?.id == id && isBound

    fun isPlaying(): Boolean {
        if (!isBound) return false
        return playService?.isPlaying() ?: false
    }

    fun play() {
        if (!isBound) return
        playService?.play()
    }

    fun getPlayer(): AudioPlayer? {
        if (!isBound) {
            return null
        }
        return playService?.getPlayer()
    }

    companion object {
        /**
         * Created on first use with the application's context, not an activity's.
         */
        private val instanceLazy = lazy {
            AudioPlayServiceConnection(RecorderApplication.app().applicationContext)
        }

        @JvmStatic
        fun getInstance() = instanceLazy.value
    }
}
