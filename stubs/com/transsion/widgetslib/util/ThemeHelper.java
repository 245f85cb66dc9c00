// Replaces the OS UI library's theme helper (com.transsion.widgetslib, not available).
package com.transsion.widgetslib.util;

import android.app.Activity;
import android.content.res.Configuration;

public class ThemeHelper {
    /** Sets the base theme, then lays the light or dark style (by the activity's night mode) over it. */
    public static void applyTheme(Activity activity, int baseStyle, int lightStyle, int darkStyle, boolean force) {
        activity.setTheme(baseStyle);
        boolean night = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        activity.getTheme().applyStyle(night ? darkStyle : lightStyle, force);
    }
}
