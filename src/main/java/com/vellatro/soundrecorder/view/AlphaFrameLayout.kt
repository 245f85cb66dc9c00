/*
 * FrameLayout that dims while pressed, passing each touch event to an AlphaViewHelper before
 * FrameLayout's own handling.
 */
package com.vellatro.soundrecorder.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Des: FrameLayout with dynamic alpha display
 */
class AlphaFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val alphaViewHelper: AlphaViewHelper = AlphaViewHelper(this, attrs)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        alphaViewHelper.onTouchEvent(event)
        // Super claims ACTION_DOWN only if the layout is clickable, and otherwise the UP or CANCEL
        // that restores full alpha never reaches this method.
        return super.onTouchEvent(event)
    }

}
