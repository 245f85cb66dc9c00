package v2;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/** Window helpers of the full-screen pages (Privacy). */
public final class AppUtils {
    /** Dark status- and navigation-bar icons on a light theme, light ones in night mode. */
    public static void adaptSystemBars(Activity activity) {
        Window window = activity.getWindow();
        // Only the night bits of uiMode count.
        boolean night = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        // Light bars mean dark icons, hence !night. A null controller leaves the bars unchanged.
        if (controller != null) {
            controller.setAppearanceLightStatusBars(!night);
            controller.setAppearanceLightNavigationBars(!night);
        }
    }
}
