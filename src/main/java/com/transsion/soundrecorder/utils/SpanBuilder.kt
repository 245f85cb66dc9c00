package com.transsion.soundrecorder.utils

import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ImageSpan

/**
 * Builds styled text piece by piece: a text size set here applies to what is appended after it.
 */
class SpanBuilder {
    private val builder = SpannableStringBuilder()
    /**
     * 0 means no size span, so the text keeps the size of the view showing it.
     */
    private var textSize = 0

    fun setTextSize(px: Int): SpanBuilder {
        textSize = px
        return this
    }

    fun append(text: CharSequence): SpanBuilder {
        val start = builder.length
        builder.append(text)
        if (textSize > 0) {
            // Exclusive bounds keep text appended later out of this size span.
            builder.setSpan(AbsoluteSizeSpan(textSize), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return this
    }

    /** Appends the drawable as an inline image, as tall as the current text size. */
    fun appendImage(drawable: Drawable): SpanBuilder {
        // With no text size the image takes its intrinsic height for both sides, so it is always
        // square.
        val size = if (textSize > 0) textSize else drawable.intrinsicHeight
        drawable.setBounds(0, 0, size, size)
        val start = builder.length
        // The space is the character the image span draws over.
        builder.append(" ")
        builder.setSpan(ImageSpan(drawable), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun build(): CharSequence = builder
}
