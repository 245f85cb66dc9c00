// Replaces the OS UI library's debug logger (logging.LogUtil) that its IME insets helper writes to: logcat.
package logging;

import android.util.Log;

public final class LogUtil {
    private static final String TAG = "OSWidgets";

    private LogUtil() {
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
