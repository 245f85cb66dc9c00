/*
 * Posts the running notification as soon as the notifier is built and hands it to the listener,
 * which can use it to keep its service in the foreground. update swaps the task info that
 * showResult reads later. showResult or cancel then take the running notification down and tell
 * the listener again. The listener only ever hears of the running id; the result notification goes
 * straight to the notification manager.
 */
package com.transsion.soundrecorder.service.excerpt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.transsion.soundrecorder.R

/**
 * The notifications of one AI summary task: an ongoing one while it runs (the service runs in the
 * foreground with it), then the result.
 */
class ExcerptNotifier(
    private val context: Context,
    private var info: ExcerptInfo,
    private val listener: NotifierListener
) {
    /**
     * Receives the running id: posted once from init, and cancelled from showResult and from
     * cancel.
     */
    interface NotifierListener {
        fun onNotificationCancelled(notificationId: Int)
        fun onNotificationPosted(notificationId: Int, notification: Notification)
    }

    companion object {
        private const val CHANNEL_ID = "ExcerptSummary"
        /**
         * The running and result notifications use separate ids so that the running one can be
         * cancelled without touching the result. A later notifier reuses both ids and replaces
         * what an earlier one posted.
         */
        private const val RUNNING_ID = 4
        private const val RESULT_ID = 5
    }

    private val manager = context.getSystemService(NotificationManager::class.java)!!

    init {
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.excerpt_channel_name),
                NotificationManager.IMPORTANCE_LOW)
        )
        // The progress is indeterminate because no amount of work is known. Ongoing keeps the user
        // from swiping it away while the task runs.
        val notification = builder(context.getString(R.string.excerpt_running, info.recorderItem.title))
            .setOngoing(true).setProgress(0, 0, true).build()
        manager.notify(RUNNING_ID, notification)
        listener.onNotificationPosted(RUNNING_ID, notification)
    }

    private fun builder(text: String): Notification.Builder {
        return Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
    }

    /**
     * Only the stored info changes; nothing on screen is redrawn until showResult reads it.
     */
    fun update(info: ExcerptInfo) {
        this.info = info
    }

    /** Ends the running notification and, when show is true, posts the result of the task. */
    fun showResult(show: Boolean) {
        manager.cancel(RUNNING_ID)
        listener.onNotificationCancelled(RUNNING_ID)
        if (!show) {
            return
        }
        val title = info.recorderItem.title
        // Only asrState 1 counts as success; any other value shows the failure text with the title
        // and errorCode.
        val text = if (info.asrState == 1) context.getString(R.string.excerpt_done, title)
        else context.getString(R.string.excerpt_failed, title, info.errorCode)
        manager.notify(RESULT_ID, builder(text).setAutoCancel(true).build())
    }

    /**
     * Removes both notifications, but the listener is told only about the running id.
     */
    fun cancel() {
        manager.cancel(RUNNING_ID)
        manager.cancel(RESULT_ID)
        listener.onNotificationCancelled(RUNNING_ID)
    }
}
