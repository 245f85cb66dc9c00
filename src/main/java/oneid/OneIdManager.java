/*
 * Keeps a single OneIdManager built around an IdChangeNotifier. init creates the instance on its
 * first call with a non-null context, then passes the mode to the notifier on every call.
 * getInstance returns null until that has happened, and getIdentifier reads the id from the
 * notifier.
 */
package oneid;

import android.content.Context;

import stats.StatsInitializer;

public class OneIdManager {
    /**
     * Read through isEnabled and starts out true.
     */
    static transient boolean enabled = true;
    /**
     * volatile so that the double-checked lock in init publishes a fully constructed manager to
     * other threads.
     */
    private static volatile OneIdManager instance;
    private final Context context;
    private final IdChangeNotifier service;

    private OneIdManager(Context context) {
        this.context = context;
        this.service = IdChangeNotifier.getInstance(context.getApplicationContext());
        StatsInitializer.init(context.getApplicationContext());
    }

    /**
     * A first call with a null context leaves no instance and ends in OneIdNotInitException. Once
     * an instance exists, later calls, even with a null context, just call service.init(mode)
     * again.
     */
    public static void init(Context context, int mode) {
        if (context != null && instance == null) {
            synchronized (OneIdManager.class) {
                if (instance == null) {
                    instance = new OneIdManager(context);
                }
            }
        }

        OneIdManager current = instance;
        if (current != null && current.context != null && current.service != null) {
            current.service.init(mode);
        } else {
            throw new OneIdNotInitException("OneID not init yet");
        }
    }

    /**
     * Falls back to an empty string when there is no notifier, so callers get "" rather than null
     * in that case.
     */
    public String getIdentifier() {
        IdChangeNotifier notifier = service;
        String id;
        if (notifier != null) {
            id = notifier.getId();
        } else {
            id = "";
        }

        return id;
    }

    public static OneIdManager getInstance() {
        return instance;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
