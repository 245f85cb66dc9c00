/*
 * Handles the two link clicks of a GDPR agreement dialog by starting an activity from the clicked
 * view's context. With mode 0 it fires settings intent actions for the disclaimer and privacy
 * policy screens; any other mode opens the matching string resource as a web link through
 * ACTION_VIEW. Subclasses still supply the dialog shown and hidden callbacks.
 */
package app.gdpr;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.vellatro.soundrecorder.R;

public abstract class DefaultGdprCallback implements GdprCallback {
    private static final int defaultPrivacyLinkRes = R.string.os_gdpr_default_privacy_link;
    private static final int userAgreementLinkRes = R.string.os_gdpr_user_agreement_link;

    private int mode = 0;
    private int privacyLinkRes = defaultPrivacyLinkRes;
    private int agreementLinkRes = userAgreementLinkRes;

    @Override
    public void onUserAgreementClick(View view) {
        Intent intent;
        if (mode == 0) {
            intent = new Intent("android.settings.USER_DISCLAIMER");
            // The view's context may not be an Activity, and starting an activity from a
            // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(view.getContext().getString(agreementLinkRes)));
        }
        // A failed start, such as no handler for the action, is only logged, so the click then
        // does nothing.
        try {
            view.getContext().startActivity(intent);
        } catch (Exception e) {
            Log.e("DefaultGdprCallback", "onUserAgreementCallback: " + e.getMessage());
        }
    }

    @Override
    public void onPrivacyPolicyClick(View view) {
        Intent intent;
        if (mode == 0) {
            intent = new Intent("com.transsion.settings.PrivacyPolicy");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(view.getContext().getString(privacyLinkRes)));
        }
        try {
            view.getContext().startActivity(intent);
        } catch (Exception e) {
            Log.e("DefaultGdprCallback", "onPrivacyAgreementCallback: " + e.getMessage());
        }
    }
}
