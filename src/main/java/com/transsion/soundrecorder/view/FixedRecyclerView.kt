/*
 * On press, the list claims the gesture from its parent. During a move, it lets the parent
 * intercept again once the drag is clearly horizontal. On release, it calls the listener. Every
 * event still passes to RecyclerView's normal dispatch.
 */
package com.transsion.soundrecorder.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

import com.transsion.soundrecorder.R

/*
 * Lets mostly horizontal drags go to the parent and reports touch-up to a listener
 */
class FixedRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
    /**
     * Horizontal travel, in pixels, that must be exceeded before a drag can be handed to the
     * parent.
     */
    private val touchSlop = context.resources.getDimension(R.dimen.dp_4)

    private var downX: Float = 0.0f
    private var downY: Float = 0.0f

    var onTouchDownListener: OnTouchDownListener? = null
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        event ?: return super.dispatchTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                parent.requestDisallowInterceptTouchEvent(true)
            }

            MotionEvent.ACTION_MOVE -> {
                val x = Math.abs(event.x - downX)
                val y = Math.abs(event.y - downY)
                if (x > touchSlop) {
                    // For example, dx 20 and dy 4 give a ratio of 5, which is above 4, so the
                    // parent may intercept. A dy of 0 counts as purely horizontal without
                    // dividing.
                    if (y == 0f || (x / y) > 4f) {
                        parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                // This fires on finger lift, not on press, despite the listener's name.
                onTouchDownListener?.onTouchDown()
            }
        }

        return super.dispatchTouchEvent(event)
    }

    interface OnTouchDownListener {
        fun onTouchDown()
    }
}
