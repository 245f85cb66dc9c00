/*
 * Scales a view with spring animations as it is touched. A press spring drives the view's scaleX
 * and scaleY toward pressedScale, and a release spring drives them back toward restScale.
 * ScaleTouchBuilder collects the spring settings, the physics object and the optional listeners,
 * and its build call hands them to the private constructor, which installs this listener on the
 * view or, when scaling is disabled, a click listener that reports only the release. onTouch
 * starts the press on ACTION_DOWN, either at once or after longPressDelay through LongPressTask,
 * and starts the release on ACTION_UP, on ACTION_CANCEL, or on a move that leaves the view or the
 * touch slop. The end listeners of both springs update the shared currentScale and currentTarget,
 * which the next animation starts from, and every event is still passed on to the view's own
 * onTouchEvent.
 */
package touch;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import animation.ActionPresenter;
import animation.RecognizerManager;
import animation.SpringForce;
import animation.TaskDispatcher;

import com.transsion.widgetslib.util.DialogHelper;

import java.lang.ref.WeakReference;

public class ScaleTouchListener implements View.OnTouchListener {
    /**
     * pressedScale is where the press spring settles; restScale is the resting scale and the
     * release target, 1.0 unless the builder sets another value.
     */
    private final float pressedScale, restScale;
    private final float pressStiffness, releaseStiffness;
    private final float pressDamping, releaseDamping;
    /**
     * Passed to every TaskDispatcher created here; build refuses to run without it.
     */
    private final SpringForce physics;
    /**
     * Taken from the builder's startOffset, 0 by default, and handed to each animation's
     * setThreshold.
     */
    private final float threshold;
    /**
     * Each press or release replaces the stored animation with a new one; a running animation of
     * the other kind is cancelled first.
     */
    private TaskDispatcher pressAnimation, releaseAnimation;
    /**
     * currentScale is where the next animation starts and currentTarget is where the next press
     * heads. A finished press leaves them at pressedScale and restScale, and a finished release
     * leaves them at restScale and pressedScale.
     */
    private float currentScale, currentTarget;
    /**
     * Weak, so this listener does not keep the view reachable; every animation frame checks it and
     * cancels the animation once the view is gone.
     */
    private WeakReference<View> viewRef;
    private PressListener pressListener;
    private View.OnTouchListener userTouchListener;
    private ScaleUpdateListener scaleUpdateListener;
    private ScaleEndListener scaleEndListener;
    /**
     * Radius in pixels around the down point that a finger may move within without abandoning the
     * press.
     */
    private float touchSlop;
    /**
     * downX and downY hold the position of the last ACTION_DOWN in view coordinates, read by
     * isBeyondTouchSlop.
     */
    float downX;
    float downY;
    private Handler handler;
    /**
     * Posted on ACTION_DOWN when longPressDelay is positive, and removed on up, cancel or a
     * leaving move, so the press spring starts only if the finger stays down that long.
     */
    private Runnable longPressTask;
    private int longPressDelay;
    /**
     * Set once the gesture is abandoned and reset on each ACTION_DOWN. It blocks a second release
     * and the release callback, and is passed to ScaleEndListener as wasCancelled.
     */
    boolean cancelled = false;
    private boolean useClickMode;
    /**
     * While true, onTouch hands events straight to the view; the release end listener clears it
     * when a release finishes without being cancelled.
     */
    private boolean touchLocked = false;
    private boolean skipNextUp = true;

    private ScaleTouchListener(ScaleTouchBuilder builder) {
        this.restScale = builder.restScale;
        this.pressedScale = builder.pressedScale;
        this.releaseStiffness = builder.releaseStiffness;
        this.pressStiffness = builder.pressStiffness;
        this.pressDamping = builder.pressDamping;
        this.releaseDamping = builder.releaseDamping;
        this.physics = builder.physics;
        this.threshold = builder.startOffset;
        this.viewRef = builder.viewRef;
        this.pressListener = builder.pressListener;
        this.userTouchListener = builder.userTouchListener;
        this.scaleEndListener = builder.scaleEndListener;
        this.scaleUpdateListener = builder.scaleUpdateListener;
        this.useClickMode = builder.useClickMode;
        this.longPressDelay = builder.longPressDelay;
        if (viewRef != null) {
            // A builder slop of 0 or less falls back to 20 dp. The int cast drops fractions before
            // the conversion, so a slop of 12.7 is treated as 12 dp.
            touchSlop =
                    dpToPx(builder.touchSlop > 0 ? (int) builder.touchSlop : 20);
        }
        // The view starts at rest, with the press as the next target.
        currentScale = restScale;
        currentTarget = pressedScale;
        if (viewRef != null && viewRef.get() != null) {
            final View view = viewRef.get();
            // Without touch scaling the view only reports the release on click
            if ((DialogHelper.scaleDisabled && !useClickMode) || DialogHelper.isScaleDisabled(view.getContext())) {
                view.setOnClickListener(this::notifyRelease);
            } else {
                view.setOnTouchListener(this);
            }
            // The handler on the main looper runs the long-press task. Both exist only when a view
            // was given, and onTouch uses them only when longPressDelay is positive.
            handler = new Handler(Looper.getMainLooper());
            longPressTask = new LongPressTask(view, this);

        }

    }

    /**
     * Builds the spring config used by both animation factories: stiffness, damping ratio and the
     * final position to settle at.
     */
    private RecognizerManager onNewState(float stiffness, float damping, float target) {
        RecognizerManager spring = new RecognizerManager()
                .setStiffness(stiffness)
                .setDampingRatio(damping);
        spring.setFinalPosition(target);
        return spring;
    }

    /**
     * This spring animates back toward restScale using the release stiffness and damping. It is
     * stored in releaseAnimation.
     */
    private TaskDispatcher createReleaseAnimation(float velocity, float finalPosition) {
        RecognizerManager spring = onNewState(releaseStiffness, releaseDamping, finalPosition);
        final TaskDispatcher animation = new TaskDispatcher(physics);
        animation.setConfig(spring);
        // Despite its name, the first parameter is the start value; callers pass currentScale so
        // the release begins at the scale the view has reached.
        animation.setStartValue(velocity);
        animation.setThreshold(threshold);
        animation.setValueThreshold(0.002f);
        animation.setUpdateListener(new ActionPresenter.UpdateListener() {
            @Override
            public void onUpdate(ActionPresenter releaseAnimation, float currentValue, float currentVelocity) {
                // Each frame writes the value to both scale axes; once the view has been
                // collected, the animation cancels itself instead.
                if (viewRef != null && viewRef.get() != null) {
                    View view = viewRef.get();
                    view.setScaleX(currentValue);
                    view.setScaleY(currentValue);
                    if (scaleUpdateListener != null)
                        scaleUpdateListener.onScaleUpdate(false, releaseAnimation, currentValue, currentVelocity);
                } else if (releaseAnimation != null && releaseAnimation.isRunning()) {
                    releaseAnimation.cancel();
                }
            }
        });

        animation.setEndListener(new ActionPresenter.EndListener() {
            @Override
            public void onEnd(ActionPresenter releaseAnimation, boolean canceled, float currentValue, float currentVelocity) {
                // A finished release unlocks touch and lands exactly on restScale; a cancelled one
                // records where it stopped, so the next press starts from there.
                if (!canceled) {
                    touchLocked = false;
                    currentScale = restScale;
                } else {
                    currentScale = currentValue;
                }
                // Either way, the next press aims at pressedScale.
                currentTarget = pressedScale;
                if (scaleEndListener != null)
                    scaleEndListener.onScaleEnd(false, releaseAnimation, canceled, cancelled, currentValue, currentVelocity);
            }
        });
        return animation;
    }

    /**
     * This spring animates toward pressedScale using the press stiffness and damping. It is stored
     * in pressAnimation.
     */
    private TaskDispatcher createPressAnimation(float velocity, float finalPosition) {
        RecognizerManager spring = onNewState(pressStiffness, pressDamping, finalPosition);
        final TaskDispatcher animation = new TaskDispatcher(physics);
        animation.setConfig(spring);
        // As in the release factory, the first parameter is used as the start value.
        animation.setStartValue(velocity);
        animation.setThreshold(threshold);
        animation.setValueThreshold(0.002f);
        animation.setUpdateListener(new ActionPresenter.UpdateListener() {
            @Override
            public void onUpdate(ActionPresenter pressAnimation, float currentValue, float currentVelocity) {
                if (viewRef != null && viewRef.get() != null) {
                    View view = viewRef.get();
                    view.setScaleX(currentValue);
                    view.setScaleY(currentValue);
                    // For this spring the listener's first argument is true.
                    if (scaleUpdateListener != null)
                        scaleUpdateListener.onScaleUpdate(true, pressAnimation, currentValue, currentVelocity);
                } else {
                    if (pressAnimation != null && pressAnimation.isRunning())
                        pressAnimation.cancel();
                }
            }
        });

        animation.setEndListener(new ActionPresenter.EndListener() {
            @Override
            public void onEnd(ActionPresenter pressAnimation, boolean canceled, float currentValue, float currentVelocity) {
                // A finished press lands on pressedScale and a cancelled one keeps the value it
                // reached; the next release then aims at restScale.
                if (!canceled) {
                    currentScale = pressedScale;
                } else {
                    currentScale = currentValue;
                }
                currentTarget = restScale;
                if (scaleEndListener != null)
                    scaleEndListener.onScaleEnd(true, pressAnimation, canceled, cancelled, currentValue, currentVelocity);
            }
        });
        return animation;
    }

    /**
     * Converts dp to pixels with the system display metrics and truncates the result: 20 dp at
     * density 2.625 gives 52.5, returned as 52.
     */
    static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Uses the straight-line distance from the down point: down at (10, 10) and a move to (40, 50)
     * give 50, which exceeds a slop of 40 px.
     */
    private boolean isBeyondTouchSlop(MotionEvent event) {
        double distance = Math.sqrt(Math.pow(event.getX() - downX, 2) + Math.pow(event.getY() - downY, 2));
        return distance > touchSlop;
    }

    /**
     * Installed as the click listener when scaling is disabled, so pressListener hears only the
     * release.
     */
    private void notifyRelease(View view) {
        if (pressListener != null)
            pressListener.onPressChanged(view, false);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The user's listener sees every event first, and its return value is ignored.
        if (userTouchListener != null)
            userTouchListener.onTouch(view, motionEvent);
        // While locked, no scaling runs and the view handles the event as usual.
        if (touchLocked) {
            return view.onTouchEvent(motionEvent);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            downX = motionEvent.getX();
            downY = motionEvent.getY();
            // With a delay, only LongPressTask starts the press spring; without one, the spring
            // starts now.
            if (longPressDelay > 0) {
                handler.postDelayed(longPressTask, longPressDelay);
            } else {
                // A running release is stopped so the press starts from the scale it had reached.
                if (releaseAnimation != null && releaseAnimation.isRunning())
                    releaseAnimation.cancel();
                // If a press was cancelled at once, both values sit at restScale; the target is
                // reset to pressedScale so the press still moves.
                if (currentScale == currentTarget)
                    currentTarget = pressedScale;
                pressAnimation = createPressAnimation(currentScale, currentTarget);
                pressAnimation.start();
            }
            // The press is reported at once, even when the spring waits for the long-press delay.
            if (pressListener != null && view != null) {
                pressListener.onPressChanged(view, true);
            }
            // A new gesture clears the cancelled flag left by the previous one.
            cancelled = false;
        } else if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)) {
            if (longPressDelay > 0) {
                // An up or cancel before the delay elapses drops the pending press entirely.
                handler.removeCallbacks(longPressTask);
            }
            if (!skipNextUp) {
                skipNextUp = true;
                return view.onTouchEvent(motionEvent);
            }
            // Only the first end of a gesture starts the release; a leaving move that already
            // cancelled has started it.
            if (!cancelled) {
                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Marking a system cancel here stops the press listener from hearing a release
                    // below.
                    cancelled = true;
                }
                if (pressAnimation != null && pressAnimation.isRunning())
                    pressAnimation.cancel();
                // No release runs when the view is already at rest, for example after an up that
                // came before the long-press delay.
                if (currentScale != restScale) {
                    // Here currentTarget is the release target, because the press end listener
                    // sets it to restScale.
                    releaseAnimation = createReleaseAnimation(currentScale, currentTarget);
                    releaseAnimation.start();
                }
            }
            // Only a real lift that was not cancelled reports the release; a system cancel or a
            // finger that left reports nothing.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && pressListener != null && view != null && !cancelled)
                pressListener.onPressChanged(view, false);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // The gesture is abandoned once the finger leaves the view's bounds or moves past the
            // slop, and the flag makes this happen only once per gesture.
            if ((motionEvent.getX() < 0 || motionEvent.getY() < 0 || motionEvent.getX() > view.getWidth() || motionEvent.getY() > view.getHeight() || isBeyondTouchSlop(motionEvent)) && !cancelled) {
                if (longPressDelay > 0) {
                    handler.removeCallbacks(longPressTask);
                }
                cancelled = true;
                if (pressAnimation != null && pressAnimation.isRunning())
                    pressAnimation.cancel();
                if (currentScale != restScale) {
                    releaseAnimation = createReleaseAnimation(currentScale, currentTarget);
                    releaseAnimation.start();
                }
            }
        }
        // Every event is forwarded to the view, so its own click and press handling still runs.
        return view.onTouchEvent(motionEvent);
    }

    /**
     * Called with true on ACTION_DOWN and with false on a release that was not cancelled.
     */
    public interface PressListener {
        void onPressChanged(View view, boolean pressDown);
    }

    public interface ScaleUpdateListener {
        /**
         * The boolean is true for frames of the press spring and false for frames of the release
         * spring.
         */
        void onScaleUpdate(boolean isRelease, ActionPresenter animation, float value, float velocity);
    }

    public interface ScaleEndListener {
        /**
         * The first boolean is true when the press spring ends and false when the release spring
         * ends; canceled comes from the animation, and wasCancelled is the gesture's cancelled
         * flag at that moment.
         */
        void onScaleEnd(boolean isRelease, ActionPresenter animation, boolean canceled, boolean wasCancelled, float value, float velocity);
    }

    /**
     * Starts the press spring after the long-press delay, in the same way as the immediate path in
     * onTouch. Both references are weak, so a pending post keeps neither the view nor the listener
     * reachable.
     */
    private static class LongPressTask implements Runnable {
        private WeakReference<View> viewRef;
        private WeakReference<ScaleTouchListener> owner;

        public LongPressTask(View view, ScaleTouchListener listener) {
            this.viewRef = new WeakReference<>(view);
            this.owner = new WeakReference<>(listener);
        }

        @Override
        public void run() {
            // Does nothing once the listener has been collected.
            if (owner.get() != null) {
                ScaleTouchListener listener = owner.get();
                if (listener.releaseAnimation != null && listener.releaseAnimation.isRunning()) {
                    listener.releaseAnimation.cancel();
                }
                if (listener.currentScale == listener.currentTarget)
                    listener.currentTarget = listener.pressedScale;
                listener.pressAnimation = listener.createPressAnimation(listener.currentScale, listener.currentTarget);
                listener.pressAnimation.start();
            }
        }

    }

    public static class ScaleTouchBuilder {
        /**
         * By default both springs use stiffness 350 and damping ratio 1.2, and the rest scale is
         * 1.
         */
        private float pressStiffness = 350.0f,
                releaseStiffness = 350.0f,
                pressDamping = 1.2f,
                releaseDamping = 1.2f,
                restScale = 1.0f;
        /**
         * Stays 0 unless setPressedScale is called.
         */
        private float pressedScale;
        private WeakReference viewRef;
        private ScaleUpdateListener scaleUpdateListener;
        private ScaleEndListener scaleEndListener;
        private PressListener pressListener;
        /**
         * longPressDelay and touchSlop stay 0 here, which gives an immediate press and the 20 dp
         * default slop.
         */
        private int longPressDelay;
        private float touchSlop;
        /**
         * Set directly; when true, the global DialogHelper.scaleDisabled flag alone no longer
         * replaces touch scaling with a click listener.
         */
        public boolean useClickMode;
        private View.OnTouchListener userTouchListener;

        private SpringForce physics;
        /**
         * Becomes the listener's threshold for every animation.
         */
        private float startOffset = 0;

        public ScaleTouchBuilder setPressStiffness(float stiffness) {
            this.pressStiffness = stiffness;
            return this;
        }

        public ScaleTouchBuilder setReleaseStiffness(float stiffness) {
            this.releaseStiffness = stiffness;
            return this;
        }

        public ScaleTouchBuilder setPressDamping(float damping) {
            this.pressDamping = damping;
            return this;
        }

        public ScaleTouchBuilder setReleaseDamping(float damping) {
            this.releaseDamping = damping;
            return this;
        }

        public ScaleTouchBuilder setPressedScale(float ps) {
            this.pressedScale = ps;
            return this;
        }

        /**
         * Without a view, the listener installs nothing and creates no handler or long-press task.
         */
        public ScaleTouchBuilder setView(View view) {
            viewRef = new WeakReference<>(view);
            return this;
        }

        public ScaleTouchBuilder setRestScale(float restScale) {
            this.restScale = restScale;
            return this;
        }

        public ScaleTouchBuilder setPhysics(SpringForce property) {
            this.physics = property;
            return this;
        }

        public ScaleTouchBuilder setPressListener(PressListener listener) {
            this.pressListener = listener;
            return this;
        }

        public ScaleTouchBuilder setScaleUpdateListener(ScaleUpdateListener listener) {
            this.scaleUpdateListener = listener;
            return this;
        }

        public ScaleTouchBuilder setScaleEndListener(ScaleEndListener listener) {
            this.scaleEndListener = listener;
            return this;
        }

        /**
         * physics is the only required setting; every other setting has a default.
         */
        public ScaleTouchListener build() {
            if (physics == null) {
                throw new IllegalStateException("property == null");
            }
            return new ScaleTouchListener(this);
        }

        public ScaleTouchBuilder setUserTouchListener(View.OnTouchListener listener) {
            this.userTouchListener = listener;
            return this;
        }

    }
}
