/*
 * Drives an outer-screen recorder widget. onUpdate gives each widget id a TranRemoteView whose
 * stub hosts OuterRecordView content and whose button sends a broadcast back to this provider.
 * onReceive routes that broadcast to handleClick and passes every other action to the
 * AppWidgetProvider base. handleClick ignores rapid repeat taps, then combines the stored widget
 * state with ActionPresenter's live recording status to start a recording, stop and save one, or
 * do nothing. Without the required permissions it sends a bundle to the stub view through
 * ComponentRouter instead.
 */
package com.vellatro.soundrecorder.outerscreen

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import com.vellatro.soundrecorder.R
import com.vellatro.soundrecorder.widget.RecorderWidgetProvider
import com.transsion.secondaryhome.TranRemoteView
import com.transsion.soundrecorder.RecordFormatUtils
import com.transsion.soundrecorder.secondarywidget.view.OuterRecordView
import com.transsion.soundrecorder.tracker.TrackEvents
import app.ui.WidgetPrefs
import helper.FastClickGuard
import recorder.ActionPresenter
import router.ComponentRouter
import app.util.RecorderUtils

class OuterRecordProvider : AppWidgetProvider() {

    companion object {
        private const val TAG = "OuterRecordProvider"
        /**
         * buildRemoteViews sets this action on the button's intent and onReceive matches it, so
         * the two must stay equal.
         */
        private const val ACTION_OUTER_SCREEN_CLICK = "os.recorder.action.OUTER_SCREEN_CLICK"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Putting the constant first means an intent with a null action simply falls through to
        // the base class.
        if (ACTION_OUTER_SCREEN_CLICK == intent.action) {
            handleClick(context)
        } else {
            super.onReceive(context, intent)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray?
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // A null id array updates nothing, and each id gets its own freshly built RemoteViews.
        appWidgetIds?.forEach { appWidgetId ->
            appWidgetManager.updateAppWidget(appWidgetId, buildRemoteViews(context))
        }
    }

    private fun buildRemoteViews(context: Context): RemoteViews {
        val remoteViews =
            TranRemoteView(context.packageName, R.layout.layout_outer_record_provider)
        // The stub class is set before addContent is invoked on the same stub id, with the item
        // layout as that call's argument.
        remoteViews.setStubClass(R.id.full_view_stub, OuterRecordView::class.java.name)
        remoteViews.invokeStubMethod(R.id.full_view_stub, "addContent", R.layout.outer_record_item)

        val intent = Intent()
        intent.action = ACTION_OUTER_SCREEN_CLICK
        // The explicit component makes the broadcast reach this provider rather than any receiver
        // listening for the action.
        intent.component = ComponentName(context, OuterRecordProvider::class.java)
        // The request code is always 0 and the intent is identical, so every widget shares one
        // PendingIntent.
        remoteViews.setOnClickPendingIntent(
            R.id.button,
            PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        )
        return remoteViews
    }

    private fun handleClick(context: Context) {
        // A tap that FastClickGuard reports as too quick is dropped before any state is read.
        if (FastClickGuard.isFastClick()) {
            return
        }
        Log.d(TAG, "onClick: context=$context")
        if (RecorderUtils.hasMustPermissions(context)) {
            // A missing preference counts as idle, and reading the value as Number accepts any
            // numeric type that was stored.
            val widgetState = (WidgetPrefs.getPreference(
                "widget_state_key", RecorderWidgetProvider.idleState
            ) as Number).toInt()
            if (widgetState == RecorderWidgetProvider.idleState) {
                startRecording(context)
            } else if (widgetState == RecorderWidgetProvider.recordingState) {
                // The stored state can say recording while the presenter is not recording; in that
                // case a new recording starts.
                if (!ActionPresenter.getInstance().isRecording()) {
                    startRecording(context)
                } else {
                    val currentRecordTime = ActionPresenter.getInstance().getRecordDuration()
                    // A tap at a duration of 1000 or less is ignored and recording continues: 800
                    // does nothing, while 1500 logs the save event and calls stopRecording(true).
                    if (currentRecordTime > 1000L) {
                        TrackEvents.trackSaveOutScreen()
                        ActionPresenter.getInstance().stopRecording(true)
                    }
                }
            } else {
                // For any other stored state, a tap only starts a recording when none is running.
                if (!ActionPresenter.getInstance().isRecording()) {
                    startRecording(context)
                }
            }
        } else {
            Log.d(TAG, "Widget no permission")
            // The bundle carrying permission_key=false goes to the stub view, identified by its id
            // and by this provider's component.
            val bundle = Bundle()
            bundle.putBoolean("permission_key", false)
            ComponentRouter.getInstance()
                .notifyView(
                    context,
                    R.id.full_view_stub,
                    R.id.full_view_stub,
                    ComponentName(
                        context.packageName,
                        OuterRecordProvider::class.java.name
                    ),
                    bundle
                )
        }
    }

    /**
     * Logs the restart event, then starts recording in the currently configured format, with -1L
     * and the outer-screen flag set.
     */
    private fun startRecording(context: Context) {
        TrackEvents.trackRestartOutScreen()
        val format = RecordFormatUtils.getCurrentFormat(context)
        ActionPresenter.getInstance().startRecord(format, -1L, fromOuterScreen = true)
    }
}
