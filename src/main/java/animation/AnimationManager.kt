/*
 * Holds one shared AnimatorSet and two path interpolators. cancelAll strips every listener from
 * that set and its child animations before cancelling a running set.
 */
package animation

import android.animation.AnimatorSet
import android.view.animation.Interpolator
import android.view.animation.PathInterpolator

object AnimationManager {

    private val accelerateInterpolator: Interpolator = PathInterpolator(0.33f, 0f, 0.66f, 1f)

    private val decelerateInterpolator: Interpolator = PathInterpolator(0.25f, 0f, 0f, 1f)

    private var runningAnimatorSet: AnimatorSet? = AnimatorSet()

    fun cancelAll() {
        runningAnimatorSet?.run {
            childAnimations.forEach {
                it.removeAllListeners()
            }
            // Listeners are removed before cancel, so no cancel or end callback fires.
            removeAllListeners()
            if (isRunning) {
                cancel()
            }
        }
    }
}
