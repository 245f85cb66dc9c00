/*
 * Static helpers that log info lines under a given tag and warnings under a fixed tag.
 */
package com.transsion.island.sdk.crypto;

import android.util.Log;

public abstract class LogUtils {

  public static void logInfo(String tag, String msg) {
    Log.println(Log.INFO, tag, msg);
  }

  public static void logWarning(String msg) {
    Log.println(Log.WARN, "VersionsUtils", msg);
  }
}
