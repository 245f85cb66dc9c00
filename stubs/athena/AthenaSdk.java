// Replaces the athena analytics SDK (not to be had): a local stand-in that sends nothing anywhere. While
// collection is enabled, each tracked event is appended as one line "timestamp<TAB>name<TAB>{params as JSON}"
// to files/athena/events-<athenaAppId>.txt of the app, where a run can read it; disabling deletes what is kept.
package athena;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.transsion.athena.data.TrackData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class AthenaSdk {
    private static final String TAG = "AthenaSdk";
    private static final SparseArray<AthenaSdk> instances = new SparseArray<>();
    private static boolean enabled;
    private static boolean debugMode;
    private static boolean logEnabled;

    private final File eventFile;

    private AthenaSdk(File eventFile) {
        this.eventFile = eventFile;
    }

    public static synchronized void init(Context context, String appId, int athenaAppId, boolean debug, boolean log) {
        debugMode = debug;
        logEnabled = log;
        File dir = new File(context.getApplicationContext().getFilesDir(), "athena");
        instances.put(athenaAppId, new AthenaSdk(new File(dir, "events-" + athenaAppId + ".txt")));
        if (logEnabled) Log.i(TAG, "init " + appId + " " + athenaAppId);
    }

    public static synchronized AthenaSdk getInstance(int athenaAppId) {
        return instances.get(athenaAppId);
    }

    public static synchronized void setEnabled(boolean enable) {
        enabled = enable;
        if (!enable) {
            for (int i = 0; i < instances.size(); i++) {
                instances.valueAt(i).eventFile.delete();
            }
        }
    }

    public static synchronized void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static synchronized void setLogEnabled(boolean log) {
        logEnabled = log;
    }

    public void track(String name, TrackData data, long time) {
        synchronized (AthenaSdk.class) {
            if (!enabled) {
                if (logEnabled) Log.i(TAG, "collection disabled, dropped " + name);
                return;
            }
            String line = time + "\t" + name + "\t" + data.toJson();
            if (debugMode) Log.d(TAG, line);
            eventFile.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(eventFile, true)) {
                writer.write(line + "\n");
            } catch (IOException e) {
                Log.e(TAG, "track " + name + " failed: " + e);
            }
        }
    }

    /** A source of an identifier the SDK reports; none is called here. */
    public interface IdentifierSource {
    }
}
