package com.vellatro.soundrecorder.dialog;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.vellatro.soundrecorder.R;

/**
 * First-run guide shown as a dialog before the permissions are asked for. Agree stores the acceptance
 * (read back by RecorderUtils.isPermissionGuideAccepted) and returns RESULT_OK; decline returns
 * RESULT_OK without it, which closes the main screen; back returns RESULT_CANCELED.
 */
public class RecordPerGuideDialog extends AppCompatActivity {
    public static final String KEY_ACCEPTED = "permission_guide_accepted";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_per_guide);
        setFinishOnTouchOutside(false);
        findViewById(R.id.guide_agree).setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(KEY_ACCEPTED, true).apply();
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.guide_decline).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
