/*
 * Draws recorded audio as a filled waveform mirrored above and below centerY, building on the
 * frame list and drawing helpers inherited from AudioFrameView. Each drawFrames call traces two
 * paths across every frame's amplitude lines, fills both with one grey paint, and clears them
 * again. It then schedules the next frame only while running is set.
 */
package com.transsion.soundrecorder.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet

import androidx.core.content.ContextCompat

import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.secondarywidget.view.AudioFrameView

class AudioWaveView : AudioFrameView {
    private val TAG2 = "AudioWaveView"

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    private var lineColor3 = ContextCompat.getColor(context, R.color.oss_grey_300)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = lineColor3
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val topPath = Path()
    private val bottomPath = Path()

    // Fills the waveform mirrored above and below the center line
    override fun drawFrames(canvas: Canvas) {
        // Both paths start on the center line at the first frame's left edge, so each filled shape
        // closes against the axis.
        topPath.moveTo(drawFrames[0].startX, centerY)
        bottomPath.moveTo(drawFrames[0].startX, centerY)
        drawFrames.forEach { frame ->
            drawFrame(canvas, frame)

            var x = frame.startX
            for (amplitudeLine in frame.amplitudeLines) {
                // Point height scales linearly: with maxAmplitudeHeight 100 and amplitude 0.5, y
                // is 50, so the top point is at centerY - 50 and the bottom point is at centerY +
                // 50.
                val y = maxAmplitudeHeight * amplitudeLine.amplitude
                topPath.lineTo(x, centerY - y)
                bottomPath.lineTo(x, centerY + y)
                drawLineBitmap(canvas, amplitudeLine, x)
                // x restarts at each frame's startX and moves right by lineStep for each line
                // within the frame.
                x += lineStep
            }
        }

        // The paths end on the center line at the view's right edge, or at 0 when rect is null.
        topPath.lineTo(rect?.width()?.toFloat() ?: 0f, centerY)
        bottomPath.lineTo(rect?.width()?.toFloat() ?: 0f, centerY)
        topPath.close()
        bottomPath.close()
        canvas.drawPath(topPath, paint)
        canvas.drawPath(bottomPath, paint)
        // The paths are fields reused on every draw, so without this reset the points would pile
        // up from one draw to the next.
        topPath.reset()
        bottomPath.reset()

        if (running) {
            scheduleNextFrame()
        }
    }
}
