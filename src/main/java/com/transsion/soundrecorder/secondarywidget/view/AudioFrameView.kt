/*
 * Draws amplitude lines around a fixed centre line whose time, in ms, is set by the host or by
 * dragging. Each onDraw first calls the refresh callback when running or autoRefresh is set, then
 * rebuilds the reusable drawFrames from the data source for the visible span, and draws them
 * before the centre line. While running, each draw posts the next one on the animation clock until
 * running is cleared. Subclasses can replace the drawing steps using the protected state.
 */
package com.transsion.soundrecorder.secondarywidget.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Scrolling waveform: the time at the centre line is the current position, each frame covers
 * 500 ms as five 100 ms lines read from the data source. While running it redraws every frame and
 * asks the refresh callback for the new position. Unless [liveMode] is set, dragging moves the
 * position and reports it to the scroll callback when the finger lifts.
 */
open class AudioFrameView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val liveMode: Boolean = false
) : View(context, attrs, defStyleAttr) {

    interface FrameDataSource {
        /** The five 100 ms amplitudes starting at [time] ms. */
        fun getFrames(time: Long): Array<AudioAmplitude>

        fun getDuration(): Int
    }

    interface RefreshCallback {
        fun onRefresh()
    }

    interface ScrollChangedCallback {
        fun onScrollChanged(position: Int)
    }

    protected val drawFrames: MutableList<AudioFrame> = ArrayList()
    protected var centerX = 0f
    protected var centerY = 0f
    protected var maxAmplitudeHeight = 0f
    /**
     * One line is 100 ms and lines are 6 dp apart, so at density 2 each pixel is about 8.3 ms.
     */
    protected var lineStep = 6 * resources.displayMetrics.density
    protected val lineActivePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2 * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
    }
    protected var amplitudeLineArray: FloatArray? = null
    protected var amplitudeLineIndex = 0
    protected var rect: Rect? = null
    protected var running = false

    private val tagPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private var dataSource: FrameDataSource? = null
    private var refreshCallback: RefreshCallback? = null
    private var scrollChangedCallback: ScrollChangedCallback? = null
    private var hios = false
    private var autoRefresh = false
    /**
     * Time in ms at the centre line; it is never negative.
     */
    private var position = 0L
    private var downX = 0f
    private var downPosition = 0L

    fun setOsType(hios: Boolean) {
        this.hios = hios
        updateLinePaint()
        invalidate()
    }

    fun setAutoRefresh(autoRefresh: Boolean) {
        this.autoRefresh = autoRefresh
    }

    fun setRefreshCallback(callback: RefreshCallback) {
        refreshCallback = callback
    }

    fun setDataSource(source: FrameDataSource) {
        dataSource = source
    }

    fun setScrollChangedCallback(callback: ScrollChangedCallback) {
        scrollChangedCallback = callback
    }

    fun setTime(time: Int) {
        scrollToPosition(time)
    }

    fun scrollToPosition(time: Int) {
        position = time.coerceAtLeast(0).toLong()
        invalidate()
    }

    /** New data arrived for [time] (may be called off the main thread). */
    fun seekTo(time: Long) {
        // The time is not used: this only requests a redraw, and postInvalidate may be called from
        // any thread.
        postInvalidate()
    }

    fun setPaused(paused: Boolean) {
        if (paused) stopRunning() else resumeRunning()
    }

    fun pause() = stopRunning()

    @JvmOverloads
    fun start(reset: Boolean = true) {
        if (reset) position = 0
        resumeRunning()
    }

    fun stopRunning() {
        running = false
    }

    fun resumeRunning() {
        running = true
        invalidate()
    }

    fun isRunning() = running

    fun scheduleDelayDraw() = delayDraw()

    fun clearData() {
        running = false
        drawFrames.clear()
        invalidate()
    }

    fun reset() {
        position = 0
        invalidate()
    }

    fun refreshFrames() = invalidate()

    fun prepare() = requestLayout()

    protected open fun updateLinePaint() {
        lineActivePaint.color = if (hios) Color.rgb(0x1E, 0x88, 0xE5) else Color.DKGRAY
    }

    protected open fun updateCenter(width: Int, height: Int) {
        centerX = width / 2f
        centerY = height / 2f
    }

    protected fun delayDraw() {
        postInvalidateDelayed(FRAME_DELAY)
    }

    protected fun scheduleNextFrame() {
        postInvalidateOnAnimation()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rect = Rect(0, 0, w, h)
        updateCenter(w, h)
        // An amplitude of 1 reaches 90% of half the height, so h = 200 gives 90 px above and below
        // the centre.
        maxAmplitudeHeight = h / 2f * 0.9f
        amplitudeLineArray = FloatArray(((w / lineStep).toInt() + 2 * LINES) * 4)
        updateLinePaint()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The callback runs before frames are built, so a position it sets, for example through
        // setTime, shows in this same draw.
        if (running || autoRefresh) {
            refreshCallback?.onRefresh()
        }
        buildFrames()
        if (drawFrames.isNotEmpty()) {
            drawContent(canvas)
        } else if (running) {
            scheduleNextFrame()
        }
        canvas.drawLine(centerX, 0f, centerX, height.toFloat(), centerPaint)
    }

    /** Fills [drawFrames] with the frames visible around the current position. */
    private fun buildFrames() {
        val source = dataSource ?: return
        // msPerPx = 100 / lineStep; with lineStep 12 px that is about 8.33 ms per pixel, and a 500
        // ms frame spans 60 px.
        val msPerPx = LINE_MS / lineStep
        val frameMs = LINE_MS * LINES
        // Starts at the frame boundary at or left of the left edge: position 10,000 with centreX
        // 360 gives 7,000. Long division truncates toward zero, so negative starts become 0 or a
        // negative boundary that the loop skips.
        var time = ((position - centerX * msPerPx).toLong() / frameMs) * frameMs
        // In the example the right edge is 13,000, so frames run from 7,000 to 13,000, thirteen in
        // all.
        val end = position + ((width - centerX) * msPerPx).toLong()
        var count = 0
        while (time <= end) {
            if (time >= 0) {
                // Frames are reused by index across draws and the surplus is trimmed below, so a
                // steady scroll adds no AudioFrame.
                val frame = if (count < drawFrames.size) drawFrames[count] else AudioFrame().also { drawFrames.add(it) }
                // The 7,000 ms frame in the example lands at 360 + (−3,000 / 8.33) = 0 px.
                val startX = centerX + (time - position) / msPerPx
                frame.update(startX, 0f, startX + lineStep * LINES, height.toFloat(), "")
                source.getFrames(time).forEachIndexed { i, amplitude ->
                    frame.amplitudeLines[i].amplitude = amplitude.amplitude
                    frame.amplitudeLines[i].addTag = amplitude.addTag
                }
                count++
            }
            time += frameMs
        }
        while (drawFrames.size > count) drawFrames.removeAt(drawFrames.size - 1)
    }

    protected open fun drawContent(canvas: Canvas) {
        drawFrames(canvas)
    }

    protected open fun drawFrames(canvas: Canvas) {
        drawFrames.forEach { drawFrame(canvas, it) }
        if (running) {
            scheduleNextFrame()
        }
    }

    protected open fun drawFrame(canvas: Canvas, frame: AudioFrame) {
        var x = frame.startX
        for (line in frame.amplitudeLines) {
            val y = maxAmplitudeHeight * line.amplitude
            canvas.drawLine(x, centerY - y, x, centerY + y, lineActivePaint)
            drawLineBitmap(canvas, line, x)
            x += lineStep
        }
    }

    /** Marks a tagged line with a dot at the top. */
    protected open fun drawLineBitmap(canvas: Canvas, amplitude: AudioAmplitude, x: Float) {
        if (amplitude.addTag) {
            canvas.drawCircle(x, lineStep, lineStep / 2, tagPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // In live mode, or with nothing to report to, dragging is off and the default handling
        // applies.
        if (liveMode || scrollChangedCallback == null) {
            return super.onTouchEvent(event)
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downPosition = position
                // Keeps a parent, such as a pager, from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }

            MotionEvent.ACTION_MOVE -> {
                val duration = dataSource?.getDuration()?.toLong() ?: 0L
                // Dragging right moves back in time: 120 px with lineStep 12 is 1,000 ms earlier.
                // The value is clamped to 0..duration, so without a data source the position stays
                // at 0.
                position = (downPosition - ((event.x - downX) * LINE_MS / lineStep).toLong())
                    .coerceIn(0L, duration.coerceAtLeast(0L))
                invalidate()
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The position is reported once, when the finger lifts or the gesture is
                // cancelled, and not during the move.
                scrollChangedCallback?.onScrollChanged(position.toInt())
            }
        }
        // Returning true from ACTION_DOWN is what keeps the following move and up events coming
        // here.
        return true
    }

    companion object {
        private const val LINE_MS = 100L
        private const val LINES = 5
        private const val FRAME_DELAY = 16L
    }
}
