/*
 * Chooses one provider per process, lazily and under a class lock. getInstance first tries to
 * build a SprdFrameworkProvider by reflection and falls back to this base class. The base class
 * hands back the caller's default from mapString and reports false from isSupported.
 */
package framework;

import android.util.Log;

public class FrameworkProvider {
    private static final String TAG = "b";
    private static FrameworkProvider instance;

    public String mapString(String key, String defaultValue) {
        return defaultValue;
    }

    public boolean isSupported(int i) {
        return false;
    }

    /**
     * Reflection failures are only printed. The instance then stays null, which selects the base
     * provider, so the first successful call fixes the choice for the rest of the process.
     */
    public static synchronized FrameworkProvider getInstance() {
        if (instance == null) {
            try {
                instance = SprdFrameworkProvider.class.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            }
            if (instance == null) {
                Log.d(TAG, "use StandardFrameworks");
                instance = new FrameworkProvider();
            } else {
                Log.d(TAG, "use SprdFramewoks");
            }
        }
        return instance;
    }
}
