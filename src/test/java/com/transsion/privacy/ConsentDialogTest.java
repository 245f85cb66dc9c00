package com.transsion.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.transsion.transsion_gdpr.ActionPresenter;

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

/** The consent dialog's answer decides whether usage events are kept. */
@RunWith(RobolectricTestRunner.class)
public class ConsentDialogTest {
    private Context context;
    private Activity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ActionPresenter.setCallback(null);
        MarkPointUtil.recordEvent(context, context.getPackageName(), 6113, 0, false, true);
        MarkPointUtil.setEventParams(611360000028L, "privacy_policy_cl", "version");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static AlertDialog awaitDialog(Activity activity) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("gdpr_privacy_dialog");
            if (f != null && f.getDialog() != null) return (AlertDialog) f.getDialog();
            Thread.sleep(10);
        }
        throw new AssertionError("consent dialog not shown");
    }

    static List<String> events(Context context) throws Exception {
        File file = new File(context.getFilesDir(), "athena/events-6113.txt");
        return file.exists() ? Files.readAllLines(file.toPath()) : Collections.emptyList();
    }

    @Test
    public void agreeingStartsCollection() throws Exception {
        MarkPointUtil.trackEvent("launch", new Bundle(), 611360000001L);
        MarkPointUtil.showPrivacyDialog(activity, activity.getFragmentManager(), false);
        AlertDialog dialog = awaitDialog(activity);
        assertTrue(events(context).isEmpty());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle params = new Bundle();
        params.putInt("type", 2);
        MarkPointUtil.trackEvent("renamepage", params, 611360000015L);

        assertTrue(MarkPointUtil.hasAgreedPrivacy(context));
        List<String> events = events(context);
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("611360000028\tprivacy_policy_cl\t"));
        assertEquals("611360000015\trenamepage\t{\"type\":2}", events.get(1));
    }

    @Test
    public void refusingKeepsNothing() throws Exception {
        MarkPointUtil.showPrivacyDialog(activity, activity.getFragmentManager(), false);
        awaitDialog(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MarkPointUtil.trackEvent("launch", new Bundle(), 611360000001L);

        assertFalse(MarkPointUtil.hasAgreedPrivacy(context));
        assertTrue(events(context).isEmpty());
    }
}
