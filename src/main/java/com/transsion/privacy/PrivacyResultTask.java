/*
 * Runs on the main thread after PrivacyCheckTask. It chooses between showing the consent dialog
 * and enabling collection, then ends the worker thread.
 */
package com.transsion.privacy;

import app.analytics.AnalyticsManager;

import com.transsion.transsion_gdpr.ActionPresenter;

class PrivacyResultTask implements Runnable {
    final boolean needRestart;
    final PrivacyCheckTask owner;

    PrivacyResultTask(PrivacyCheckTask owner, boolean needRestart) {
        this.owner = owner;
        this.needRestart = needRestart;
    }

    @Override
    public void run() {
        // A new version or missing consent disables collection, clears stored data and shows the
        // dialog. The default listener is installed only if no callback is set yet.
        if (needRestart || !MarkPointUtil.hasAgreedPrivacy(owner.context)) {
            AnalyticsManager.getInstance().setCollectionEnabled(false);
            AnalyticsManager.getInstance().clearData();
            if (ActionPresenter.getCallback() == null) {
                ActionPresenter.setCallback(new MarkPointUtil.DefaultPrivacyListener());
            }
            ActionPresenter.showDialog(owner.manager, owner.needCancel, null);
        } else {
            AnalyticsManager.getInstance().setCollectionEnabled(true);
        }
        // quitSafely lets messages that are already due finish before the worker thread stops.
        owner.privacyThread.quitSafely();
    }
}
