// Replaces the data-report SDK that com.cylerex.datareport.DataReportInitializer starts (not to be had): it only
// keeps the application context it is started with; it reports nothing anywhere.
package report;

import android.content.Context;
import android.util.Log;

public final class DataReporter {
    private static Context appContext;

    public static synchronized void initialize(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
            Log.i("DataReporter", "initialized for " + appContext.getPackageName());
        }
    }
}
