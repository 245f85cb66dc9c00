/*
 * Splits two colors into red, green and blue once at construction, keeping the start channels and
 * each end-minus-start difference; alpha is ignored.
 */
package com.transsion.soundrecorder.secondarywidget.view

import android.graphics.Color

/**
 * Desc: Color delta
 */
class ColorRange(val startColor: Int, val endColor: Int) {

    private val startRed = Color.red(startColor)
    private val startGreen = Color.green(startColor)
    private val startBlue = Color.blue(startColor)

    private val redDelta = Color.red(endColor) - startRed
    private val greenDelta = Color.green(endColor) - startGreen
    private val blueDelta = Color.blue(endColor) - startBlue

}
