/*
 * Installs itself as the list's touch listener and turns vertical moves into an edge-pull offset.
 * A move counts only while the list cannot scroll further toward an enabled edge, and top, bottom
 * and damping all start off. The travel from startY goes to report, which keeps it in offset and
 * tells the listener. Release or cancel animates offset back to zero, also through report.
 */
package scroll;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The scrollbar and edge pull of one list: a drag past the top (or bottom) edge is reported as an
 * offset, damped to 40% of the finger's travel, and springs back to 0 on release.
 */
public class ScrollbarController implements View.OnTouchListener {
    public interface OnScrollOffsetListener {
        void onScrollOffset(float offset);
    }

    private static final float DAMPING = 0.4f;
    private final RecyclerView list;
    private boolean enabled = true;
    private boolean dampingEnabled;
    private boolean topEnabled;
    private boolean bottomEnabled;
    private OnScrollOffsetListener listener;
    /**
     * NaN means there is no reference point: the first move sets it, and up or cancel clears it.
     */
    private float startY = Float.NaN;
    private float offset;

    ScrollbarController(RecyclerView list) {
        this.list = list;
        list.setVerticalScrollBarEnabled(true);
        list.setOnTouchListener(this);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        list.setVerticalScrollBarEnabled(enabled);
    }

    public void setDampingEnabled(boolean dampingEnabled) {
        this.dampingEnabled = dampingEnabled;
    }

    public void setTopEnabled(boolean topEnabled) {
        this.topEnabled = topEnabled;
    }

    public void setBottomEnabled(boolean bottomEnabled) {
        this.bottomEnabled = bottomEnabled;
    }

    public void setOnScrollOffsetListener(OnScrollOffsetListener listener) {
        this.listener = listener;
    }

    private void report(float value) {
        offset = value;
        if (listener != null) {
            listener.onScrollOffset(value);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!enabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                boolean atTop = topEnabled && !list.canScrollVertically(-1);
                boolean atBottom = bottomEnabled && !list.canScrollVertically(1);
                if (Float.isNaN(startY)) {
                    startY = event.getY();
                }
                float travel = event.getY() - startY;
                // Example: at the top, startY 100 and the finger at 160 give a travel of 60,
                // reported as 24 with damping on. Otherwise startY follows the finger, so a pull
                // counts from where the edge was reached.
                if ((atTop && travel > 0) || (atBottom && travel < 0)) {
                    report(dampingEnabled ? travel * DAMPING : travel);
                    // Consuming the move keeps the list from scrolling while it is pulled.
                    return true;
                }
                startY = event.getY();
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startY = Float.NaN;
                if (offset != 0) {
                    // The spring-back starts from the last reported offset and lasts 250 ms.
                    ValueAnimator back = ValueAnimator.ofFloat(offset, 0f).setDuration(250);
                    back.addUpdateListener(a -> report((float) a.getAnimatedValue()));
                    back.start();
                }
                return false;
            default:
                return false;
        }
    }
}
