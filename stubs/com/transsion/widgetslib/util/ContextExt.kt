// Replaces the OS UI library's Context extensions (com.transsion.widgetslib, not available).
@file:JvmName("ContextExt")
package com.transsion.widgetslib.util

import android.content.Context

fun Context.dp2px(dp: Int): Int = DialogHelper.dp2px(this, dp.toFloat())

/** Screens of 600 dp and wider (tablets, unfolded foldables). */
val Context.isLargeScreen: Boolean
    get() = resources.configuration.smallestScreenWidthDp >= 600
