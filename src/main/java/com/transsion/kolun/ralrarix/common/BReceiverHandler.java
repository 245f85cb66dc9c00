/*
 * Provides one lazily created Handler on a dedicated default-priority HandlerThread.
 * RalraRixProcess passes it to registerReceiver so its broadcast callbacks run off the main
 * thread. The holder class builds the single instance on first access, and that constructor is
 * what fills the static handler.
 */
package com.transsion.kolun.ralrarix.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.transsion.apiinvoke.common.ApiInvokeLog;

public class BReceiverHandler {
    private static final String TAG = "BReceiverHandler";
    private static volatile Handler sWorkHandler;

    private BReceiverHandler() {
        HandlerThread thread = new HandlerThread("BroadcastReceiver Work Thread", android.os.Process.THREAD_PRIORITY_DEFAULT);
        thread.start();
        sWorkHandler = new Handler(thread.getLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
            }
        };
        ApiInvokeLog.logWarning(TAG, "registerReceiver init getWorkHandler");
    }

    private static final class BroadcastReceiverWorkHandlerHolder {
        private static final BReceiverHandler INSTANCE = new BReceiverHandler();
    }

    private static BReceiverHandler getInstance() {
        return BroadcastReceiverWorkHandlerHolder.INSTANCE;
    }

    public static Handler getWorkHandler() {
        // Touching the holder here is what starts the thread; without it sWorkHandler would still
        // be null on first use.
        getInstance();
        return sWorkHandler;
    }


}
