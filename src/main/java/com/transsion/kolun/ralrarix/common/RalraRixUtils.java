/*
 * Collects static helpers for the invoke layer: a lazily started ApiInvoke work thread on which
 * RalraRixProcess schedules and cancels its checks, a main-thread handler, and a ten-thread pool
 * behind the timed calls of submit. isAppServiceProcessStarted probes the app service's content
 * provider through that pool, with a shorter wait on the main thread. parseInfo turns a process
 * description in one of four formats (JSON, '#'-separated, ';'-separated key=value, or a bare
 * name) into a ProcessInfo through the two create overloads. The remaining helpers resolve process
 * and package names and list class names from the APK and any extracted secondary dex files.
 */
package com.transsion.kolun.ralrarix.common;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.common.router.ProcessInfo;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RalraRixUtils {

    private static final String TAG = "RalraRixUtils";
    public static final String RALRARIX_PROCESS = "com.transsion.kolun.aiservice";
    public static final String KEY_SERVICE_BIND_FLAGS = "bindServiceFlags";
    public static final String PREFIX_CLIENT = "client_";
    public static final String RALRARIX_PROVIDER = "com.transsion.kolun.ralrarix.RalraRixProvider";
    private static final String EXTRACTED_SUFFIX = ".zip";
    private static final String PREFS_FILE = "multidex.version";
    private static final String KEY_DEX_NUMBER = "dex.number";
    private static final String EXTRACTED_NAME_EXT = ".classes";
    /**
     * Resolved under the app's dataDir; holds the extracted secondary dex archives that are read
     * when the VM lacks multidex support.
     */
    private static final String SECONDARY_FOLDER_NAME = "code_cache" + File.separator + "secondary-dexes";
    private static final int VM_WITH_MULTIDEX_VERSION_MAJOR = 2;
    private static final int VM_WITH_MULTIDEX_VERSION_MINOR = 1;
    public static final ComponentName APP_SERVICE_COMPONENT = new ComponentName(RALRARIX_PROCESS, "com.transsion.kolun.aiservice.RalraRixServer");
    public static final String APP_SERVICE_CHANNEL = "APPService";
    public static final String[] RALRARIX_INIT_SERVICE = new String[]{"OpenServiceCore", "KolunRouter", "KolunAbility", "KolunLiving"};
    /**
     * Milliseconds to wait for the provider probe off the main thread; the main thread waits 300.
     */
    public static final int GET_PROVIDER_TIMEOUT = 1000;
    /**
     * The app service counts as started only when a provider for this authority can be acquired.
     */
    public static final String AUTHORITY = "com.transsion.kolun.ralrarix2.serviceBinder";
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Monitor for the lazy creation of sWorkHandler.
     */
    private static final byte[] LOCK = new byte[0];

    /**
     * Shared by submit and handed out by threadPool(); with ten fixed threads, any further tasks
     * queue.
     */
    private static final ExecutorService threadPool = Executors.newFixedThreadPool(10);

    private static volatile Handler sWorkHandler;


    /**
     * Builds eventName#pid for this process, e.g. 'tick' in pid 1234 gives 'tick#1234';
     * parseSubscribePid takes the pid back out.
     */
    public static String channelSubscribeKey(String eventName) {
        return eventName + "#" + android.os.Process.myPid();
    }


    /**
     * Defaults the version to 1.2.100 when it is empty, and also whenever pid is empty; channels
     * are attached only when the list is non-null.
     */
    private static final ProcessInfo create(String process, String pid, String packageName, List<String> channels, String version) {
        String nversion = version;
        if (nversion == null || "".equals(nversion)) {
            nversion = "1.2.100";
        }
        if (pid == null || "".equals(pid)) {
            nversion = "1.2.100";
        }
        ProcessInfo info = new ProcessInfo(process, pid, packageName, nversion);
        if (channels != null && !"".equals(channels)) {
            info.setChannels(channels);
        }
        return info;
    }

    /**
     * Matches this process's pid against the running-process list. Returns "" when the
     * ActivityManager or the list is unavailable, and the package name when no entry matches.
     */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            ApiInvokeLog.logWarning("ClassUtils", "getCurProcessName 1, activityManager == null");
            return "";
        }
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        if (processInfos == null || processInfos.size() == 0) {
            ApiInvokeLog.logWarning("ClassUtils", "getCurProcessName 2, activityManager == null");
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return context.getPackageName();
    }

    /**
     * Search the classes conforming to the rules set from the startup process
     *
     * @param context
     * @param packageName The package name of the classes you want to filter is determined by the first part of its full class name
     * @return Filter all classes that conform to rules
     * @throws NameNotFoundException
     * @throws IOException
     * @throws InterruptedException
     */
    static Set<String> getFileNameByPackageName(Context context, String packageName) throws PackageManager.NameNotFoundException, IOException, InterruptedException {
        // Entries are added to this synchronized set from several threads at once.
        Set<String> classNames = Collections.synchronizedSet(new HashSet<>());
        List<String> paths = getSourcePaths(context);
        // One latch count per path. Each exit of a scanning thread, normal or through the catch,
        // counts down once, so await returns only after all paths are scanned, or at once for an
        // empty list.
        CountDownLatch parserCtl = new CountDownLatch(paths.size());
        for (String path : paths) {
            // One thread per dex source, each adding matching names to the shared set.
            new Thread(() -> {
                DexFile dexfile = null;
                try {
                    if (path.endsWith(EXTRACTED_SUFFIX)) {
                        // Extracted .zip archives are loaded with an optimized output file beside
                        // them; other paths are opened directly.
                        dexfile = DexFile.loadDex(path, path + ".tmp", 0);
                    } else {
                        dexfile = new DexFile(path);
                    }
                    Enumeration<String> dexEntries = dexfile.entries();
                    while (dexEntries.hasMoreElements()) {
                        String className = dexEntries.nextElement();
                        // This is a plain prefix test, so 'com.a' also matches classes in
                        // 'com.ab'.
                        if (className.startsWith(packageName)) {
                            classNames.add(className);
                        }
                    }
                } catch (Throwable ignore) {
                    // A failed load or scan is logged and that path contributes nothing; if even
                    // the logging throws, the thread still closes the file and counts down before
                    // rethrowing.
                    try {
                        ApiInvokeLog.logWarning(TAG, "Scan map file in dex files made error." + ignore);
                    } catch (Throwable th) {
                        if (null != dexfile) {
                            //Destruction scanner
                            try {
                                dexfile.close();
                            } catch (Throwable ignore2) {
                            }
                        }
                        parserCtl.countDown();
                        throw new RuntimeException(th);
                    }
                    if (null != dexfile) {
                        //Destruction scanner
                        try {
                            dexfile.close();
                        } catch (Throwable ignore2) {
                        }
                    }
                    parserCtl.countDown();
                    return;
                }
                if (null != dexfile) {
                    //Destruction scanner
                    try {
                        dexfile.close();
                    } catch (Throwable ignore2) {
                    }
                }
                parserCtl.countDown();
            }).start();
        }
        parserCtl.await();

        Log.d(TAG, "Filter " + classNames.size() + " classes by packageName <" + packageName + ">");

        return classNames;
    }

    /**
     * Holds dex.number, the count of dex files used by getSourcePaths.
     */
    private static SharedPreferences getMultiDexPreferences(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
    }


    /**
     * Keeps the part before the first ':' or '#', so 'com.example:1000' gives 'com.example'.
     * Returns "" when the uid has no name or the lookup throws.
     */
    public static String getPackageNameByUid(Context context, int sysUid) {
        String callerPkgName = "";
        try {
            String nameStrFotUid = context.getPackageManager().getNameForUid(sysUid);
            if (TextUtils.isEmpty(nameStrFotUid)) {
                return callerPkgName;
            }
            if (nameStrFotUid.contains(":")) {
                callerPkgName = nameStrFotUid.split(":")[0];
            } else if (nameStrFotUid.contains("#")) {
                callerPkgName = nameStrFotUid.split("#")[0];
            } else {
                callerPkgName = nameStrFotUid;
            }
        } catch (Exception e) {
            ApiInvokeLog.logError(TAG, "getPackageNameByPid error, exception " + e.getMessage());
        }
        return callerPkgName;
    }

    public static List<String> getSourcePaths(Context context)
            throws PackageManager.NameNotFoundException, IOException {
        // Throws NameNotFoundException if the own package cannot be resolved.
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        File sourceApk = new File(applicationInfo.sourceDir);
        List<String> sourcePaths = new ArrayList<String>();
        sourcePaths.add(applicationInfo.sourceDir); //add the default apk path

        //the prefix of extracted file, ie: test.classes
        String extractedFilePrefix = sourceApk.getName() + EXTRACTED_NAME_EXT;
        //the total dex numbers
        if (!isVMMultidexCapable()) {
            // Defaults to 1, in which case the loop below adds nothing.
            int totalDexNumber = getMultiDexPreferences(context).getInt(KEY_DEX_NUMBER, 1);
            File dexDir = new File(applicationInfo.dataDir, SECONDARY_FOLDER_NAME);
            // Numbering starts at 2 because the first dex lives in the APK itself; e.g. base.apk
            // with dex.number 3 adds base.apk.classes2.zip and base.apk.classes3.zip.
            for (int secondaryNumber = 2; secondaryNumber <= totalDexNumber; secondaryNumber++) {
                //for each dex file, ie: test.classes2.zip, test.classes3.zip...
                String fileName = extractedFilePrefix + secondaryNumber + EXTRACTED_SUFFIX;
                File extractedFile = new File(dexDir, fileName);
                if (extractedFile.isFile()) {
                    sourcePaths.add(extractedFile.getAbsolutePath());
                } else {
                    // One missing secondary archive aborts the whole listing instead of returning
                    // a partial list.
                    throw new IOException("Missing extracted secondary dex file '" + extractedFile.getPath() + "'");
                }
            }
        }
        return sourcePaths;
    }


    /**
     * Returns "" when the key is absent or reading it throws.
     */
    private static String getStringJson(JSONObject jsonObject, String key) {
        try {
            if (jsonObject.has(key)) {
                return jsonObject.getString(key);
            }
        } catch (JSONException e) {

        }
        return "";

    }

    /**
     * Returns an empty list when the key is absent; if an element fails to read, the entries read
     * before it are kept.
     */
    private static List<String> getStringListJson(JSONObject jsonObject, String key) {
        List<String> channels = new ArrayList<>();
        try {
            if (jsonObject.has(key)) {
                JSONArray jsonArray = jsonObject.getJSONArray(key);
                for (int i = 0; i < jsonArray.length(); i++) {
                    channels.add(jsonArray.getString(i));
                }
            }
            return channels;
        } catch (JSONException e) {

        }
        return channels;
    }

    /**
     * Double-checked under LOCK so only one ApiInvoke thread is started. removeCallbacks only
     * finds runnables posted to this same Handler, so every post and remove goes through here.
     */
    private static Handler getWorkHandler() {
        if (sWorkHandler == null) {
            synchronized (LOCK) {
                if (sWorkHandler == null) {
                    HandlerThread thread = new HandlerThread("ApiInvoke", android.os.Process.THREAD_PRIORITY_DEFAULT);
                    thread.start();
                    sWorkHandler = new Handler(thread.getLooper());
                }
            }
        }
        return sWorkHandler;
    }

    public static boolean isAppServiceProcessStarted(Context context) {
        if (context == null) {
            return false;
        }
        Boolean alive = null;
        boolean isMainThread = false;
        // Main-thread callers get a 300 ms cap instead of GET_PROVIDER_TIMEOUT.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            isMainThread = true;
        }
        // Created once with the first caller's context and reused afterwards.
        if (providerGetCall == null) {
            providerGetCall = new ProviderClientCallable(context);
        }

        long currentTime = SystemClock.elapsedRealtime();
        int timeOutValue;
        if (isMainThread) {
            timeOutValue = 300;
            alive = submit(providerGetCall, timeOutValue);
        } else {
            timeOutValue = GET_PROVIDER_TIMEOUT;
            alive = submit(providerGetCall, timeOutValue);
        }
        ApiInvokeLog.logWarning(TAG, "isAppServiceProcessStarted, isMainLooper:" + isMainThread + ", timeout:" + timeOutValue + ", started:" + alive + ", cost:" + (SystemClock.elapsedRealtime() - currentTime) + "ms");
        // A timeout or failure leaves alive null, which counts as not started.
        return alive != null && alive;
    }

    /**
     * Returns true when a client for AUTHORITY can be acquired, and false when none is returned or
     * acquiring throws. The client is closed right away since only its presence matters.
     */
    private static class ProviderClientCallable implements Callable<Boolean> {
        private Context context;

        private ProviderClientCallable(Context context) {
            this.context = context;
            if (context != null && context.getApplicationContext() != null) {
                this.context = context.getApplicationContext();
            }
        }

        @Override
        public Boolean call() {
            ContentProviderClient contentProviderClient = null;
            try {
                // An unstable client is used so that the death of the provider's process does not
                // also kill this process.
                contentProviderClient = context.getContentResolver().acquireUnstableContentProviderClient(AUTHORITY);
                return contentProviderClient != null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (contentProviderClient != null) {
                    try {
                        contentProviderClient.close();
                        contentProviderClient.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }
    }

    private static ProviderClientCallable providerGetCall;

    /**
     * Parses java.vm.version as major.minor[.patch] and reports support from 2.1 up: '2.1.0' is
     * capable and '1.6.0' is not. An absent or unparsable value counts as not capable.
     */
    private static boolean isVMMultidexCapable() {
        String versionString = null;
        boolean isMultidexCapable = false;
        try {
            versionString = "'Android'";


            String versionTag = System.getProperty("java.vm.version");
            if (versionTag != null) {
                Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)(\\.\\d+)?").matcher(versionTag);

                if (matcher.matches()) {
                    try {
                        int major = Integer.parseInt(matcher.group(1));

                        int minor = Integer.parseInt(matcher.group(2));

                        isMultidexCapable = major > VM_WITH_MULTIDEX_VERSION_MAJOR || major == VM_WITH_MULTIDEX_VERSION_MAJOR && minor >= VM_WITH_MULTIDEX_VERSION_MINOR;

                    } catch (NumberFormatException ignore) {
                    }
                }
            }
        } catch (Exception ignore) {
        }
        ApiInvokeLog.logInfo(TAG, "VM with name " + versionString + (isMultidexCapable ? " has multidex support" : " does not have multidex support"));
        return isMultidexCapable;
    }

    /**
     * Text wrapped in braces is tried as JSON first; if parsing fails, it falls through to the
     * other formats.
     */
    public static ProcessInfo parseInfo(String processInfo) {

        //new version
        if (processInfo.startsWith("{") && processInfo.endsWith("}")) {
            try {
                JSONObject jsonObject = new JSONObject(processInfo);
                return create(
                        getStringJson(jsonObject, "process"),
                        getStringJson(jsonObject, "pid"),
                        getStringJson(jsonObject, "packageName"),
                        getStringListJson(jsonObject, "channels"),
                        getStringJson(jsonObject, "version")
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The '#' format is checked before ';', so a string holding both is read as '#'-separated.
        if (processInfo.contains("#")) {
            return parseOldVersion(processInfo);
        }
        // Without '#' or ';', the whole text goes to the single-argument ProcessInfo constructor.
        if (!processInfo.contains(";")) {
            return new ProcessInfo(processInfo);

        }
        return parseProcessNewVersion(processInfo);
    }


    /**
     * Reads channel#pid#process#version, e.g. 'ch#321#svc#2.0'; fields after the fourth are
     * ignored and packageName stays empty. A split giving one part, such as 'svc#', keeps the
     * whole text as the process name.
     */
    private static ProcessInfo parseOldVersion(String processInfo) {
        String processName = "";
        String packageName = "";
        String channel = "";
        String version = "";
        String pid = "";

        String[] propses = processInfo.split("#");
        if (propses != null && propses.length > 1) {
            for (int i = 0; i < propses.length; i++) {
                if (i == 0) {
                    channel = propses[0];
                } else if (i == 1) {
                    pid = propses[1];
                } else if (i == 2) {
                    processName = propses[2];
                } else if (i == 3) {
                    version = propses[3];
                }
            }
        } else {
            processName = processInfo;
        }
        return create(processName, pid, packageName, channel, version);
    }

    /**
     * Splits on ';' into key=value pairs, e.g. 'pid=7;process=svc' gives pid 7 and process svc;
     * pairs with no known key are logged and skipped.
     */
    private static ProcessInfo parseProcessNewVersion(String processInfo) {
        String processName = "";
        String packageName = "";
        String channel = "";
        String version = "";
        String pid = "";
        String[] processLines = processInfo.split(";");
        for (String processLine : processLines) {
            // Each line is matched by its key prefix, so "pid=5" sets the pid.
            if (processLine.startsWith("pid")) {
                pid = processLine.split("=")[1];
                continue;
            }
            if (processLine.startsWith("process")) {
                processName = processLine.split("=")[1];
                continue;
            }
            if (processLine.startsWith("packageName")) {
                packageName = processLine.split("=")[1];
                continue;
            }
            if (processLine.startsWith("version")) {
                version = processLine.split("=")[1];
                continue;
            }
            if (processLine.startsWith("channel")) {
                channel = processLine.split("=")[1];
                continue;
            }
            ApiInvokeLog.logWarning("ProcessInfo", " error parse string " + processLine);
        }
        return create(processName, pid, packageName, channel, version);
    }

    /**
     * Returns the part after the first '#', e.g. 'tick#1234' gives '1234'. The input comes back
     * unchanged when it has no '#' or nothing follows it, as with 'tick#'.
     */
    public static String parseSubscribePid(String psid) {
        try {
            if (psid.contains("#")) {
                return psid.split("#")[1];
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        return psid;
    }

    public static void postRunnable(Runnable runnable) {
        // Runs on the main thread.
        sMainHandler.post(runnable);
    }

    public static void postWorkRunnable(Runnable runnable) {
        postWorkRunnable(runnable, 0);
    }

    public static void removeWorkRunnable(Runnable runnable) {
        getWorkHandler().removeCallbacks(runnable);
    }

    /**
     * Waits at most timeOut milliseconds for the pooled task and returns null on timeout,
     * interruption or a thrown exception.
     */
    public static <T> T submit(Callable<T> callable, int timeOut) {
        try {
            return threadPool.submit(callable).get(timeOut, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            ApiInvokeLog.logError(TAG, "submit execute timeout " + callable.getClass().getName() + " " + e);
        }
        return null;
    }

    public static ExecutorService threadPool() {
        return threadPool;
    }

    public static void postWorkRunnable(Runnable runnable, long delay) {
        getWorkHandler().postDelayed(runnable, delay);
    }





    /**
     * Single-channel counterpart of the list overload, used by the '#' and ';' parsers. It applies
     * the same 1.2.100 version default and adds the channel only when it is non-empty.
     */
    private static final ProcessInfo create(String process, String pid, String packageName, String channel, String version) {
        String namevv = version;
        if (namevv == null || "".equals(namevv)) {
            namevv = "1.2.100";
        }
        String pidv = pid;
        if (pidv == null || "".equals(pidv)) {
            namevv = "1.2.100";
        }
        ProcessInfo info = new ProcessInfo(process, pidv, packageName, namevv);
        if (channel != null && !"".equals(channel)) {
            info.putChannel(channel);
        }
        return info;
    }


}
