/*
 * Helpers that the app-level tests share to prepare device state, start the launcher activity with
 * its content providers, and read the main screen back as text. grantAll() is meant to run before
 * launch(). launch() starts the manifest's providers, resolves and resumes the launcher activity,
 * then calls settle(). describe() builds on list() and text() to render the title, the tabs and
 * the visible rows as plain lines.
 */
package com.vellatro.soundrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.vellatro.soundrecorder.dialog.RecordPerGuideDialog;
import com.vellatro.soundrecorder.ui.TabFragment;
import com.transsion.widgetslib.widget.tablayout.OSTabLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Starts the app the way the launcher does and reads back what its main screen shows. */
final class MainScreen {
    private MainScreen() {
    }

    /** A device where the user has accepted the guide and the usage-events consent and granted the recorder's permissions. */
    static void grantAll(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // commit() writes synchronously, so the accepted flag can be read as soon as it returns.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(RecordPerGuideDialog.KEY_ACCEPTED, true).commit();
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        android.provider.Settings.System.putInt(app.getContentResolver(), "user_experience", 1);
    }

    /** The manifest's content providers, created as a device does at start (Robolectric does not). */
    static void startProviders(Application app) throws Exception {
        // Each provider is created from its ProviderInfo, so it gets the authority the manifest
        // declares; a class that is not a ContentProvider fails in asSubclass.
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /** The activity the launcher intent resolves to, taken to resumed, with its lists loaded. */
    static ActivityController<? extends Activity> launch(Application app) throws Exception {
        startProviders(app);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity that resolves for the launcher intent is used; with no match, get(0)
        // throws.
        ActivityInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        intent.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
        settle();
        return controller;
    }

    /** Runs the main thread and lets the background queries finish. */
    static void settle() throws InterruptedException {
        // Twenty rounds, each advancing the main looper by 100 ms and sleeping 20 ms of real time.
        // That gives 2 s of looper time and at least 400 ms for background threads.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static RecyclerView list(RecorderActivity activity) {
        Fragment page = (Fragment) activity.getCurrentFragment();
        return page.getView().findViewById(android.R.id.list);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every text under a view, one per line. */
    static String allText(View view) {
        // A TextView ends the descent with its own text and a newline; a view that is neither a
        // TextView nor a group adds nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(allText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Title, tabs, then one line per row (name, date, duration) or the empty text. */
    static String describe(RecorderActivity activity) {
        StringBuilder out = new StringBuilder();
        out.append("Title: ").append(((CollapsingToolbarLayout) activity.findViewById(R.id.title_view)).getTitle()).append('\n');
        OSTabLayout tabs = activity.findViewById(R.id.tablayout);
        TabLayout tabLayout = tabs.getTabLayout();
        out.append("Tabs:");
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // The selected tab is bracketed, so three tabs with the second selected read "Tabs: A
            // [B] C".
            out.append(i == tabLayout.getSelectedTabPosition() ? " [" : " ").append(tabLayout.getTabAt(i).getText())
                    .append(i == tabLayout.getSelectedTabPosition() ? "]" : "");
        }
        out.append(tabs.getVisibility() == View.VISIBLE ? "\n" : " (strip hidden: one tab)\n");
        RecyclerView list = list(activity);
        // With no adapter or no items, the empty text found under the list's parent is written; if
        // that view is missing, the list is reported as not loaded.
        if (list.getAdapter() == null || list.getAdapter().getItemCount() == 0) {
            View empty = ((ViewGroup) list.getParent()).findViewById(R.id.empty_text);
            out.append(empty == null ? "(list not loaded)" : ((TextView) empty).getText()).append('\n');
        }
        // Only the rows the RecyclerView has laid out as children are listed, not every adapter
        // item, numbered from 1 as "Row 1: name | date | time".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append("Row ").append(i + 1).append(": ").append(text(row, R.id.name)).append(" | ")
                    .append(text(row, R.id.date)).append(" | ").append(text(row, R.id.record_time)).append('\n');
        }
        return out.toString();
    }
}
