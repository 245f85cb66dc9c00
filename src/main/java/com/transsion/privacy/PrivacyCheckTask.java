/*
 * Runs on the per-call HandlerThread. It checks for a newer privacy version, which may reset
 * stored consent, then posts the outcome and itself to the main-thread handler as a
 * PrivacyResultTask.
 */
package com.transsion.privacy;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.transsion.transsion_gdpr.ActionPresenter;

class PrivacyCheckTask implements Runnable {
    final Context context;
    final Handler handler;
    final FragmentManager manager;
    final boolean needCancel;
    /**
     * Kept so PrivacyResultTask can stop this thread when it finishes.
     */
    final HandlerThread privacyThread;

    PrivacyCheckTask(Context context, Handler resultHandler, FragmentManager manager,
                              boolean needCancel, ActionPresenter.Callback callback, HandlerThread privacyThread) {
        this.context = context;
        this.handler = resultHandler;
        this.manager = manager;
        this.needCancel = needCancel;
        this.privacyThread = privacyThread;
    }

    @Override
    public void run() {
        // The content-provider query blocks, which is why this runs off the main thread.
        final boolean needRestart = MarkPointUtil.updatePrivacyVersion(context);
        handler.post(new PrivacyResultTask(this, needRestart));
    }
}
