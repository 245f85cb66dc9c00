/*
 * Writes Android error and info log lines, prefixing every tag with one fixed string.
 */
package logging;

import android.util.Log;

public class SecondaryLog {
    public static void logError(String tag, String msg){
        Log.e("kolun_secondary_" + tag, msg);
    }
    public static void logInfo(String tag, String msg){
        Log.i("kolun_secondary_" + tag, msg);
    }
}
