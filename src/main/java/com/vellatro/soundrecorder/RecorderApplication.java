package com.vellatro.soundrecorder;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.transsion.kolun.ralrarix.common.KolunRalraRixRegister;
import app.util.ServerConfigUtil;
import com.transsion.soundrecorder.language.LanguageManager;

/**
 * The application: holds the app context for static callers and loads the server config at start.
 */
public class RecorderApplication extends Application {
    /**
     * Set in attachBaseContext; the static getters return null before then.
     */
    private static RecorderApplication sApp;

    /** Set by the launcher paths that want recording to start as soon as the main screen shows. */
    public static boolean startRecordOnLaunch;
    public static boolean launchFromWidget;
    public static boolean isMainActivityVisible;
    public static boolean isOutScreenVisible;
    /**
     * Read by RecordingNotes.isAidlStart.
     */
    public static boolean aidlStarted;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set before any content provider starts.
        sApp = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ServerConfigUtil config = ServerConfigUtil.getInstance();
        // The context is attached before the preferences load and the update thread starts.
        config.attachContext(this);
        // Also runs the process start-up settings (AppInitializer).
        config.loadPreferences();
        // The cloud-config provider belongs to another app: query it off the main thread.
        new Thread(config::updateServerConfig, "ServerConfig").start();
        // The bus client the AI summary calls go through (ExcerptService); it waits for the bus host.
        KolunRalraRixRegister.initClient(this);
        // The letter index and sort of the language picker.
        LanguageManager.init(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The letter index follows the system language.
        LanguageManager.reinitIfLocaleChanged(this);
    }

    public static RecorderApplication app() {
        return sApp;
    }

    public static RecorderApplication getInstance() {
        return sApp;
    }

    /**
     * app, getInstance, getAppContext and getContext all return the same object.
     */
    public static Context getAppContext() {
        return sApp;
    }

    public static Context getContext() {
        return sApp;
    }

    /** Asks the home-screen recorder widgets to redraw. */
    public static void refreshWidget() {
        // The provider is named by class name string, so moving or renaming the widget class needs
        // this string changed too.
        ComponentName provider = new ComponentName(sApp,
                "com.vellatro.soundrecorder.widget.RecorderWidgetProvider");
        // An empty id array when no widget is placed; the broadcast is still sent.
        int[] ids = AppWidgetManager.getInstance(sApp).getAppWidgetIds(provider);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sApp.sendBroadcast(intent);
    }
}
