/*
 * Keeps one notification, id 3, showing speech-recognition progress for a single recording, and
 * passes each posted notification to an optional callback. The constructor creates one
 * NotificationCompat builder, and every updateProgress call reuses it, resetting title, buttons,
 * text, tap target and ongoing state each time. The "SpeechRecognizer" channel, and its id on the
 * builder, are used only when SystemUtils.isEnabled(). The only button sends a
 * "speechrecognizer.pause" broadcast limited to this app's package.
 */
package com.transsion.soundrecorder.service.recognizer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.recording.RecorderItem
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.play.PlayActivity
import com.transsion.soundrecorder.utils.SystemUtils

class SpeechNotificationHelper(private val context: Context,
                               private val recorderItem: RecorderItem) {
    interface SpeechNotificationCallback {
        fun onNotificationPosted(notificationId: Int, notification: Notification?)
    }
    private var listener: SpeechNotificationCallback? = null
    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val pauseAction: NotificationCompat.Action
    private val builder: NotificationCompat.Builder

    init {
        // Building before createChannel works because the builder only stores the channel id; the
        // channel only has to exist by the time notify runs.
        builder = createBuilder()
        createChannel()
        val intent = Intent().apply {
            action = "speechrecognizer.pause"
            setPackage(context.packageName)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE
        )

        // This button uses the stop icon and stop label but fires the pause broadcast built above.
        pauseAction = NotificationCompat.Action(
            R.drawable.stop_notification_selector,
            context.getString(R.string.speech_dlg_stop),
            pendingIntent,
        )

    }

    private fun createBuilder(): NotificationCompat.Builder {
        return NotificationCompat.Builder(context).apply {
            setSmallIcon(R.drawable.audio_record_icon)
            setContentTitle(context.getString(R.string.app_name))
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setLocalOnly(true)
            if (SystemUtils.isEnabled()) {
                setChannelId("SpeechRecognizer")
            }
        }
    }

    private fun createChannel() {
        if (SystemUtils.isEnabled()) {
            val channelName = context.getString(R.string.notification_speech_name)
            val channel =
                NotificationChannel(
                    "SpeechRecognizer",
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
    fun setListener(listener: SpeechNotificationCallback?) {
        this.listener = listener
    }
    /**
     * Example: progress 40 gives the developing text formatted with 40, one button and an ongoing
     * notification; 100 or above gives the done text, no buttons, auto-cancel and a notification
     * the user can swipe away.
     */
    fun updateProgress(progress: Int) {
        builder.setContentTitle(context.getString(R.string.speech_dlg_title))
        builder.clearActions()
        val isComplete = progress >= 100

        if (isComplete) {
            builder.setContentText(context.getString(R.string.speech_recognizer_done))
            builder.setAutoCancel(true)
        } else {
            // addAction appends on the reused builder, so repeated updates keep adding pause
            // buttons unless clearActions() clears them.
            builder.addAction(pauseAction)
            builder.setContentText(context.getString(R.string.speech_recognizer_developing, progress))
        }
        // The tap target is rebuilt on every update because the completion flag passed to
        // PlayActivity changes once progress reaches 100.
        builder.setContentIntent(PlayActivity.createPendingIntent(context, recorderItem, isComplete))
        builder.setOngoing(!isComplete)
        val notification = builder.build()
        // Exceptions from notify are printed and swallowed, and the listener is skipped in that
        // case.
        try {
            notificationManager.notify(3, notification)
            listener?.onNotificationPosted(3, notification)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
