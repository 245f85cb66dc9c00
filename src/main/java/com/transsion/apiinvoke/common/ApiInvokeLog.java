/*
 * Every message goes to one java.util.logging logger, named by joining LOG_NAME and VERSION, with
 * the module name as a prefix. Warnings and errors always print. Info prints only when the shared
 * debug flag is on or the caller forces it.
 */
package com.transsion.apiinvoke.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ApiInvokeLog {
    public static final String VERSION = "1.5.141";
    public static final String LOG_NAME = "ApiInvoke";

    /**
     * Shared by every caller in the process and off until setDebuggable(true) is called.
     */
    private static boolean IS_DEBUG = false;

    public static void logWarning(String moudleName, String log) {
        Logger.getLogger(LOG_NAME + VERSION).log(Level.WARNING, moudleName + ": " + log);
    }

    public static void logError(String moudleName, String log) {
        Logger.getLogger(LOG_NAME + VERSION).log(Level.SEVERE, moudleName + ": " + log);
    }

    public static void logInfo(String moudleName, String log) {
        logInfo(moudleName, log, false);
    }

    public static void setDebuggable(boolean enable) {
        IS_DEBUG = enable;
    }

    /**
     * isPrint lets a single call print at INFO while debug is off; logInfo(m, s, true) prints even
     * with IS_DEBUG false.
     */
    public static void logInfo(String moudleName, String log, boolean isPrint) {
        if (IS_DEBUG || isPrint) Logger.getLogger(LOG_NAME + VERSION).log(Level.INFO, moudleName + ": " + log);
    }
}
