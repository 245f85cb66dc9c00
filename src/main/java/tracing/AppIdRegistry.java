/*
 * Static registry of a single host app id and a list of extra ids. addId adds an id only when the
 * list does not already hold it and reports whether it was added. containsId maps a long through
 * DiagnosticLog.appIdOf before looking it up.
 */
package tracing;

import java.util.concurrent.CopyOnWriteArrayList;

import app.report.DiagnosticLog;

public class AppIdRegistry
{
    private static int appId;
    private static CopyOnWriteArrayList<Integer> hostIds = new CopyOnWriteArrayList<>();
    
    public static boolean addId(int id)
    {
        boolean bool = false;
        if (!hostIds.contains(id)) {
            bool = hostIds.add(id);
        }
        return bool;
    }
    
    public static boolean containsId(long value)
    {
        return hostIds.contains(DiagnosticLog.appIdOf(value));
    }
    
    public static int getAppId()
    {
        return appId;
    }
    
    public static void setAppId(int id)
    {
        // Zero counts as unset. A second non-zero assignment only logs a warning and still
        // overwrites the stored id.
        if (appId != 0) {
            DiagnosticLog.logger.warn("The host appId has been set 2 times");
        }
        appId = id;
    }
}
