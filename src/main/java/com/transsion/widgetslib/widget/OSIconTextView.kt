/*
 * Renders icon glyphs as text: init loads a bundled icon font from assets, applies the icon color
 * list and centers content. It sets 24sp only when the layout gave no text size. onMeasure forces
 * a square of defaultSize pixels unless a dimension is measured exactly.
 */
package com.transsion.widgetslib.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import res.Colors
import res.Dimens

class OSIconTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : TextView(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Pixel edge of the fallback square; init sets it before any measure pass reads it.
     */
    private var defaultSize = 0

    companion object {
        val TTF_RES: String = "oscommonicon.ttf"
    }

    init {
        setTypeface(Typeface.createFromAsset(context.getAssets(), TTF_RES))
        setClickable(true)
        setTextColor(context.getColorStateList(Colors.os_icon_color))
        defaultSize = context.resources.getDimensionPixelSize(Dimens.os_icon_textview_default_size)
        gravity = 17
        val styledAttrs = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.textSize))
        // getValue returns false when the layout omits textSize.
        val hasTextSize = styledAttrs.getValue(0, TypedValue())
        styledAttrs.recycle()
        // Fall back to 24sp when no text size was given in the layout
        if (!hasTextSize) {
            setTextSize(1, 24.0f)
        }
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        val modeWidth = View.MeasureSpec.getMode(widthMeasureSpec)
        val modeHeight = View.MeasureSpec.getMode(heightMeasureSpec)
        var widthSpec = widthMeasureSpec
        var heightSpec = heightMeasureSpec
        // Use the default square size when neither dimension is constrained exactly
        if (
            (modeWidth == Int.MIN_VALUE || modeWidth == 0) &&
            (modeHeight == Int.MIN_VALUE || modeHeight == 0)
        ) {
            // 1073741824 is EXACTLY; AT_MOST 500 by UNSPECIFIED becomes defaultSize both ways,
            // while an EXACTLY width keeps both specs.
            widthSpec = View.MeasureSpec.makeMeasureSpec(defaultSize, 1073741824)
            heightSpec = View.MeasureSpec.makeMeasureSpec(defaultSize, 1073741824)
        }
        super.onMeasure(widthSpec, heightSpec)
    }
}
