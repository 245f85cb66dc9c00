/*
 * Fades a view's background between transparent and one colour: each show or dismiss call starts a
 * new ValueAnimator over ARGB values that sets each frame's colour on the view.
 */
package animator

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Color
import android.view.View

/** Fades a view's background in to a colour and back out to transparent. */
class PulseAnimator(private val view: View, private val duration: Int, private val color: Int) {

    fun animateShow() = animate(Color.TRANSPARENT, color)

    fun animateDismiss() = animate(color, Color.TRANSPARENT)

    private fun animate(from: Int, to: Int) {
        ValueAnimator.ofObject(ArgbEvaluator(), from, to).apply {
            duration = this@PulseAnimator.duration.toLong()
            // ArgbEvaluator yields boxed Ints, hence the cast.
            addUpdateListener { view.setBackgroundColor(it.animatedValue as Int) }
        }.start()
    }
}
