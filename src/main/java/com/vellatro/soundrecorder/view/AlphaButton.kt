/*
 * Button that dims while pressed. Each touch event goes first to an AlphaViewHelper, which sets
 * the alpha, and then unchanged to Button's own handling.
 */
package com.vellatro.soundrecorder.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.Button

/**
 * Des: Button with dynamic alpha display
 */
@SuppressLint("AppCompatCustomView")
class AlphaButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Button(context, attrs, defStyleAttr) {

    private val alphaViewHelper: AlphaViewHelper = AlphaViewHelper(this, attrs)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        alphaViewHelper.onTouchEvent(event)
        // Returning super's result keeps click and press handling as in a plain Button.
        return super.onTouchEvent(event)
    }

}
