package com.transsion.soundrecorder.play

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.recording.RecorderItem

/**
 * The player screen for one recording (extra "play_data"). Smallest version, written by the speech
 * helper for the recognition notification; the player helper's screen replaces it.
 */
class PlayActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_ITEM = "play_data"

        private fun intent(context: Context, item: RecorderItem) =
            Intent(context, PlayActivity::class.java).putExtra(EXTRA_ITEM, item)

        fun start(context: Context, item: RecorderItem) {
            context.startActivity(intent(context, item).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /** Opens the recording's screen; isComplete tells whether its recognition has finished. */
        fun createPendingIntent(context: Context, item: RecorderItem, isComplete: Boolean): PendingIntent =
            PendingIntent.getActivity(context, item.id.toInt(), intent(context, item).putExtra("recognize_done", isComplete),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
