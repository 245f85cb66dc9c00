/*
 * Static checks that compare the device's Build.VERSION.SDK_INT with API levels 31 to 34, placing
 * it below, at, or above level 33, or at either level 31 or 32.
 */
package com.transsion.hubsdk.common.version;

import android.os.Build;

/**
 * {@hide}
 */
public class TranThubVersionUtil {

    public static final int S_V2 = 32;

    public static final int TIRAMISU = 33;

    public static final int UPSIDE_DOWN_CAKE = 34;

    public static boolean isLowerAndroidT() {
        return Build.VERSION.SDK_INT < TIRAMISU;
    }

    public static boolean isRecentAndroidT() {
        return Build.VERSION.SDK_INT > TIRAMISU;
    }

    public static boolean isAndroidT() {
        return Build.VERSION.SDK_INT == TIRAMISU;
    }

    public static boolean isAndroidS() {
        // Both level 31 and S_V2 (32) count as S.
        return Build.VERSION.SDK_INT == 31 || Build.VERSION.SDK_INT == S_V2;
    }
}
