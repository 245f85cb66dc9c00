/*
 * Draws pageCount dots in a row, colouring the dot at selectedPage dark grey and the rest light
 * grey, and hides itself when there is at most one page.
 */
package com.transsion.soundrecorder.play

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Page dots under the player pager: one dot per page, the selected one filled.
 */
class InkPageIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val dotRadius = 3 * resources.displayMetrics.density
    /**
     * Each dot gets a slot four radii wide; at density 2 the radius is 6 px and each slot is 24
     * px.
     */
    private val gap = 4 * dotRadius
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var pageCount = 0
        set(value) {
            field = value
            visibility = if (value > 1) VISIBLE else GONE
            // The width depends on the count, hence the relayout.
            requestLayout()
        }

    var selectedPage = 0
        set(value) {
            field = value
            invalidate()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = (pageCount * gap).toInt() + paddingLeft + paddingRight
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
            resolveSize((4 * dotRadius).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        for (i in 0 until pageCount) {
            paint.color = if (i == selectedPage) Color.DKGRAY else Color.LTGRAY
            // Centres sit in the middle of their slots: with 24 px slots and no padding, x = 12,
            // 36, 60. A selectedPage outside 0 until pageCount leaves every dot light.
            canvas.drawCircle(paddingLeft + gap * (i + 0.5f), height / 2f, dotRadius, paint)
        }
    }
}
