package toast;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.vellatro.soundrecorder.RecorderApplication;

/**
 * Short toasts from any thread, shown on the main thread with the application context.
 */
public final class ToastUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    public static void showToast(int resId) {
        // The string is looked up on the calling thread; only the showing is posted.
        showToast(RecorderApplication.getAppContext().getString(resId));
    }

    public static void showToast(String text) {
        // Posted even when called on the main thread, so the toast shows after the current
        // message.
        MAIN.post(() -> Toast.makeText(RecorderApplication.getAppContext(), text, Toast.LENGTH_SHORT).show());
    }
}
