/*
 * A bottom-sheet panel that slides up into view, follows drags and slides down to dismiss its
 * host, fading an outside view in step with its vertical offset. The first onLayout records the
 * fully visible height once and queues expand(); the next onDraw parks the panel off-screen and
 * posts it, so the sheet animates in. onInterceptTouchEvent decides, from the first movement past
 * the touch slop and from what a nested-scrolling child can still scroll, whether a drag belongs
 * to the panel. Claimed drags go through onTouchEvent to the GestureHandler created in setHost.
 * setOutsideView and setHost must run before animations or gestures, since those read the outside
 * view and host without checks.
 */
package com.transsion.soundrecorder.base.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.vellatro.soundrecorder.xpopup.util.KeyboardUtils;
import com.transsion.soundrecorder.R;

import app.util.RecorderUtils;
import sheet.CachedTask;
import sheet.GestureHandler;

public class LauBottomSheetPanel extends FrameLayout {

    public static final Interpolator EXPAND_INTERPOLATOR =
            new PathInterpolator(0.01f, 0f, 0f, 1f);
    public static final Interpolator COLLAPSE_INTERPOLATOR =
            new PathInterpolator(0.4f, 0f, 1f, 1f);
    public static final Interpolator ALPHA_INTERPOLATOR =
            new PathInterpolator(0.33f, 0f, 0.66f, 1f);
    public static final Interpolator FLING_INTERPOLATOR =
            new PathInterpolator(0.4f, 0f, 1f, 1f);


    /**
     * Spring on translationY used to follow or settle drags; its update listener keeps the outside
     * view's alpha in step.
     */
    private final SpringAnimation dragHelper;
    /**
     * Created in setHost; onTouchEvent calls it whenever gestures are enabled.
     */
    private GestureHandler gestureHandler;
    private CachedTask host;
    private float deltaY;
    private float lastY;
    private float downY;
    private float deltaX;
    private float lastX;
    private float downX;
    private boolean gestureStarted = false;
    private ValueAnimator expandAnimator;
    private ValueAnimator collapseAnimator;
    /**
     * Set by the first onLayout and consumed by the next onDraw.
     */
    private Runnable pendingLayoutAction;
    private View outsideView;
    private float outsideViewMaxAlpha;

    private int touchSlop;

    private float absDeltaX;
    private float absDeltaY;

    private boolean isVerticalDrag;
    /**
     * -1 means not yet laid out; onLayout sets the real value once and then never changes it.
     */
    private int panelVisibleHeight = -1;
    private View nestedScrollTarget;
    private boolean nestedScrolling = false;
    /**
     * Scroll abilities of the nested target, captured once when a gesture starts.
     */
    boolean canScrollUp;
    boolean canScrollDown;
    private boolean supportGesture = true;

    public LauBottomSheetPanel(Context context) {
        this(context, null);
    }

    /**
     * Maps the offset linearly from full alpha at 0 to none at panelVisibleHeight, clamped to
     * 0..1; with max 0.2, height 1000 and offset 500, it gives 0.2 - 500 * 0.0002 = 0.1.
     */
    private float computeOutsideAlpha(float translationY) {
        return Math.min(Math.max(0f, outsideViewMaxAlpha -
                translationY * (outsideViewMaxAlpha / panelVisibleHeight)), 1f);
    }

    /**
     * Starts the animation of the bottomsheet sliding up and bringing into view.
     */
    public void expand() {
        // While an expansion runs, further calls do nothing; the end listener clears the field so
        // a later call can start a new one.
        if (expandAnimator == null) {
            // Over 300 ms the panel moves from panelVisibleHeight to 0 while the outside view
            // fades from 0 to its maximum alpha.
            expandAnimator = SheetAnimations.createAnimator(
                    300, // ms
                    new SheetAnimations.AnimatedProperty(
                            /*target=*/this,
                            /*property=*/TRANSLATION_Y,
                            /*startValue=*/panelVisibleHeight,
                            /*endValue=*/0f,
                            /*startDelay=*/0.0f,
                            /*duration=*/300.0f,
                            /*interpolator=*/EXPAND_INTERPOLATOR
                    ),
                    new SheetAnimations.AnimatedProperty(
                            /*target=*/outsideView,
                            /*property=*/ALPHA,
                            /*startValue=*/0f,
                            /*endValue=*/outsideViewMaxAlpha,
                            /*startDelay=*/0f,
                            /*duration=*/300f,
                            /*interpolator=*/ALPHA_INTERPOLATOR
                    ));
            expandAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    expandAnimator = null;
                }
            });
            expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                }
            });
            expandAnimator.start();
        }
    }

    /**
     * Slide the bottomsheet back down and gone.
     */
    public void collapse() {
        // Reads the host's window, so setHost must have been called.
        KeyboardUtils.hideSoftInput(host.getWindow());
        if (collapseAnimator == null) {
            // Starts from the current offset, so a collapse begun mid-drag continues from where
            // the panel is.
            final float startValue = getTranslationY();
            collapseAnimator = SheetAnimations.createAnimator(
                    200, // ms
                    new SheetAnimations.AnimatedProperty(
                            /*target=*/this,
                            /*property=*/TRANSLATION_Y,
                            /*startValue=*/startValue,
                            /*endValue=*/panelVisibleHeight,
                            /*startDelay=*/0.0f,
                            /*duration=*/200.0f,
                            /*interpolator=*/COLLAPSE_INTERPOLATOR
                    ),
                    new SheetAnimations.AnimatedProperty(
                            /*target=*/outsideView,
                            /*property=*/ALPHA,
                            /*startValue=*/outsideViewMaxAlpha,
                            /*endValue=*/0f,
                            /*startDelay=*/0f,
                            /*duration=*/200f,
                            /*interpolator=*/ALPHA_INTERPOLATOR
                    ));
            collapseAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    collapseAnimator = null;
                    // Dismisses only if the host still reports the sheet as showing, which avoids
                    // a second dismissal.
                    if (host.isSheetShowing()) {
                        host.dismissSheet();
                    }
                }
            });
            collapseAnimator.start();
        }
    }

    public View getOutsideView() {
        return outsideView;
    }

    public float getOutsideViewMaxAlpha() {
        return outsideViewMaxAlpha;
    }

    /**
     * Gets the height of the bottom sheet when it's fully visible.
     */
    public int getPanelVisibleHeight() {
        return panelVisibleHeight;
    }

    /**
     * Sets the host and creates the gesture handler for it.
     */
    public void setHost(CachedTask host) {
        this.host = host;
        gestureHandler = new GestureHandler(host, this);
    }


    /**
     * Slide the panel from the current offset down out of view, then dismiss the host.
     * <p>
     * Offset 0 means the top of sheet is the same with
     * the top of LauBottomSheetPanel
     */
    public void settleAfterFling(final float velocity) {
        KeyboardUtils.hideSoftInput(host.getWindow());
        final float startY = getTranslationY();
        // Distance still to travel to the hidden position.
        float direction = panelVisibleHeight - startY;
        final float finalDirection = direction;
        // Duration scales with the remaining distance, 200 ms for the full height and never under
        // 100 ms; with height 1000 and start 600, 200 / 1000 * 400 = 80, so 100 ms is used.
        final long millis = Math.round(Math.max(100.0f, 200.0f / panelVisibleHeight * direction));
        ValueAnimator finalFlingAnimator = ValueAnimator.ofFloat(0f, 1f);
        finalFlingAnimator.setDuration(millis);
        finalFlingAnimator.setInterpolator(FLING_INTERPOLATOR);
        finalFlingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Offset and alpha are both derived from the interpolated fraction, so the outside
                // view fades in step with the slide.
                float translationY = startY + finalDirection * value;
                getOutsideView().setAlpha(computeOutsideAlpha(translationY));
                setTranslationY(translationY);
            }
        });
        finalFlingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Unlike collapse, this dismisses without checking whether the sheet is still
                // showing.
                host.dismissSheet();
            }
        });
        finalFlingAnimator.start();
    }

    /**
     * Animates the sheet towards the given position, starting with the given velocity.
     */
    public void setDragOffset(float velocity, float finalPosition) {
        // The spring starts at the given velocity and settles at finalPosition; alpha follows
        // through the spring's update listener.
        dragHelper.setStartVelocity(velocity);
        dragHelper.animateToFinalPosition(finalPosition);
    }

    /**
     * Update the alpha of the outside view according to the vertical distance
     */
    public void updateOutsideAlpha(float translationY) {
        getOutsideView().setAlpha(computeOutsideAlpha(translationY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // On the first draw after layout, the panel is placed at its hidden offset and expand() is
        // posted, so it slides in rather than appearing; that one frame skips super.onDraw.
        if (pendingLayoutAction != null) {
            setTranslationY(panelVisibleHeight);
            post(pendingLayoutAction);
            pendingLayoutAction = null;
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The parent's decision is returned whenever the panel does not claim the gesture itself.
        final boolean intercept = super.onInterceptTouchEvent(ev);
        if (!supportGesture) {
            return intercept;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates do not shift when the panel's own translation changes
                // during a drag.
                downY = ev.getRawY();
                lastY = downY;
                downX = ev.getRawX();
                lastX = downX;
                gestureStarted = false;
                nestedScrolling = false;
                // A running spring is cancelled so the new touch starts from where the panel is
                // now.
                if (dragHelper.isRunning()) {
                    dragHelper.cancel();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                lastY = ev.getRawY();
                lastX = ev.getRawX();

                if (!gestureStarted) {
                    deltaX = lastX - downX;
                    absDeltaX = Math.abs(deltaX);
                    deltaY = lastY - downY;
                    absDeltaY = Math.abs(deltaY);
                    // No movement since the down event leaves the gesture undecided.
                    if (RecorderUtils.floatEquals(deltaX, 0.0f) && RecorderUtils.floatEquals(deltaY, 0.0f)) {
                        break;
                    }
                    // Movement within the slop on both axes also stays undecided.
                    if (absDeltaX < touchSlop && absDeltaY < touchSlop) {
                        break;
                    }
                    gestureStarted = true;
                    // The direction is fixed once per gesture; equal deltas count as horizontal.
                    isVerticalDrag = absDeltaY > absDeltaX;
                    if (nestedScrollTarget != null) {
                        canScrollDown = nestedScrollTarget.canScrollVertically(1);
                        canScrollUp = nestedScrollTarget.canScrollVertically(-1);
                    }
                }
                // Without nested scrolling, every vertical drag is intercepted and every
                // horizontal one is left to the children.
                if (!nestedScrolling) {
                    if (!isVerticalDrag) {
                        break;
                    }
                } else {
                    if (nestedScrollTarget == null || !isVerticalDrag) {
                        break;
                    }
                    // For example, a target at its top (canScrollUp false, canScrollDown true)
                    // keeps upward drags, while downward ones (deltaY > 0) go to the panel; a
                    // target that can scroll both ways keeps the drag.
                    if (canScrollUp || canScrollDown) {
                        if (canScrollUp && canScrollDown) {
                            break;
                        }
                        // Intercept only when the drag goes in the direction the target cannot scroll.
                        if (canScrollUp ? !(deltaY < 0.0f) : !(deltaY > 0.0f)) {
                            break;
                        }
                    }
                }
                // Returning true sends the rest of the gesture to onTouchEvent and so to the
                // GestureHandler.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release before any drag began springs a displaced panel back to fully open.
                if (!gestureStarted && getTranslationY() != 0.0f) {
                    dragHelper.animateToFinalPosition(0.0f);
                }
                break;
        }
        return intercept;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs once; for example, a 1600 px panel with a 200 px dimension gives a visible height
        // of 1400, the same dimension the container adds to its measured height.
        if (panelVisibleHeight == -1) {
            int toolbarHeight = getResources().getDimensionPixelSize(
                    R.dimen.bottomsheet_max_translation);
            panelVisibleHeight = getHeight() - toolbarHeight;
            pendingLayoutAction = new Runnable() {
                @Override
                public void run() {
                    expand();
                }
            };
        }
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return super.onNestedPreFling(target, velocityX, velocityY);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(target, dx, dy, consumed);
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        super.onNestedScrollAccepted(child, target, axes);
    }


    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        // Every nested scroll from any descendant is accepted and its target recorded; the flag is
        // reset on the next ACTION_DOWN.
        nestedScrolling = true;
        nestedScrollTarget = target;
        return true;
    }


    @Override
    public void onStopNestedScroll(View child) {
        super.onStopNestedScroll(child);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (supportGesture) {
            gestureHandler.handleTouchEvent(event);
        }
        // Events are always consumed, even with gestures off, so they keep arriving at this view.
        return true; // consume
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        // When a child disallows interception, a displaced panel springs back to fully open.
        if (getTranslationY() != 0f) {
            dragHelper.animateToFinalPosition(0f);
        }
    }

    public void setSupportGesture(boolean support) {
        supportGesture = support;
    }

    public void setDragHandleVisibility(boolean visible) {
        // GONE removes the handle from layout as well as hiding it.
        findViewById(R.id.drag_handle).setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOutsideView(View outsideView) {
        this.outsideView = outsideView;
        // The maximum alpha is fixed at 0.2; expand, collapse and drags fade the outside view
        // between 0 and this value.
        this.outsideViewMaxAlpha = 0.2f;
    }

    public LauBottomSheetPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LauBottomSheetPanel(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LauBottomSheetPanel(Context context, AttributeSet attrs,
                               int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Touch slop is scaled for the device density, so the drag threshold covers the same
        // physical distance.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dragHelper = new SpringAnimation(this, DynamicAnimation.TRANSLATION_Y);
        // A damping ratio above 1 is overdamped, so the spring settles without overshoot.
        SpringForce x = new SpringForce()
                .setStiffness(400.0f)
                .setDampingRatio(1.2f);
        dragHelper.setSpring(x);
        dragHelper.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
            @Override
            public void onAnimationUpdate(DynamicAnimation helper, float notify, float progress) {
                // The spring's current value is the panel's translationY, which drives the alpha.
                getOutsideView().setAlpha(computeOutsideAlpha(notify));
            }
        });
    }

}
