/*
 * Image view that gives press feedback. On touch down it fades to 0.2 alpha and shrinks to 0.85
 * scale over 200 ms. On up or cancel it returns to full alpha and size over 133 ms. A disabled
 * view skips both animations.
 */
package com.transsion.soundrecorder.secondarywidget.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

class ScaleImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    private val tag = "ScaleImageView"
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (isEnabled) {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    AnimationHelper.animateScale(
                        this, arrayOf("alpha", "scaleX", "scaleY"),
                        floatArrayOf(0.2f, 0.85f, 0.85f), 200, AnimationHelper.standardInterpolator
                    ).start()
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    AnimationHelper.animateScale(
                        this, arrayOf("alpha", "scaleX", "scaleY"),
                        floatArrayOf(1f, 1f, 1f), 133, AnimationHelper.standardInterpolator
                    ).start()
                }
            }
        }
        // The animations never consume the event; returning the default handling's result keeps
        // click handling working.
        return super.onTouchEvent(event)
    }
}
