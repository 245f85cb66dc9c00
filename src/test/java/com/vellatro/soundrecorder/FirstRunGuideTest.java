/*
 * Opens the permission guide sheet as its own activity. Going back must neither close it nor
 * record acceptance, while the positive button finishes it with RESULT_OK and stores acceptance
 * where RecorderUtils reads it.
 */
package com.vellatro.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import app.util.RecorderUtils;
import com.vellatro.soundrecorder.dialog.RecordPerGuideDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** First run: the permission guide sheet the main screen opens; agreeing closes it and is remembered. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunGuideTest {

    @Test
    public void guideSheetAgreeIsRemembered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<RecordPerGuideDialog> sheet =
                Robolectric.buildActivity(RecordPerGuideDialog.class, new Intent(app, RecordPerGuideDialog.class)).setup();
        RecordPerGuideDialog guide = sheet.get();
        assertEquals(app.getString(R.string.guide_title), MainScreen.text(guide.getWindow().getDecorView(), R.id.tv_title));
        // Back is expected to be ignored: after the main looper settles, the sheet is still not
        // finishing.
        guide.onBackPressed();
        MainScreen.settle();
        assertFalse(guide.isFinishing());
        assertFalse(RecorderUtils.isPermissionGuideAccepted());

        guide.findViewById(R.id.btn_positive).performClick();
        MainScreen.settle();
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        assertTrue(RecorderUtils.isPermissionGuideAccepted());
        // The controller takes the sheet through pause, stop and destroy, so the activity is torn
        // down when the test ends.
        sheet.pause().stop().destroy();
    }
}
