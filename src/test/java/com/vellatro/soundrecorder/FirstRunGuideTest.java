package com.vellatro.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;


import app.util.RecorderUtils;
import com.vellatro.soundrecorder.dialog.RecordPerGuideDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** First run: the main screen opens the permission guide sheet; agreeing closes it and is remembered. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunGuideTest {

    @Test
    public void guideSheetAgreeIsRemembered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainScreen.grantAll(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(RecordPerGuideDialog.KEY_ACCEPTED).commit();
        ActivityController<? extends Activity> main = MainScreen.launch(app);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RecordPerGuideDialog.class.getName(), started.getComponent().getClassName());
        assertFalse(RecorderUtils.isPermissionGuideAccepted());

        ActivityController<RecordPerGuideDialog> sheet = Robolectric.buildActivity(RecordPerGuideDialog.class, started).setup();
        RecordPerGuideDialog guide = sheet.get();
        assertEquals(app.getString(R.string.guide_title), MainScreen.text(guide.getWindow().getDecorView(), R.id.tv_title));
        guide.onBackPressed();
        MainScreen.settle();
        assertFalse(guide.isFinishing());

        guide.findViewById(R.id.btn_positive).performClick();
        MainScreen.settle();
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        assertTrue(RecorderUtils.isPermissionGuideAccepted());
        sheet.pause().stop().destroy();
        main.pause().stop().destroy();
        // The tap guard's last click is process-wide; the next test's clock starts over.
        java.lang.reflect.Field lastClick = helper.FastClickGuard.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0L);
    }
}
