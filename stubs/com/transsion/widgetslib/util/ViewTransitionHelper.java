// Replaces the OS UI library's view transition helper that OSViewPager calls after a page change
// without scrolling: the old page fades out while the new one fades in.
package com.transsion.widgetslib.util;

import android.view.View;

public final class ViewTransitionHelper {
    private static final long DURATION = 200;

    private ViewTransitionHelper() {
    }

    public static void animateSwap(View from, View to) {
        from.animate().cancel();
        to.animate().cancel();
        from.setAlpha(1f);
        from.animate().alpha(0f).setDuration(DURATION).withEndAction(() -> from.setAlpha(1f)).start();
        to.setAlpha(0f);
        to.animate().alpha(1f).setDuration(DURATION).start();
    }
}
