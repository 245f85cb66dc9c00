package com.vellatro.soundrecorder;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Collections;

import dialog.AlertDialogHolder;

/**
 * Base of the app's screens: tells subclasses about the orientation, passes configuration changes on
 * to the dialogs they hold, and applies the full-screen and swipe-back choices of a subclass.
 */
public class CoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFullScreenEnabled()) {
            // Content is laid out under the system bars before the status bar is hidden.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView()).hide(WindowInsetsCompat.Type.statusBars());
        }
        if (!isSwipeEnabled()) {
            // keeps the system back swipe off the whole window
            View decor = getWindow().getDecorView();
            // Runs on every layout so the excluded rect always matches the window's size, e.g. a
            // 1080x2400 window excludes Rect(0, 0, 1080, 2400).
            decor.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                    v.setSystemGestureExclusionRects(Collections.singletonList(new Rect(0, 0, r - l, b - t))));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // First report of the orientation, once the subclass's onCreate has built its views.
        updateOrientation(isLandscape(getResources().getConfiguration()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A null array or null entries are allowed; dialogs not showing are skipped.
        AlertDialogHolder[] dialogs = getDialogs();
        if (dialogs != null) {
            for (AlertDialogHolder dialog : dialogs) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.updateConfiguration(newConfig);
                }
            }
        }
        // Dialogs are updated first, then the subclass hears of the new orientation.
        updateOrientation(isLandscape(newConfig));
    }

    private static boolean isLandscape(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Called once the screen is built and on every configuration change. */
    protected void updateOrientation(boolean isLandscape) {
    }

    /** The dialogs this screen shows; they follow configuration changes. */
    protected AlertDialogHolder[] getDialogs() {
        // Null means the screen holds no dialogs.
        return null;
    }

    protected boolean isSwipeEnabled() {
        // Returning false excludes the whole window from the system back gesture.
        return true;
    }

    protected boolean isFullScreenEnabled() {
        return false;
    }

    protected String logTag() {
        return getClass().getSimpleName();
    }
}
