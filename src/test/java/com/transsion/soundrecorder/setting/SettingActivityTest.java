/*
 * Opens the settings screen and checks its title and the starting AAC format. It then picks the
 * second entry of the format dialog and checks that both the stored recording format and the
 * on-screen label switch to AMR.
 */
package com.transsion.soundrecorder.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.transsion.soundrecorder.R;
import com.transsion.soundrecorder.RecordFormatUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The format picked in settings is the one the recorder then records in. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Depth-first search that returns the first ListView under a view, or null when there is none;
     * it reaches the list inside the format dialog's window.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    @Test
    public void choosingAFormatChangesTheRecordingFormat() {
        Context context = RuntimeEnvironment.getApplication();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView label = activity.findViewById(R.id.title_text);
        assertEquals(context.getString(R.string.settings), activity.getTitle().toString());
        assertEquals("audio/aac", RecordFormatUtils.getCurrentFormat(context));
        assertEquals("AAC", label.getText().toString());

        activity.findViewById(R.id.info_layout).performClick();
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Position 1 with id 1 is the second entry, which the assertions below expect to be AMR.
        list.performItemClick(null, 1, 1);
        // Idling the main looper runs the work the click posts, so the format and the label are
        // updated before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("audio/amr", RecordFormatUtils.getCurrentFormat(context));
        assertEquals("AMR", label.getText().toString());
    }
}
