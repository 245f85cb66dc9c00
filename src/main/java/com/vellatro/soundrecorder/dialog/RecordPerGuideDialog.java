package com.vellatro.soundrecorder.dialog;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.transsion.widgetPerGuide.perguide.PerGuideSpecialDialog;
import com.vellatro.soundrecorder.R;

/**
 * First-run guide shown as a bottom sheet before the permissions are asked for. Agree stores the
 * acceptance (read back by RecorderUtils.isPermissionGuideAccepted) and returns RESULT_OK; decline
 * returns RESULT_OK without it, which closes the main screen. Back and outside taps do nothing.
 */
public class RecordPerGuideDialog extends PerGuideSpecialDialog {
    public static final String KEY_ACCEPTED = "permission_guide_accepted";

    @Override
    public void configure() {
        super.configure();
        setGuideTitle(getString(R.string.guide_title));
        ((TextView) findViewById(R.id.tv_message)).setText(R.string.guide_message);
        setPositiveButton(R.string.guide_agree, v -> {
            // The flag is stored before the result is set, so it can be read when the caller
            // handles the result.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(KEY_ACCEPTED, true).apply();
            setResult(RESULT_OK);
        });
        // Decline also returns RESULT_OK; the caller tells the two apart only by KEY_ACCEPTED.
        setNegativeButton(android.R.string.cancel, v -> setResult(RESULT_OK));
    }
}
