package animator

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.view.View
import animation.PopupAnimation

/** Moves a view into and out of sight along the way its PopupAnimation names. */
class PopupAnimator(private val view: View, private val duration: Int, private val animation: PopupAnimation) {
    private var interpolator: TimeInterpolator? = null
    /**
     * This is set before the post and cleared only when the animation ends, so it is already true
     * while the start is still queued.
     */
    private var animating = false

    /** Puts the view where it starts from: below its own bottom edge. */
    fun initAnimator() {
        view.post { view.translationY = hiddenY() }
    }

    fun animateShow() = animateTo { 0f }

    fun animateDismiss() = animateTo { hiddenY() }

    fun setInterpolator(interpolator: TimeInterpolator?) {
        this.interpolator = interpolator
    }

    fun isAnimating(): Boolean = animating

    fun getDuration(): Long = duration.toLong()

    /**
     * The view's own height puts it just fully below its laid-out position. Read before layout, it
     * is zero.
     */
    private fun hiddenY(): Float = when (animation) {
        PopupAnimation.TRANSLATE_FROM_BOTTOM -> view.height.toFloat()
    }

    /** The target is read once the view is laid out, when its height is known. */
    private fun animateTo(target: () -> Float) {
        animating = true
        view.post {
            view.animate().translationY(target()).setDuration(getDuration())
                .setInterpolator(interpolator)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(a: Animator) {
                        animating = false
                    }
                }).start()
        }
    }
}
