/*
 * Provides shared cubic-bezier interpolators and factories that build, but never start, animators
 * for View properties. Each factory sets duration and interpolator and returns the animator, so
 * the caller chooses when to start it and can attach listeners first.
 */
package com.transsion.soundrecorder.secondarywidget.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.view.View
import android.view.animation.PathInterpolator

/**
 * Desc: Animation extension methods and default interpolators
 */
object AnimationHelper {

    @JvmStatic
    val standardInterpolator = PathInterpolator(0.33f, 0f, 0.66f, 1f)
    @JvmStatic
    val decelerateInterpolator = PathInterpolator(0.01f, 0f, 0f, 1f)
    @JvmStatic
    val accelerateInterpolator = PathInterpolator(0.4f, 0f, 1f, 1f)

    val fastOutSlowInInterpolator = PathInterpolator(0.2f, 0f, 0.1f, 1f)
    val linearOutSlowInInterpolator = PathInterpolator(0.33f, 0f, 0.67f, 1f)

    fun animateAlpha(
        view: View,
        from: Float,
        to: Float,
        duration: Long
    ): ObjectAnimator {
        // The "alpha" name is resolved to View.setAlpha at runtime, and from is applied as the
        // first frame when started.
        return ObjectAnimator.ofFloat(view, "alpha", from, to).apply {
            this.duration = duration
            this.interpolator = standardInterpolator
        }
    }

    /**
     * Builds the animator of one property to [to] without starting it.
     */
    fun animateProperty(view: View, property: String, to: Float, duration: Long, interpolator: TimeInterpolator): ObjectAnimator =
        ObjectAnimator.ofFloat(view, property, to).apply {
            this.duration = duration
            this.interpolator = interpolator
        }

    /**
     * Animates the properties together, each to the value at its index; the caller starts it.
     */
    fun animateScale(view: View, properties: Array<String>, values: FloatArray, duration: Long, interpolator: TimeInterpolator): Animator =
        AnimatorSet().apply {
            // values must have at least as many entries as properties, or indexing throws; e.g.
            // ["scaleX", "scaleY"] with [1.2f, 1.2f] grows both axes together.
            playTogether(properties.mapIndexed { i, property -> ObjectAnimator.ofFloat(view, property, values[i]) })
            // Duration and interpolator set on the set apply to every child animator.
            this.duration = duration
            this.interpolator = interpolator
        }
}
