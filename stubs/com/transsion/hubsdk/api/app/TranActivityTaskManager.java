// Replaces the OS SDK's task-manager wrapper (com.transsion.hubsdk, not available): reads the windowing mode of
// this process's tasks.
package com.transsion.hubsdk.api.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class TranActivityTaskManager {

    /** Whether a task of this package (this process can see only its own) is in split, freeform or multi-window mode. */
    public boolean activityInMultiWindow(String packageName) {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app == null || !app.getPackageName().equals(packageName)) return false;
            ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                Object config = task.getTaskInfo().getClass().getField("configuration").get(task.getTaskInfo());
                int mode = windowingMode((Configuration) config);
                if (mode >= 3 && mode <= 6) return true;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
        return false;
    }

    static int windowingMode(Configuration configuration) {
        try {
            Object wc = Configuration.class.getField("windowConfiguration").get(configuration);
            return (Integer) wc.getClass().getMethod("getWindowingMode").invoke(wc);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }
}
