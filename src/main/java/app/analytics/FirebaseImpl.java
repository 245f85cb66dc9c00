/*
 * Sets up Firebase Analytics for the app and forwards reset, collection and event calls to it. The
 * constructor stores the context and the FirebaseAnalytics instance in static fields, then
 * initUserProperties reads version name, Android ID, model, total data storage, total memory and
 * language and sets them as user properties, with the given appId as Channel. Because these fields
 * are static, a later instance replaces them for all instances. logEvent sends an event only when
 * shouldSkipLogging returns false.
 */
package app.analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.Formatter;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Locale;

class FirebaseImpl {

    private static String language;
    private static String gaid;
    private static FirebaseAnalytics analytics;

    private boolean excluded = false;

    private static String model;
    private  static Context context;
    private static long storageSize;
    private static long memorySize;
    public FirebaseImpl(Context context, String appId) {
        // Must be set before initUserProperties, which reads the static context.
        FirebaseImpl.context = context;
        analytics = FirebaseAnalytics.getInstance(context);
        initUserProperties(appId);
    }

    private static String getAndroidId(Context context) {
        if (context == null ){
            // A null context or any lookup failure yields an empty string instead of an exception.
            return "";
        }
        try {
            return Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
        }catch (Exception e){
            return "";
        }
    }

    private static long getStorageBytes() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        // Total capacity of the data partition in bytes, block count times block size, not the
        // free space.
        return totalBlocks * blockSize;
    }

    private static long getTotalMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }
    private boolean shouldSkipLogging(){
        // When excluded is true logging is never skipped; otherwise it is skipped for debuggable
        // builds or when ActivityManager reports a monkey test run.
        return !excluded ? isDebuggable(context) || ActivityManager.isUserAMonkey() : false;
    }
    private static void initUserProperties(String channel) {
        String versionName = "";
        // A failed package lookup is printed and leaves versionName empty, and setup goes on.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }catch (Exception e){
            e.printStackTrace();
        }

        gaid = getAndroidId(context);
        model = Build.MODEL;
        storageSize = getStorageBytes();
        memorySize = getTotalMemory(context);
        language = Locale.getDefault().getLanguage();
        analytics.setUserProperty("Channel", channel);
        analytics.setUserProperty("countryLanguage", language);
        analytics.setUserProperty("Model", model);
        analytics.setUserProperty("gaid", gaid);
        // Formatter.formatFileSize turns the raw byte counts into short human-readable sizes for
        // the current locale.
        analytics.setUserProperty("emmcsize", Formatter.formatFileSize(context, storageSize));
        analytics.setUserProperty("memsize", Formatter.formatFileSize(context, memorySize));
        analytics.setUserProperty("versionName", versionName);
    }

    public boolean isDebuggable(Context context) {
        if (context.getApplicationInfo() != null){
            // Value 2 is ApplicationInfo.FLAG_DEBUGGABLE.
            return (0 != (context.getApplicationInfo().flags & 2));
        }
        return false;
    }
   public void resetData() {
        if (analytics != null) {
            analytics.resetAnalyticsData();
        }
    }
    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    public void setCollectionEnabled(boolean enabled) {
        if (analytics != null) {
            analytics.setAnalyticsCollectionEnabled(enabled);
        }
    }

    public void logEvent(String eventName, Bundle bundle, long currentTimeMillis) {
        if (analytics != null && !shouldSkipLogging()) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            analytics.logEvent(eventName, bundle);
        }
    }
}
