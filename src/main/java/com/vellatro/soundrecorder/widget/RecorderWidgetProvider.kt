/*
 * Renders and handles the recorder's home-screen widget, turning an integer state stored in
 * WidgetPrefs (idle, recording or stopping) into RemoteViews for each placed widget. Update,
 * locale-change and option-change broadcasts all go through updateWidgetViews, which reads the
 * widget's size, theme index, state and recorded time, then picks icons, bitmaps, text and colors
 * through WidgetThemeHelper. A tap comes back as a WIDGET_CLICK broadcast to this provider and
 * starts or stops recording through ActionPresenter, depending on the stored state. Showing the
 * stopping state posts a delayed task that writes idle back and asks for a refresh. Enabling and
 * disabling the widget set a shared enabled flag and register or unregister the theme and
 * launcher-color observers.
 */
package com.vellatro.soundrecorder.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.vellatro.soundrecorder.R
import com.vellatro.soundrecorder.RecorderActivity
import com.vellatro.soundrecorder.service.RecordingService
import com.transsion.soundrecorder.RecordFormatUtils
import com.transsion.soundrecorder.utils.getDimension
import com.transsion.widgetslib.util.DialogHelper
import observer.LauncherColorObserver
import observer.ThemeObserver
import helper.FastClickGuard
import app.ui.WidgetPrefs
import recorder.ActionPresenter
import app.util.RecorderUtils
import java.util.regex.Pattern

class RecorderWidgetProvider : AppWidgetProvider() {
    /**
     * Created in init for each provider instance; registered in onEnabled and unregistered in
     * onDisabled.
     */
    private val themeObserver: ThemeObserver
    private val timeObserver: LauncherColorObserver

    /**
     * Bound to the main looper, so the delayed reset in scheduleRefresh runs on the main thread.
     */
    private val handler: Handler =
        Handler(Looper.getMainLooper())

    companion object {
        // Kept in the companion so every provider instance sees the same flag; setWidgetEnabled
        // also writes it under widget_enabled_key.
        @JvmField
        var enabled: Boolean = false

        // The state is stored in prefs as an enum ordinal, so these comparisons depend on the
        // declaration order of RecordingService.State.
        val idleState: Int =
            RecordingService.State.IDLE_STATE.ordinal

        val recordingState: Int =
            RecordingService.State.RECORDING_STATE.ordinal

        private val stoppingState: Int =
            RecordingService.State.STOPPING_STATE.ordinal
    }

    /**
     * True only when at least one widget of this provider is placed; a null or empty id array
     * counts as none.
     */
    private fun hasAppWidgets(context: Context): Boolean {
        val appWidgetManager = AppWidgetManager.getInstance(context.applicationContext)
        val ids = appWidgetManager.getAppWidgetIds(
            ComponentName(
                context.applicationContext,
                RecorderWidgetProvider::class.java
            )
        )
        return ids != null && ids.isNotEmpty()
    }

    /**
     * Writes idle only when the stored state is still stopping, so calling it again or after a new
     * recording has started changes nothing.
     */
    private fun resetStateIfStopping() {
        // A missing preference reads as idle.
        val state = WidgetPrefs.getPreference("widget_state_key", Companion.idleState)
        if (state == Companion.stoppingState) {
            WidgetPrefs.putPreference("widget_state_key", Companion.idleState)
        }
    }

    private fun handleClick(context: Context) {
        // Taps the guard reports as too fast are dropped before any state is read.
        if (FastClickGuard.isFastClick()) return
        Log.w("Recorder_Widget", "onClick: context=" + context)
        if (RecorderUtils.hasMustPermissions(context)) {
            val state = WidgetPrefs.getPreference("widget_state_key", Companion.idleState)
            if (state == Companion.idleState) {
                startRecording(context)
            } else if (state == Companion.recordingState) {
                // The stored state can say recording while the presenter is not recording; in that
                // case the tap starts a new recording instead of stopping.
                if (ActionPresenter.getInstance().isRecording()) {
                    ActionPresenter.getInstance().stopRecording(true)
                } else {
                    startRecording(context)
                }
            } else {
                // Reached for stopping or any unknown stored value: it starts recording only if
                // none is running, and otherwise ignores the tap.
                if (!ActionPresenter.getInstance().isRecording()) {
                    startRecording(context)
                }
            }
        } else {
            Log.w("Recorder_Widget", "Widget no permission")
            // Without the required permissions the tap opens the main activity instead of
            // recording.
            RecorderActivity.launchMainActivity()
        }
    }

    // After the stop state has been shown for a while, go back to idle
    private fun scheduleRefresh() {
        // Each render of the stopping state posts its own task, so several may queue; the reset is
        // harmless to repeat because it only acts while the state is still stopping.
        handler.postDelayed({
            resetStateIfStopping()
            WidgetThemeHelper.refreshWidgetEnabled()
        }, 2000L)
    }

    private fun setWidgetEnabled(enabled: Boolean) {
        Log.d("Recorder_Widget", "setEnabled: " + enabled)
        RecorderWidgetProvider.enabled = enabled
        WidgetPrefs.putPreference("widget_enabled_key", RecorderWidgetProvider.enabled)
    }

    private fun getIconSizePx(context: Context, isTalkBackOn: Boolean, themeIndex: Int): Int {
        // themeIndex must be a valid index into both size-id arrays; the chosen value is cast to
        // Number, so a non-numeric result would throw ClassCastException.
        val resId = WidgetThemeHelper.selectByFlag(
            isTalkBackOn,
            WidgetThemeHelper.getSizeIdSetP()[themeIndex],
            WidgetThemeHelper.getSizeIdSetQ()[themeIndex]
        ) as Number
        // The pixel dimension is truncated to Int, not rounded.
        return context.getDimension(resId.toInt()).toInt()
    }

    private fun startRecording(context: Context) {
        val format = RecordFormatUtils.getCurrentFormat(context)
        ActionPresenter.getInstance().startRecord(
            format,
            -1L, isFromWidget = true
        )
    }

    // White text uses its own view, any other color the second title view
    private fun updateTextColor(views: RemoteViews, textColor: Int) {
        // -0x1 is the ARGB int 0xFFFFFFFF, opaque white; only that exact value selects the white
        // view, so a near-white color such as 0xFFFEFEFE goes to the colored view.
        if (textColor == -0x1) {
            views.setViewVisibility(R.id.tv_title_white, View.VISIBLE)
            views.setViewVisibility(R.id.tv_title_color, View.GONE)
            views.setTextColor(R.id.tv_title_white, textColor)
        } else {
            views.setViewVisibility(R.id.tv_title_white, View.GONE)
            views.setViewVisibility(R.id.tv_title_color, View.VISIBLE)
            views.setTextColor(R.id.tv_title_color, textColor)
        }
    }

    private fun updateWidgetViews(
        context: Context,
        views: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        // Width and height come from the host's options in dp; if a key is absent, getInt returns
        // 0.
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val appWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
        val appHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        val density = context.resources.displayMetrics.density
        Log.d(
            "Recorder_Widget",
            "appWidth=$appWidth" + "  appHeight=$appHeight  density=$density"
        )
        // When no widget info can be built, the method returns before updateAppWidget, so the
        // widget keeps whatever it showed before.
        val widgetInfo = WidgetThemeHelper.createWidgetInfo(appWidth, appHeight, density) ?: return
        val state = WidgetPrefs.getPreference("widget_state_key", Companion.idleState)
        Log.d("Recorder_Widget", "state=$state")
        // The explicit component makes the click broadcast come back to this provider, where
        // onReceive sends it to handleClick.
        val intent = Intent("os.recorder.action.WIDGET_CLICK")
        intent.component = ComponentName(context, RecorderWidgetProvider::class.java)
        // Every widget id uses request code 0 and an identical intent, so all placed widgets share
        // one PendingIntent.
        views.setOnClickPendingIntent(
            R.id.ll_widget,
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        )
        val themeConfig = WidgetPrefs.getPreference("widget_theme_key", "")
        // configIndex indexes every icon and size array below, so it must stay within their
        // bounds.
        val configIndex = WidgetThemeHelper.getThemeIndex(themeConfig)
        val isTalkBackOn = widgetInfo.isWidthCell5
        // The third argument is true for every state except recording.
        val textSize = WidgetThemeHelper.getLocaleAwareDimension(
            isTalkBackOn, context, state != Companion.recordingState, widgetInfo.isSpecialType()
        )
        // The size is applied in raw pixels, so it is not scaled again by the font scale.
        views.setTextViewTextSize(R.id.title, TypedValue.COMPLEX_UNIT_PX, textSize)
        val horizontalPaddingPx = WidgetThemeHelper.getLocaleDimensionPx(context)
        views.setViewPadding(R.id.title, horizontalPaddingPx, 0, horizontalPaddingPx, 0)
        val iconId = WidgetThemeHelper.getIconResId(configIndex, state, widgetInfo.launcherType)
        val color = context.getColor(WidgetThemeHelper.getColorResId(state, configIndex))
        views.setTextColor(R.id.title, color)
        val textColor = LauncherColorObserver.readColorSetting(context)
        updateTextColor(views, textColor)
        val iconSizePx = getIconSizePx(context, widgetInfo.isSpecialType(), configIndex)
        // In RTL layouts the icon padding moves to the right edge; in LTR it is on the left.
        if (DialogHelper.isRtl()) {
            views.setViewPadding(R.id.icon, 0, 0, iconSizePx, 0)
        } else {
            views.setViewPadding(R.id.icon, iconSizePx, 0, 0, 0)
        }
        // The when has no else branch: an unknown state skips the per-state views but the common
        // settings above are still pushed at the end.
        when (state) {
            Companion.idleState -> {
                views.setViewVisibility(R.id.title, View.VISIBLE)
                views.setViewVisibility(R.id.ll_chronograph, View.GONE)
                views.setTextViewText(R.id.title, context.resources.getString(R.string.app_name))
                val drawResId = WidgetThemeHelper.selectByFlag(
                    widgetInfo.isSpecialType(),
                    WidgetThemeHelper.getIconIdSetA()[configIndex],
                    iconId
                ) as Number
                val iconObj =
                    Icon.createWithBitmap(
                        WidgetThemeHelper.createWidgetBitmap(
                            widgetInfo,
                            drawResId.toInt(),
                            configIndex
                        )
                    )
                views.setImageViewIcon(R.id.icon_format, iconObj)
                views.setImageViewResource(
                    R.id.icon,
                    (WidgetThemeHelper.selectByFlag(
                        widgetInfo.isWidthCell5,
                        WidgetThemeHelper.getIconIdSetJ()[configIndex],
                        WidgetThemeHelper.getIconIdSetG()[configIndex]
                    ) as Number).toInt()
                )
            }

            Companion.recordingState -> {
                // The time comes from widget_time_key with a default of 0; Pattern.matches needs
                // the whole string to match, so "01:23" is drawn as a bitmap, while digits outside
                // ASCII 0-9 fall through to plain text.
                val durationInStr =
                    RecorderUtils.formatDurationLong(context, WidgetPrefs.getPreference("widget_time_key", 0L))
                // Digits-only durations are drawn as a bitmap, anything else as plain text
                if (Pattern.matches("[0-9:]+", durationInStr)) {
                    views.setViewVisibility(R.id.title, View.GONE)
                    views.setViewVisibility(R.id.ll_chronograph, View.VISIBLE)
                    val drawDimension = WidgetThemeHelper.getDimensionForState(
                        widgetInfo.isWidthCell5,
                        context,
                        widgetInfo.isSpecialType()
                    )
                    // The chronograph bitmap is drawn in the same color that was set on the title.
                    val bmpChronograph =
                        WidgetThemeHelper.createTextBitmap(context, durationInStr, drawDimension, color)
                    val iconObj = Icon.createWithBitmap(bmpChronograph)
                    views.setImageViewIcon(R.id.ll_chronograph, iconObj)
                } else {
                    views.setViewVisibility(R.id.title, View.VISIBLE)
                    views.setViewVisibility(R.id.ll_chronograph, View.GONE)
                    views.setTextViewText(R.id.title, durationInStr)
                }
                val drawResId = WidgetThemeHelper.selectByFlag(
                    widgetInfo.isSpecialType(),
                    WidgetThemeHelper.getIconIdSetB()[configIndex],
                    iconId
                ) as Number
                val iconObj =
                    Icon.createWithBitmap(
                        WidgetThemeHelper.createWidgetBitmap(
                            widgetInfo,
                            drawResId.toInt(),
                            configIndex
                        )
                    )
                views.setImageViewIcon(R.id.icon_format, iconObj)
                views.setImageViewResource(
                    R.id.icon,
                    (WidgetThemeHelper.selectByFlag(
                        widgetInfo.isWidthCell5,
                        WidgetThemeHelper.getIconIdSetK()[configIndex],
                        WidgetThemeHelper.getIconIdSetH()[configIndex]
                    ) as Number).toInt()
                )
            }

            Companion.stoppingState -> {
                views.setViewVisibility(R.id.title, View.VISIBLE)
                views.setViewVisibility(R.id.ll_chronograph, View.GONE)
                views.setTextViewText(R.id.title, context.resources.getString(R.string.muti_stop))
                val drawResId = WidgetThemeHelper.selectByFlag(
                    widgetInfo.isSpecialType(),
                    WidgetThemeHelper.getIconIdSetC()[configIndex],
                    iconId
                ) as Number
                val bitmap = WidgetThemeHelper.createWidgetBitmap(
                    widgetInfo,
                    drawResId.toInt(),
                    configIndex
                )
                // Unlike the other two states, this branch sets the bitmap directly rather than
                // wrapping it in an Icon.
                views.setImageViewBitmap(R.id.icon_format, bitmap)
                views.setImageViewResource(
                    R.id.icon,
                    (WidgetThemeHelper.selectByFlag(
                        widgetInfo.isWidthCell5,
                        WidgetThemeHelper.getIconIdSetL()[configIndex],
                        WidgetThemeHelper.getIconIdSetI()[configIndex]
                    ) as Number).toInt()
                )
                // Every time the stopping state is drawn, a reset to idle is queued after 2000 ms.
                scheduleRefresh()
            }
        }
        // Pushes the full view set for this id, replacing what the host showed.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetId: Int, newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        Log.w("Recorder_Widget", "onAppWidgetOptionsChanged: id=" + appWidgetId)
        // A new RemoteViews from the layout on each call, so no actions from an earlier render
        // carry over.
        val views = RemoteViews(context.packageName, R.layout.widget_recorder)
        updateWidgetViews(context.applicationContext, views, appWidgetManager, appWidgetId)
    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        // Any exception here is only logged, so a failure in one step skips the steps after it.
        try {
            setWidgetEnabled(false)
            themeObserver.unregister()
            timeObserver.unregister()
            resetStateIfStopping()
            WidgetThemeHelper.clearBitmapCache()
        } catch (e: Exception) {
            Log.d("Recorder_Widget", "onDisabled: $e")
        }
    }

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        try {
            setWidgetEnabled(true)
            resetStateIfStopping()
            // Sent before the observers are registered.
            context?.sendBroadcast(Intent("os.recorder.action.UPDATE_WIDGETS_TIME"))

            themeObserver.register()
            // Invoked directly once after registering; the UPDATE_THEME broadcast makes the same
            // call.
            themeObserver.onChange(true)
            timeObserver.register()
        } catch (e: Exception) {
            Log.d("Recorder_Widget", "onEnabled: $e")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.w("Recorder_Widget", "onReceive: intent=" + intent)
        // Both actions rebuild every placed widget here instead of in super, so a locale change
        // re-reads strings such as app_name.
        if (intent.action == "android.appwidget.action.APPWIDGET_UPDATE" || intent.action == "android.intent.action.LOCALE_CHANGED") {
            val appWidgetManager =
                AppWidgetManager.getInstance(context.applicationContext)
            val componentName = ComponentName(
                context.applicationContext,
                RecorderWidgetProvider::class.java
            )
            val appWidgetIds = appWidgetManager?.getAppWidgetIds(componentName)

            if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
        } else if (intent.action == "os.recorder.action.WIDGET_CLICK") {
            handleClick(context)
        } else if (intent.action == "os.recorder.action.UPDATE_THEME") {
            themeObserver.onChange(true)
        } else if (intent.action == "os.recorder.action.SET_ENABLED") {
            // Recomputes the enabled flag from whether any widget is currently placed.
            setWidgetEnabled(hasAppWidgets(context))
        } else {
            // The base AppWidgetProvider dispatches the remaining widget actions, such as enable,
            // disable and option changes, to the matching callbacks.
            super.onReceive(context, intent)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Each id gets its own RemoteViews, sized from that widget's own options.
        appWidgetIds.forEach { appWidgetId ->
            val views = RemoteViews(context.packageName, R.layout.widget_recorder)
            updateWidgetViews(
                context.applicationContext, views, appWidgetManager, appWidgetId
            )
        }
    }

    /**
     * Both observers are built per instance, before any callback can use them.
     */
    init {
        themeObserver =
            ThemeObserver()
        timeObserver =
            LauncherColorObserver()
    }
}
