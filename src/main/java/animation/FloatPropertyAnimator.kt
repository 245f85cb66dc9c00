/*
 * Drives several view float properties from one linear 0-to-1 ValueAnimator. FloatPropUpdater
 * turns the elapsed time into a fraction for each property, using that FloatProp's start offset
 * and duration. It then applies the property's own interpolator and writes the blended value to
 * the view. Each FloatProp keeps its last written value in currentValue.
 */
package animation

import android.animation.ValueAnimator
import android.util.Property
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import kotlin.math.max
import kotlin.math.min

object FloatPropertyAnimator {

    private val linearInterpolator: Interpolator = LinearInterpolator()

    fun animateFloatProps(duration: Long, vararg floatProp: FloatProp): ValueAnimator {
        return ValueAnimator.ofFloat(0F, 1F).apply {
            this.duration = duration
            interpolator = linearInterpolator
            addUpdateListener(FloatPropUpdater(*floatProp))
        }
    }

    class FloatProp(
        val mTarget: View,
        val mProperty: Property<View, Float>,
        val startValue: Float,
        val endValue: Float,
        val startOffset: Float,
        val duration: Float,
        val interpolator: Interpolator
    ) {
        /**
         * Starts at startValue and is overwritten on every update frame.
         */
        var currentValue = startValue
    }

    class FloatPropUpdater(vararg floatProp: FloatProp) : ValueAnimator.AnimatorUpdateListener {
        private val mFloatProps = ArrayList<FloatProp>()

        init {
            for (element in floatProp) {
                mFloatProps.add(element)
            }
        }

        override fun onAnimationUpdate(animator: ValueAnimator) {
            // 动画开始后已经过的时间
            val timeProgress = animator.animatedFraction * animator.duration
            for (i in mFloatProps.lastIndex downTo 0) {
                mFloatProps[i].let {
                    // 求出当前时间对应的FloatProp的实际进度
                    val fraction = min(1f, max(0f, timeProgress - it.startOffset) / it.duration)
                    val interpolation = it.interpolator.getInterpolation(fraction)
                    // Blends linearly from startValue to endValue. An interpolator that overshoots
                    // can push the value past either end.
                    it.currentValue = it.endValue * interpolation + it.startValue * (1 - interpolation)
                    it.mProperty.set(it.mTarget, it.currentValue)
                }
            }
        }
    }
}
