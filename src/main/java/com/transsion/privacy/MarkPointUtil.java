/*
 * Coordinates privacy consent with analytics collection: it keeps a consent flag and an agreed
 * privacy version in shared preferences, reads the current version as JSON from a content
 * provider, and switches AnalyticsManager collection on or off to match. showPrivacyDialog first
 * checks the system user-experience setting. If that setting is off, PrivacyCheckTask compares
 * versions on a new HandlerThread, and PrivacyResultTask then decides on the main thread whether
 * to show the consent dialog. PrivacyObserver re-checks consent whenever the setting changes, and
 * the callbacks installed by setPrivacyListener save agreement and send an agreed-version event.
 * That event's name, key and time come from setEventParams and stay empty strings or zero until it
 * is called.
 */
package com.transsion.privacy;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.LifecycleObserver;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import app.analytics.AnalyticsManager;
import app.gdpr.DefaultGdprCallback;
import app.gdpr.GdprCallback;

import com.transsion.transsion_gdpr.ActionPresenter;

public class MarkPointUtil implements LifecycleObserver {

    /**
     * Created once by listenForPrivacyChange and reused after that, so repeated calls pass the
     * same instance to registerObserver.
     */
    private static PrivacyObserver privacyObserver;
    /**
     * Key in Settings.System. Only the value 1 counts as on; a missing entry reads as 0.
     */
    private static String experienceSettingKey = "user_experience";

    /**
     * While true, isUserExperienceOn reports false without reading the setting.
     * checkAndShowPrivacy resets it to false before its own check.
     */
    private static boolean privacyDealing;

    /**
     * Raw JSON text from the last fetchGdprVersion that found a row. While it is null, parsing
     * fails inside the try block and the default version name is used.
     */
    private static String gdprVersion;

    private static SharedPreferences prefs;
    private static String prefsName;
    /**
     * prefs, when non-null, wins outright. Otherwise prefsName and prefsMode choose the file only
     * if the name is non-empty and the mode is not -1, which marks it as unset.
     */
    private static int prefsMode = -1;

    private static String eventName = "";
    private static String versionKey = "";
    private static long pointTime;

    /**
     * track event
     *
     * @param event   event name
     * @param reqBody bundle object
     */
    public static void trackEvent(String event, Bundle reqBody, long time) {
        // Passes through unchanged; time is the event timestamp given by the caller.
        AnalyticsManager.getInstance().logEvent(event, reqBody, time);
    }

    public static void saveAgreedVersion(Context context, int version) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        // updatePrivacyVersion reads this same key, defaulting to 3.
        edit.putInt("new_agreed_privacy_version", version);
        edit.apply();
    }

    private static void sendAgreedVersionEvent() {
        try {
            Bundle reqBody = new Bundle();
            // Sends a one-entry bundle mapping versionKey to the parsed name. For example,
            // versionKey "ver" and gdprVersion {"versionNameT":"X"} give ver=X. Any exception,
            // including one from trackEvent, is printed and not rethrown.
            reqBody.putString(versionKey, parseVersionName(gdprVersion));
            trackEvent(eventName, reqBody, pointTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showPrivacyDialog(Context context, FragmentManager manager, boolean needCancel) {
        startPrivacyFlow(context, manager, needCancel);
    }

    static void reportAgreedVersion() {
        sendAgreedVersionEvent();
    }

    /**
     * check whether the user experience setting is on
     *
     * @param context applicationContext
     */
    public static boolean isUserExperienceOn(Context context) {
        ContentResolver cv = context.getContentResolver();
        // privacyDealing is tested first, so while it is true the setting is never queried.
        return !privacyDealing && Settings.System.getInt(cv, experienceSettingKey, 0) == 1;
    }

    public static boolean hasAgreedPrivacy(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Defaults to false, so a fresh install counts as not agreed.
        return preferences.getBoolean("new_agreed_privacy", false);
    }

    public static String fetchGdprVersion(Context context) {
        Uri uri = Uri
                .parse("content://com.hoffnung.cloudControl.RemoteConfigProvider/config/os_common_gdpr_privacy_version");
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        // Only the first row is read. With no provider (null cursor) or no rows, gdprVersion keeps
        // its earlier value, and that value is returned.
        if (cursor != null && cursor.moveToNext()) {
            gdprVersion = cursor.getString(cursor.getColumnIndex("os_common_gdpr_privacy_version"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return gdprVersion;
    }

    private static SharedPreferences getPreferences(Context context) {
        if (prefs != null) {
            return prefs;
        }
        // Falls back to a private file named after the package.
        if (prefsName == null || "".equals(prefsName) || prefsMode == -1) {
            return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        }
        return context.getSharedPreferences(prefsName, prefsMode);
    }

    public static int parseVersionCode(String gdprVer) {
        // The fallback 3 equals the default stored version in updatePrivacyVersion, so an
        // unparsable payload never counts as newer than an unset store.
        int versionCode = 3;
        try {
            JSONObject jsonObject = new JSONObject(gdprVer);
            // A missing or non-integer key throws and is caught, which keeps the default.
            versionCode = jsonObject.getInt("versionCodeT");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String parseVersionName(String gdprVer) {
        //default versionName : 20210705V3
        String versionName = "20210705V3";
        try {
            JSONObject jsonObject = new JSONObject(gdprVer);
            versionName = jsonObject.getString("versionNameT");
            // A missing key throws and an empty value is replaced here, so both cases end at the
            // default name.
            if (TextUtils.isEmpty(versionName)) {
                versionName = "20210705V3";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * try to bump up a new privacy version
     *
     * @return  whether had a new version
     */
    public static boolean updatePrivacyVersion(Context context) {
        // No payload means there is nothing to compare, so stored consent stays untouched.
        String gdprVer = fetchGdprVersion(context);
        if (TextUtils.isEmpty(gdprVer)) {
            return false;
        }

        int newVer = parseVersionCode(gdprVer);
        boolean hasNewPrivacyVersion = false;
        SharedPreferences sharedPreferences = getPreferences(context);
        int version = sharedPreferences.getInt("new_agreed_privacy_version", 3);
        // Example: stored 3 and remote versionCodeT 4 clear the consent flag, store 4 and return
        // true. A second call with 4 returns false until the remote code rises again. An equal or
        // lower code changes nothing.
        if (newVer > version) {
            hasNewPrivacyVersion = true;
            clearAgreedPrivacy(context);
            saveAgreedVersion(context, newVer);
        }
        return hasNewPrivacyVersion;
    }

    /**
     * initialize the analytics manager
     */
    public static void recordEvent(Context context, String product, int os, final int sdk, boolean domestic, boolean isLogData) {
        // Only initializes AnalyticsManager; no event is logged here.
        AnalyticsManager.getInstance().initialize(context, product, os, sdk, domestic, isLogData);
    }

    /**
     * listen if experience on changed
     *
     * @param context appContext
     */
    public static void listenForPrivacyChange(Context context) {
        if (privacyObserver == null) {
            privacyObserver = new PrivacyObserver(context);
        }
        // Registers on every call, even when the observer already existed.
        registerObserver(context, privacyObserver);
    }

    public static void registerObserver(Context context, ContentObserver observer) {
        // With notifyForDescendants false, only changes to this exact setting URI notify the
        // observer.
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(experienceSettingKey), false, observer);
    }

    public static void clearAgreedPrivacy(Context context) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("new_agreed_privacy", false);
        edit.apply();
    }

    public static void saveAgreedPrivacy(Context context) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("new_agreed_privacy", true);
        edit.apply();
    }

    public static void setPrivacyListener(GdprCallback privacyListener) {
        // Null installs DefaultPrivacyListener. Any other callback is wrapped so that consent is
        // saved and the version event sent around the caller's own handling.
        if (privacyListener == null) {
            privacyListener = new DefaultPrivacyListener();
        } else {
            privacyListener = new ListenerDelegate(privacyListener);
        }
        ActionPresenter.setCallback(privacyListener);
    }

    /**
     * 用这个函数来关闭或打开sdk
     */
    public static void setSdkEnabled(boolean enable) {
        AnalyticsManager.getInstance().setEnabled(enable);
    }

    public static void setEventParams(long pointTime, String eventName, String versionKey) {
        // Stored statically and read later by sendAgreedVersionEvent when agreement is reported.
        MarkPointUtil.pointTime = pointTime;
        MarkPointUtil.eventName = eventName;
        MarkPointUtil.versionKey = versionKey;
    }

    /**
     * @param isReport whether open log report
     */
    public static void setReportEnabled(boolean isReport) {
        AnalyticsManager.getInstance().setLogEnabled(isReport);
    }

    private static void startPrivacyFlow(Context context, FragmentManager manager, boolean needCancel) {
        checkAndShowPrivacy(context, manager, needCancel, null);
    }

    private static void checkAndShowPrivacy(Context context, FragmentManager manager, boolean needCancel, ActionPresenter.Callback callback) {
        privacyDealing = false;
        boolean agreed = isUserExperienceOn(context);
        // With the system setting on, collection starts at once and no version check or dialog
        // follows.
        if (agreed) {
            AnalyticsManager.getInstance().setCollectionEnabled(true);
            return;
        }

        // Each call gets its own thread. PrivacyResultTask quits it once the main-thread step
        // ends, so the thread serves one check.
        HandlerThread privacyThread = new HandlerThread("dealPrivacy");
        privacyThread.start();
        Handler handler = new Handler(privacyThread.getLooper());
        // Results are posted to the main looper because the dialog must be shown from the main
        // thread.
        Handler resultHandler = new Handler(Looper.getMainLooper());
        handler.post(new PrivacyCheckTask(context, resultHandler, manager, needCancel, callback, privacyThread));
    }

    /**
     * Re-evaluates collection each time the user-experience setting changes.
     */
    public static class PrivacyObserver extends ContentObserver {

        private WeakReference<Context> contextRef;

        public PrivacyObserver(Context context) {
            // With a null Handler, onChange runs on whichever thread delivers the notification,
            // not on a looper.
            super(null);
            // Held weakly so the registered observer does not keep the context alive; once it is
            // collected, changes are ignored.
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.i("MarkPointUtil", "onchange: " + selfChange);
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            // Either the system setting or the stored consent flag is enough. Collection is
            // disabled and stored data cleared only when both are off.
            boolean agreed = isUserExperienceOn(context) || hasAgreedPrivacy(context);
            if (!agreed) { // 用户不允许收集数据, 则禁止上传数据, 并清除数据
                AnalyticsManager.getInstance().setCollectionEnabled(false);
                AnalyticsManager.getInstance().clearData();
            } else {
                AnalyticsManager.getInstance().setCollectionEnabled(true);
            }
        }
    }

    /**
     * Installed when no caller callback is given. It saves consent, enables collection and reports
     * the agreed version when the agreement dialog is shown.
     */
    static class DefaultPrivacyListener extends DefaultGdprCallback {
        @Override
        public void onAgreementDialogShown(Activity activity) {
            // Called when the user agrees in the consent dialog.
            Context context = AnalyticsManager.getInstance().getAppContext();
            // The flag is persisted and collection enabled before the version event is sent.
            saveAgreedPrivacy(context);
            AnalyticsManager.getInstance().setCollectionEnabled(true);
            reportAgreedVersion();
        }

        @Override
        public void onAgreementDialogHidden(Activity activity) {
        }
    }

    /**
     * Forwards click and hidden events unchanged, and adds consent bookkeeping around the caller's
     * handling of the shown event.
     */
    private static class ListenerDelegate implements GdprCallback {

        private final GdprCallback listener;

        public ListenerDelegate(GdprCallback privacyListener) {
            this.listener = privacyListener;
        }


        @Override
        public void onUserAgreementClick(View v) {
            listener.onUserAgreementClick(v);
        }

        @Override
        public void onPrivacyPolicyClick(View v) {
            listener.onPrivacyPolicyClick(v);
        }

        @Override
        public void onAgreementDialogShown(Activity activity) {
            Context context = AnalyticsManager.getInstance().getAppContext();
            saveAgreedPrivacy(context);
            AnalyticsManager.getInstance().setCollectionEnabled(true);
            // The caller's handler runs after consent is saved and before the version event is
            // sent.
            listener.onAgreementDialogShown(activity);
            reportAgreedVersion();
        }

        @Override
        public void onAgreementDialogHidden(Activity activity) {
            listener.onAgreementDialogHidden(activity);
        }
    }

}
