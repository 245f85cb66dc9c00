/*
 * Turns a short touch into a click and signals PlaybackEventBus around each touch. It sends false
 * when the finger goes down and true when the touch ends by release or cancel.
 */
package com.transsion.soundrecorder.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.appcompat.widget.AppCompatTextView

import com.transsion.soundrecorder.play.PlaybackEventBus

class SelectableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Wall-clock time of the last press in milliseconds, compared against the time at release.
     */
    private var lastTouchTime = 0L

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchTime = System.currentTimeMillis()
                PlaybackEventBus.notifyUpdate(false)
            }
            MotionEvent.ACTION_UP -> {
                // if touch not long press, handle click action
                if (System.currentTimeMillis() - lastTouchTime < ViewConfiguration.getLongPressTimeout()) {
                    // For example, if the long-press timeout were 500 ms, a release 300 ms after
                    // the press would count as a click and drop focus.
                    callOnClick()
                    clearFocus()
                }
                PlaybackEventBus.notifyUpdate(true)
            }
            MotionEvent.ACTION_CANCEL -> {
                // Sending true on cancel means the false sent at press is always followed by true.
                PlaybackEventBus.notifyUpdate(true)
            }
        }
        return super.onTouchEvent(event)
    }
}
