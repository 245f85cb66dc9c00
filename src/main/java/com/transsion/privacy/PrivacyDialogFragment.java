/*
 * Builds the consent AlertDialog for GdprDialogFragment from the gdpr_privacy_dialog layout. Both
 * link views and both buttons forward to the GdprCallback read from ActionPresenter, passing
 * either the clicked view or the hosting activity.
 */
package com.transsion.privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import app.gdpr.GdprCallback;
import app.gdpr.GdprDialogFragment;

import com.transsion.transsion_gdpr.ActionPresenter;
import com.vellatro.soundrecorder.R;

/**
 * The consent dialog: its two links and its two answers go to the callback set on ActionPresenter.
 */
public class PrivacyDialogFragment extends GdprDialogFragment {

    @Override
    protected Dialog createDialog(boolean inMultiWindowMode) {
        final Activity activity = getActivity();
        // The callback is read once per dialog, so a callback set later on ActionPresenter is not
        // seen by this dialog.
        final GdprCallback callback = ActionPresenter.getCallback();
        View view = activity.getLayoutInflater().inflate(R.layout.gdpr_privacy_dialog, null);
        view.findViewById(R.id.gdpr_user_agreement).setOnClickListener(callback::onUserAgreementClick);
        view.findViewById(R.id.gdpr_privacy_policy).setOnClickListener(callback::onPrivacyPolicyClick);
        // AlertDialog dismisses the dialog after either button's listener has run.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.gdpr_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.gdpr_agree, (d, which) -> callback.onAgreementDialogShown(activity))
                .setNegativeButton(R.string.gdpr_refuse, (d, which) -> callback.onAgreementDialogHidden(activity))
                .create();
    }
}
