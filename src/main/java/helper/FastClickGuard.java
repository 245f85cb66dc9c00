package helper;

import android.os.SystemClock;

/**
 * Drops a second tap that comes within 500 ms of the last accepted one.
 */
public final class FastClickGuard {
    private static final long MIN_INTERVAL_MS = 500;
    private static long lastClickTime;

    private FastClickGuard() {
    }

    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // Taps at 0, 400 and 800 ms: the second is dropped, and the third is accepted.
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
