// Replaces the OS SDK's window-configuration wrapper (com.transsion.hubsdk, not available). The OS's small
// floating ("thunderback") window is a freeform window on plain Android.
package com.transsion.hubsdk.api.app;

import android.content.res.Configuration;

public class TranWindowConfiguration {
    private static final int WINDOWING_MODE_FREEFORM = 5;

    public boolean isThunderbackWindow(Configuration configuration) {
        return TranActivityTaskManager.windowingMode(configuration) == WINDOWING_MODE_FREEFORM;
    }
}
