/*
 * Specializes AudioFrameView with one gray line color, a center at the right edge and vertical
 * middle, and a draw pass that packs every nonzero amplitude line of drawFrames into one float
 * array drawn by a single drawLines call. Each line is a vertical segment symmetric about centerY,
 * spaced by lineStep from its frame's startX.
 */
package com.transsion.soundrecorder.secondarywidget.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import app.util.RecorderUtils
import com.transsion.soundrecorder.R

/**
 * Desc: AudioFrameView with canvas based custom drawing of amplitude lines
 */
class RemoteAudioFrameView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AudioFrameView(context, attrs, defStyleAttr, true) {

    private val lineColor2 =
        context.getColor(R.color.pure_color_FF585858)

    override fun updateLinePaint() {
        lineActivePaint.color = lineColor2
    }

    override fun updateCenter(width: Int, height: Int) {
        // The right edge, not the middle; centerY is half the height.
        centerX = width.toFloat()
        centerY = height.toFloat() / 2
    }

    override fun drawFrames(canvas: Canvas) {
        var frameX: Float
        // Counts floats, four per segment, and restarts each pass so old points are overwritten.
        amplitudeLineIndex = 0
        for (frame in drawFrames) {
            frameX = frame.startX
            for (line in frame.amplitudeLines) {
                // Half the segment length; e.g. height 40 and amplitude 0.5 give 20, so with
                // centerY 50 the line spans y 30 to 70.
                val maxLength = maxAmplitudeHeight * line.amplitude
                // zero-length lines are skipped without advancing the x position
                if (RecorderUtils.floatEquals(maxLength, 0f)) {
                    continue
                }
                amplitudeLineArray?.let {
                    it[amplitudeLineIndex] = frameX
                    it[amplitudeLineIndex + 1] = centerY - maxLength
                    it[amplitudeLineIndex + 2] = frameX
                    it[amplitudeLineIndex + 3] = centerY + maxLength
                    amplitudeLineIndex += 4
                }
                frameX += lineStep
            }
        }
        amplitudeLineArray?.let {
            // Only the floats written this pass are drawn.
            canvas.drawLines(it, 0, amplitudeLineIndex, lineActivePaint)
        }
        // No further delayDraw call is made once running is false.
        if (running) {
            delayDraw()
        }
    }

    override fun drawContent(canvas: Canvas) {
        drawFrames(canvas)
    }
}
