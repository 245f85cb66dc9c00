package sheet;

import android.app.Activity;
import android.view.Window;

/**
 * The host of a bottom-sheet panel: the activity the sheet fills. The panel hides the keyboard of
 * its window and, once it has slid away, dismisses the host.
 */
public class CachedTask {
    private final Activity activity;

    public CachedTask(Activity activity) {
        this.activity = activity;
    }

    public Window getWindow() {
        return activity.getWindow();
    }

    public boolean isSheetShowing() {
        // A finishing or destroyed activity counts as no sheet, so touches are ignored during
        // teardown.
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Finishes the activity without a window animation: the sheet has already slid out of view.
     */
    public void dismissSheet() {
        activity.finish();
        // Called right after finish so that no exit transition plays.
        activity.overridePendingTransition(0, 0);
    }
}
