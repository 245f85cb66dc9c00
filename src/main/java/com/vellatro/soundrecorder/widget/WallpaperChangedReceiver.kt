package com.vellatro.soundrecorder.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * A new wallpaper can bring a new theme and launcher text colour: the widgets are asked to redraw.
 */
class WallpaperChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every broadcast redraws; the intent's action and extras are not read.
        refresh()
    }

    companion object {
        /**
         * Java can call refresh() directly, outside a broadcast.
         */
        @JvmStatic
        fun refresh() {
            WidgetThemeHelper.sendUpdateThemeBroadcast()
        }
    }
}
