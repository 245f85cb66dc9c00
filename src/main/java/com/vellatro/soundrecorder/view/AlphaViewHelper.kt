/*
 * Sets a view's alpha on touch. press_alpha is read once and is 0.2 if not given in XML;
 * onTouchEvent dims to it on down and restores full alpha on up or cancel.
 */
package com.vellatro.soundrecorder.view

import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.transsion.soundrecorder.R

/**
 * Des: auxiliary class
 */
class AlphaViewHelper(private val view: View, attrs: AttributeSet? = null) {

    private val pressAlpha: Float
    companion object {
        private const val PRESS_ALPHA = 0.2f
        private const val MAX_ALPHA = 1f
    }

    init {
        val typedArray = view.context.obtainStyledAttributes(attrs, R.styleable.BaseAlphaView)
        pressAlpha = typedArray.getFloat(R.styleable.BaseAlphaView_press_alpha, PRESS_ALPHA)
        typedArray.recycle()
    }

    fun onTouchEvent(event: MotionEvent?) {
        event?.let {
            // Moves and other actions leave alpha unchanged, so the view stays dimmed until the
            // gesture ends.
            when (it.action) {
                MotionEvent.ACTION_DOWN -> {
                    view.alpha = pressAlpha
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    view.alpha = MAX_ALPHA
                }

            }
        }
    }

}
