// Replaces the OS maker's GDPR consent presenter (not to be had): keeps the app's consent callback and shows
// the consent dialog (com.transsion.privacy.PrivacyDialogFragment) that reports the user's answer to it.
package com.transsion.transsion_gdpr;

import android.app.FragmentManager;

import app.gdpr.GdprCallback;

import com.transsion.privacy.PrivacyDialogFragment;

public class ActionPresenter {
    public interface Callback {
    }

    private static GdprCallback callback;

    public static void setCallback(GdprCallback gdprCallback) {
        callback = gdprCallback;
    }

    public static GdprCallback getCallback() {
        return callback;
    }

    public static void showDialog(FragmentManager manager, boolean needCancel, Callback unused) {
        PrivacyDialogFragment dialog = new PrivacyDialogFragment();
        dialog.setCancelable(needCancel);
        dialog.show(manager, "gdpr_privacy_dialog");
    }
}
