package com.transsion.soundrecorder.base.bottomsheet;

import android.animation.ValueAnimator;
import android.util.Property;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provides support for animating properties on views, each with its own start delay,
 * duration and interpolator, driven by a single linear animator.
 */

public class SheetAnimations {

    private final static Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();


    /**
     * One linear 0 to 1 animator drives all the properties. Each property applies its own delay,
     * duration and interpolator.
     */
    public static ValueAnimator createAnimator(
            long duration, AnimatedProperty... properties) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(LINEAR_INTERPOLATOR);
        animator.addUpdateListener(new PropertyAnimatorUpdater(properties));

        return animator;
    }

    /**
     * An internal abstraction used to animate a property on a view using start delays.
     * This uses the supplied interpolator to compute the property value at every step of the
     * primary animation.
     */
    public static class PropertyAnimatorUpdater
            implements ValueAnimator.AnimatorUpdateListener {

        private final ArrayList<AnimatedProperty> animatedProperties = new ArrayList<>();

        public PropertyAnimatorUpdater(AnimatedProperty... properties) {
            animatedProperties.addAll(Arrays.asList(properties));
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator animation) {
            float animatedFraction = animation.getAnimatedFraction();
            float currentPlayTime = animatedFraction * animation.getDuration();
            for (int i = animatedProperties.size() - 1; i >= 0; i--) {
                AnimatedProperty animatedProperty = animatedProperties.get(i);
                float startDelay = animatedProperty.startDelay;
                float duration = animatedProperty.duration;
                float currentProperyPlayTime = currentPlayTime - startDelay;
                float fractionDelta = Math.max(0f, currentProperyPlayTime);
                // Local progress is clamped to [0, 1]. With delay 100 and duration 200, play time
                // 200 gives 0.5, and before 100 ms it gives 0.
                float factor = Math.min(1f, fractionDelta / duration);

                float value = animatedProperty.interpolator.getInterpolation(factor);

                // This is a linear blend of start and end by the interpolated fraction, so value 0
                // gives startValue and value 1 gives endValue.
                float computedValue = value * animatedProperty.endValue +
                        (1f - value) * animatedProperty.startValue;

                animatedProperty.currentValue = computedValue;
                // Set the value on the base view
                animatedProperty.property.set(animatedProperty.target, computedValue);
            }
        }
    }

    /**
     * Animation property used to describe the property to be animated
     */
    public final static class AnimatedProperty {
        /**
         * Last set value of this Animated Property
         */
        public float currentValue;
        final View target;
        final Property<View, Float> property;
        private final float startValue;
        private final float endValue;
        private final float startDelay;
        private final float duration;
        private final Interpolator interpolator;

        public AnimatedProperty(
                View target,
                Property<View, Float> property,
                float startValue,
                float endValue,
                float startDelay,
                float duration,
                Interpolator interpolator) {
            this.target = target;
            this.property = property;
            this.startValue = startValue;
            this.currentValue = startValue;
            this.endValue = endValue;
            this.startDelay = startDelay;
            this.duration = duration;
            this.interpolator = interpolator;
        }
    }
}
