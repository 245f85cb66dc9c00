/*
 * AppCompatImageButton that dims while pressed: each touch event first updates alpha through an
 * AlphaViewHelper, then goes to the superclass.
 */
package com.vellatro.soundrecorder.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageButton

/**
 * Des: ImageButton with dynamic alpha display
 */
class AlphaImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr) {

    private val alphaViewHelper: AlphaViewHelper = AlphaViewHelper(this, attrs)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        alphaViewHelper.onTouchEvent(event)
        // The superclass result is returned unchanged, so the alpha change never alters click
        // handling.
        return super.onTouchEvent(event)
    }

}
