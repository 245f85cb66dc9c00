package app.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Process-wide singleton fanning each call out to Athena, Firebase or both according to mode.
 */
public class AnalyticsManager {


    private AthenaImpl athena;
    private FirebaseImpl firebase;

    // 0 = Athena only, 1 = Firebase only, 2 = both
    private int mode = 2;
    private Context appContext;
    private static AnalyticsManager instance;

    /**
     * Passes once either backend exists, so every public call must come after initialize or
     * setupImpls.
     */
    private void checkInitialized() {
        if (athena == null && firebase == null) {
            throw new IllegalStateException("you have not been called init method");
        }
    }

    public static AnalyticsManager getInstance() {
        // Double-checked locking; instance is not volatile, so another thread may see a partly
        // built object.
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }
    private void setContext(Context context, int mode) {
        appContext = context.getApplicationContext();
        this.mode = mode;
    }

    private AnalyticsManager() {
        // 私有化构造器，防止外部实例化
    }

    /**
     * The debug flag goes to Athena as debug mode and to Firebase as the exclusion flag, the same
     * pairing setEnabled uses.
     */
    public void initialize(Context context, String appId, int athenaAppId, int mode, boolean debugMode, boolean releaseMode) {
        setupImpls(context, appId, athenaAppId, releaseMode, mode);

        // The mode checks must match those in setupImpls, or the backend used here will still be
        // null.
        if (mode == 0 || mode == 2) {
            athena.setDebugMode(debugMode);
        }
        if (mode == 1 || mode == 2) {
            firebase.setExcluded(debugMode);
        }
    }

    public void setupImpls(Context context, String appId, int athenaAppId, boolean releaseMode, int mode) {
        // Stores the application context rather than the caller's, and the mode all later calls
        // branch on.
        setContext(context, mode);
        if (this.mode == 0 || this.mode == 2) {
            athena = new AthenaImpl(appContext, appId, releaseMode, athenaAppId);
        }
        if (this.mode == 1 || this.mode == 2) {
            firebase = new FirebaseImpl(appContext,appId);
        }
    }

    /**
     * clear data from Firebase and disable Athena
     */
    public void clearData() {
        checkInitialized();
        if (mode == 0 || mode == 2) {
            athena.disable();
        }
        if (mode == 1 || mode == 2) {
            firebase.resetData();
        }
    }


    /**
     * pass the debug flag to Athena and the exclusion flag to Firebase
     * @param debuggble debug flag for both
     */
    public void setEnabled(boolean debuggble) {
        checkInitialized();
        if (mode == 0 || mode == 2) {
            athena.setDebugMode(debuggble);
        }
        if (mode == 1 || mode == 2) {
            firebase.setExcluded(debuggble);
        }
    }

    /**
     * setDataCollectionEnabled to both Firebase and Athena
     * @param enabled collection state for both
     */
    public void setCollectionEnabled(boolean enabled) {
        checkInitialized();
        if (mode == 0 || mode == 2) {
            athena.setEnabled(enabled);
        }
        if (mode == 1 || mode == 2) {
            firebase.setCollectionEnabled(enabled);
        }
    }

    /**
     * set Athena log
     * @param enabled enable to log
     */
    public void setLogEnabled(boolean enabled) {
        // Only Athena has a log switch; in mode 1 this call does nothing after the initialization
        // check.
        checkInitialized();
        if (mode == 0 || mode == 2) {
            athena.setLogEnabled(enabled);
        }
    }

    /**
     * log event both for Athena and Firebase
     * @param eventName name of event
     * @param bundle config params
     * @param currentTimeMillis tracking timestamp
     */
    public void logEvent(String eventName, Bundle bundle, long currentTimeMillis) {
        checkInitialized();
        if (mode == 0 || mode == 2) {
            athena.trackEvent(eventName, bundle, currentTimeMillis);
        }
        if (mode == 1 || mode == 2) {
            firebase.logEvent(eventName, bundle, currentTimeMillis);
        }
    }

    public Context getAppContext() {
        return appContext;
    }
}
