/*
 * Kotlin extensions on Context that resolve theme attributes to resource IDs or colors and read
 * dimension resources. The JvmName sets the class name that Java callers see.
 */
@file:JvmName("ContextResKt")

package com.transsion.soundrecorder.utils

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import androidx.annotation.ColorInt

fun Context.getThemeResourceId(attr: Int): Int {
    val typedValue = TypedValue()
    val theme: Resources.Theme = this.theme
    // Passing true follows attribute references, so resourceId names the final resource rather
    // than an intermediate attribute.
    theme.resolveAttribute(attr, typedValue, true)
    return typedValue.resourceId
}

@ColorInt
fun Context.getThemeColor(attr: Int): Int {
    val typedValue = TypedValue()
    val theme: Resources.Theme = this.theme
    theme.resolveAttribute(attr, typedValue, true)
    return this.getColor(typedValue.resourceId)
}

fun Context.getDimensionPixelSize(dimenRes: Int): Int {
    return this.resources.getDimensionPixelSize(dimenRes)
}

fun Context.getDimension(dimenRes: Int): Float {
    return this.resources.getDimension(dimenRes)
}
