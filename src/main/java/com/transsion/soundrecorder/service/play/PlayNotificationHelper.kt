/*
 * Builds the ongoing playback notification for the recorder's player and tells a registered
 * callback when it is posted or should be cancelled. The constructor creates the "MainPlayer"
 * channel when SystemUtils.isEnabled() and builds the pause, resume and stop buttons once, so each
 * post only picks from them. showPlaybackNotification picks pause or resume by the playing flag,
 * appends stop, and hands the list to postNotification, which fills a fresh builder and notifies.
 * showPlaybackNotification posts under id 2, the id that isShowing and cancel refer to.
 */
package com.transsion.soundrecorder.service.play

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.utils.SystemUtils

internal class PlayNotificationHelper(private val context: Context) {

    /**
     * Lets the owner react to posts and cancels; this class passes id 2 to both callbacks.
     */
    interface PlayNotificationCallback {
        fun onNotificationPosted(notificationId: Int, notification: Notification)
        fun onNotificationCancelled(notificationId: Int)
    }

    private var listener: PlayNotificationCallback? = null
    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val pauseAction: Notification.Action
    private val resumeAction: Notification.Action
    private val stopAction: Notification.Action

    init {
        createChannel()
        // The explicit package keeps the broadcast inside this app; pause and resume share this
        // one PendingIntent, so either button sends the same pause action.
        val intent = Intent().apply {
            action = "recordingfilelist.pause"
            setPackage(context.packageName)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        pauseAction = Notification.Action(
            R.drawable.play_pause_selector,
            context.getString(R.string.play_pause),
            pendingIntent,

            )
        resumeAction = Notification.Action(
            R.drawable.play_pause_selector,
            context.getString(R.string.play_play),
            pendingIntent,
        )

        // Reusing the intent with another action gives a PendingIntent distinct from the pause one
        // even though both use request code 0, because the action takes part in intent matching.
        intent.action = "recordingfilelist.stop"
        val stopPending = PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )
        stopAction = Notification.Action(
            R.drawable.stop_notification_selector,
            context.getString(R.string.play_stop),
            stopPending
        )
    }

    /**
     * A new builder for each post means buttons from an earlier notification never carry over; the
     * channel id is set only when createChannel made that channel.
     */
    private fun createBuilder(): Notification.Builder {
        return Notification.Builder(context).apply {
            setSmallIcon(R.drawable.audio_record_icon)
            setContentTitle(context.getString(R.string.app_name))
            setVisibility(Notification.VISIBILITY_PUBLIC)
            setLocalOnly(true)
            if (SystemUtils.isEnabled()) {
                setChannelId("MainPlayer")
            }
        }
    }

    private fun createChannel() {
        if (SystemUtils.isEnabled()) {
            val channelName = context.getString(R.string.notification_play_name)
            val channel =
                NotificationChannel(
                    "MainPlayer",
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            channel.run {
                setShowBadge(true)
                enableLights(false)
                enableVibration(false)
                setSound(null, null)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Removes nothing from the status bar itself; it only tells the listener to handle cancelling
     * id 2.
     */
    fun cancel() {
        listener?.onNotificationCancelled(2)
    }

    /**
     * Scans this app's active notifications for id 2 and returns false when none is listed.
     */
    fun isShowing(): Boolean {
        var isShowing = false
        notificationManager.activeNotifications.forEach { statusBarNotification ->
            if (statusBarNotification.id == 2) {
                isShowing = true
                return@forEach
            }
        }
        return isShowing
    }

    fun setListener(listener: PlayNotificationCallback?) {
        this.listener = listener
    }

    fun postNotification(
        contentText: String,
        notificationId: Int,
        pendingIntent: PendingIntent,
        actions: List<Notification.Action>
    ) {
        val builder = createBuilder().apply {
            setContentText(contentText)
            actions.forEach {
                addAction(it)
            }
            setContentIntent(pendingIntent)
        }
        val notification = builder.build().apply {
            flags = this.flags or Notification.FLAG_ONGOING_EVENT
        }

        // Any exception from notify or the listener is printed and dropped, and the listener is
        // skipped when notify throws, so callers get no failure signal.
        try {
            notificationManager.notify(notificationId, builder.build())
            listener?.onNotificationPosted(2, notification)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Example: isPlaying true gives [pause, stop] and false gives [resume, stop]; the title goes
     * in as the content text, while the app name stays the notification title.
     */
    fun showPlaybackNotification(title: String, isPlaying: Boolean, pendingIntent: PendingIntent) {
        val actions = ArrayList<Notification.Action>()
        if (isPlaying) {
            actions.add(pauseAction)
        } else {
            actions.add(resumeAction)
        }
        actions.add(stopAction)
        postNotification(title, 2, pendingIntent, actions)
    }

}
