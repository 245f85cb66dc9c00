/*
 * Drives the consent dialog that the tracking service shows over an empty activity, and reads the
 * usage events written to a per-app text file to see which ones got through. setUp clears any
 * stored consent and switches the events SDK off before each test. startFlow() shows the dialog
 * and waits for it, and events() reads the file back as lines. The tests agree, refuse, or follow
 * the dialog's two links into the Privacy activity.
 */
package com.transsion.soundrecorder.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AnalyticsManager;
import app.recording.RecorderItem;
import athena.AthenaSdk;

import com.transsion.privacy.MarkPointUtil;
import com.transsion.soundrecorder.R;
import com.transsion.soundrecorder.privacy.Privacy;
import com.vellatro.soundrecorder.dialog.RenameDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first-run consent flow the main screen starts: its answer gates usage events, its links open Privacy. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyFlowTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        MarkPointService.getInstance();
        // The singletons keep the first test's application: start each test with no consent given.
        MarkPointUtil.clearAgreedPrivacy(AnalyticsManager.getInstance().getAppContext());
        AthenaSdk.setEnabled(false);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private AlertDialog startFlow() throws InterruptedException {
        MarkPointService.getInstance().startPrivacyFlow(activity, activity.getFragmentManager());
        // Polls up to 200 times with a 10 ms sleep, idling the main looper each time, and returns
        // the fragment's dialog once it exists under its tag. Null means no dialog appeared, which
        // the refusal test relies on.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("gdpr_privacy_dialog");
            if (f != null && f.getDialog() != null) return (AlertDialog) f.getDialog();
            Thread.sleep(10);
        }
        return null;
    }

    private static List<String> events() throws Exception {
        File file = new File(AnalyticsManager.getInstance().getAppContext().getFilesDir(), "athena/events-6113.txt");
        // A missing file means nothing has been recorded yet, so it reads as no events rather than
        // as an error.
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.emptyList();
    }

    @Test
    public void agreeingLetsEventsThrough() throws Exception {
        // This launch event is tracked before any answer, and it is expected neither in the file
        // now nor among the two lines after agreeing.
        TrackEvents.trackLaunch();
        AlertDialog dialog = startFlow();
        assertTrue(events().isEmpty());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A record action: the rename page opens.
        RecorderItem item = new RecorderItem();
        item.setDisplayName("a.aac");
        new RenameDialog(activity, item, null);

        assertTrue(MarkPointUtil.hasAgreedPrivacy(AnalyticsManager.getInstance().getAppContext()));
        List<String> events = events();
        // Each line is tab-separated: an event id, the event name, then a JSON body. The rename
        // page event's body carries the input type in its "type" field.
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("611360000028\tprivacy_policy_cl\t{\"version\":"));
        assertTrue(events.get(1), events.get(1).startsWith("611360000015\trenamepage\t{"));
        assertTrue(events.get(1), events.get(1).contains("\"type\":" + InputType.TYPE_CLASS_TEXT));
    }

    @Test
    public void refusingDropsEventsAndIsNotAskedAgain() throws Exception {
        // Refusing stores no consent and removes the dialog fragment, so the launch event that
        // follows leaves the file empty and a second startFlow() finds no dialog.
        startFlow().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TrackEvents.trackLaunch();

        assertFalse(MarkPointUtil.hasAgreedPrivacy(AnalyticsManager.getInstance().getAppContext()));
        assertTrue(events().isEmpty());
        assertNull(activity.getFragmentManager().findFragmentByTag("gdpr_privacy_dialog"));
        assertNull(startFlow());
    }

    @Test
    public void eachLinkOpensItsPage() throws Exception {
        AlertDialog dialog = startFlow();
        int[] links = {R.id.gdpr_user_agreement, R.id.gdpr_privacy_policy};
        String[] urls = {"https://cdn-content.example/soundrecorder/user-agreement.html",
                "https://cdn-content.example/soundrecorder/privacy-policy.html"};
        Context app = RuntimeEnvironment.getApplication();
        // For each link, the click is expected to start Privacy, and that same intent builds the
        // activity. The first child of its container is the WebView, and its last loaded URL and
        // the action bar title are checked against that page's entry.
        for (int page = 0; page < 2; page++) {
            dialog.findViewById(links[page]).performClick();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Privacy.class.getName(), intent.getComponent().getClassName());

            Privacy privacy = Robolectric.buildActivity(Privacy.class, intent).setup().get();
            ViewGroup container = privacy.findViewById(R.id.web_view_container);
            WebView webView = (WebView) container.getChildAt(0);
            assertEquals(urls[page], shadowOf(webView).getLastLoadedUrl());
            assertEquals(app.getString(page == 0 ? R.string.setting_user_agreement : R.string.menu_drawer_agreement),
                    privacy.getSupportActionBar().getTitle());
        }
    }
}
