package com.transsion.soundrecorder.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatSeekBar

/**
 * Asks the parent not to intercept touch events once a touch goes down on this view.
 */
class FixedSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatSeekBar(context, attrs, defStyleAttr) {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // Parent may be null when detached. Nothing here re-allows interception during the
                // gesture.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        // Null events are also forwarded.
        return super.onTouchEvent(event)
    }
}
