/*
 * Receives GDPR dialog events: clicks on its two links and the dialog being shown or hidden.
 */
package app.gdpr;

import android.app.Activity;
import android.view.View;

public interface GdprCallback {
    void onUserAgreementClick(View view);

    void onPrivacyPolicyClick(View view);

    void onAgreementDialogShown(Activity activity);

    void onAgreementDialogHidden(Activity activity);

}
