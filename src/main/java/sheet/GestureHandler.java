package sheet;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.transsion.soundrecorder.base.bottomsheet.LauBottomSheetPanel;

/**
 * Drags a bottom-sheet panel with the finger. On release the sheet closes when flung down or
 * dragged past half its visible height, and springs back to the top otherwise.
 */
public class GestureHandler {
    private final CachedTask host;
    private final LauBottomSheetPanel panel;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float lastY;

    public GestureHandler(CachedTask host, LauBottomSheetPanel panel) {
        this.host = host;
        this.panel = panel;
        // Pixels per second, scaled to the screen density.
        minFlingVelocity = ViewConfiguration.get(panel.getContext()).getScaledMinimumFlingVelocity();
    }

    public void handleTouchEvent(MotionEvent event) {
        if (!host.isSheetShowing()) {
            return;
        }
        // Screen coordinates: the panel moves under the finger, so its own coordinates would not.
        MotionEvent screenEvent = MotionEvent.obtain(event);
        screenEvent.setLocation(event.getRawX(), event.getRawY());
        int action = event.getActionMasked();
        if (velocityTracker == null) {
            // The panel may take over a gesture mid-way (onInterceptTouchEvent), so the first event
            // seen need not be a down.
            velocityTracker = VelocityTracker.obtain();
            lastY = event.getRawY();
        }
        if (action == MotionEvent.ACTION_DOWN) {
            velocityTracker.clear();
            lastY = event.getRawY();
        }
        velocityTracker.addMovement(screenEvent);
        // The copy is recycled as soon as the tracker has taken its movement.
        screenEvent.recycle();
        if (action == MotionEvent.ACTION_MOVE) {
            // Clamped at 0 so the sheet never goes above its resting place. For example, at 30 px
            // a move of 50 px upward gives 0.
            float translationY = Math.max(0f, panel.getTranslationY() + event.getRawY() - lastY);
            lastY = event.getRawY();
            panel.setTranslationY(translationY);
            panel.updateOutsideAlpha(translationY);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // 1000 gives pixels per second, the same unit as minFlingVelocity.
            velocityTracker.computeCurrentVelocity(1000);
            float velocity = velocityTracker.getYVelocity();
            // Dropped after every gesture, so the next gesture starts fresh at the null check.
            velocityTracker.recycle();
            velocityTracker = null;
            // A positive velocity points down. Example: with a visible height of 800, a slow
            // release at 401 px still closes the sheet.
            if (velocity > minFlingVelocity || panel.getTranslationY() > panel.getPanelVisibleHeight() / 2f) {
                panel.settleAfterFling(velocity);
            } else {
                panel.setDragOffset(velocity, 0f);
            }
        }
    }
}
