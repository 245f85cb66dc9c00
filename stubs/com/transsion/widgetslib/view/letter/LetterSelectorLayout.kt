// Replaces the OS UI library's letter index layout (com.transsion.widgetslib, not available): a frame around a list with a touchable A-Z bar at its side.
package com.transsion.widgetslib.view.letter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

class LetterSelectorLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private var indexer: Indexer? = null

    /** The index bar, added on the first call when [create] is set; [atStart] puts it on the start side. */
    fun getIndexer(create: Boolean, atStart: Boolean): Indexer? {
        if (indexer == null && create) {
            val bar = Indexer(context)
            val width = (24 * resources.displayMetrics.density).toInt()
            addView(bar, LayoutParams(width, LayoutParams.MATCH_PARENT,
                if (atStart) Gravity.START else Gravity.END))
            indexer = bar
        }
        return indexer
    }

    class Indexer(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
        @Volatile
        private var letters: Array<String> = emptyArray()
        private var selected = -1
        private var active = false
        private var listener: OnLetterChangeListener? = null

        interface OnLetterChangeListener {
            /** [type]: [TYPE_DOWN], [TYPE_UP] or [TYPE_MOVE]. */
            fun onLetterChanged(letter: String?, index: Int, type: Int, eventSourceFromUser: Boolean)
            fun shouldHandle(): Boolean
        }

        fun init(context: Context) {
            paint.textSize = 11 * context.resources.displayMetrics.scaledDensity
        }

        fun setListener(listener: OnLetterChangeListener?) {
            this.listener = listener
        }

        fun setActive(active: Boolean) {
            this.active = active
            invalidate()
        }

        fun selectLetter(letter: String?) {
            val index = letters.indexOf(letter)
            if (index != selected) {
                selected = index
                invalidate()
            }
        }

        /** May be called off the main thread; [refresh] shows the new letters. */
        fun setLetters(letters: Array<String>) {
            this.letters = letters
        }

        fun refresh() {
            if (selected >= letters.size) selected = -1
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            val count = letters.size
            if (count == 0) return
            val step = height.toFloat() / count
            for (i in 0 until count) {
                paint.color = if (i == selected && active) Color.parseColor("#1E88E5") else Color.GRAY
                canvas.drawText(letters[i], width / 2f, step * i + (step + paint.textSize) / 2, paint)
            }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val callback = listener
            if (!active || letters.isEmpty() || callback == null || !callback.shouldHandle()) return false
            val index = (event.y / height * letters.size).toInt().coerceIn(0, letters.size - 1)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> callback.onLetterChanged(letters[index], index, TYPE_DOWN, true)
                MotionEvent.ACTION_MOVE -> if (index != selected) {
                    callback.onLetterChanged(letters[index], index, TYPE_MOVE, true)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    callback.onLetterChanged(letters.getOrNull(selected), selected, TYPE_UP, true)
            }
            return true
        }

        companion object {
            const val TYPE_DOWN = 1
            const val TYPE_UP = 2
            const val TYPE_MOVE = 3
        }
    }
}
