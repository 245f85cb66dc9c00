/*
 * Checks, on the shared ApiInvoke work handler, whether the app-service process answers on its
 * content provider, and reports the outcome through a Callback. There are two lazily created
 * singletons, a client one and a server one. Posting the server cancels any pending client check,
 * while a client post is skipped as long as a server instance exists. A failed check reposts
 * itself every two seconds and registers a receiver for time tick and screen on/off, which
 * restarts the check with the counter reset. A successful check unregisters that receiver and
 * clears its singleton unless a new post is in progress.
 */
package com.transsion.kolun.ralrarix.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.transsion.apiinvoke.common.ApiInvokeLog;

import java.util.concurrent.atomic.AtomicBoolean;

class RalraRixProcess implements Runnable {

    private static final String TAG = "RalraRixProcess";

    /**
     * Compared with <=, so a run that keeps failing is reposted four times (counter 0 up to 4) and
     * the fifth run reports the fault.
     */
    private static final int MAX_RETRY_TIMES = 3;
    private static final int RETRY_CALL_DURING = 1000;
    private static volatile RalraRixProcess serverInstance;
    private static volatile RalraRixProcess clientInstance;

    /**
     * Raised while an instance is being posted, by postServer/postClient or the receiver; recycle
     * reads them so it does not clear a singleton that is about to be reused.
     */
    private static AtomicBoolean serverIniting = new AtomicBoolean(false);
    private static AtomicBoolean clientIniting = new AtomicBoolean(false);

    /**
     * Static and shared by the client and server instances, so both draw on one retry budget; it
     * is reset on success and whenever the receiver restarts a check.
     */
    private static int RETRY_TIMES = 0;

    private final boolean isClientRunnable;

    private Context appContext;
    private Callback callback;
    /**
     * Registered on the first failed check and unregistered only after a successful one, so after
     * a reported fault it still restarts checks.
     */
    private TimeTickBroadcastReceiver mReceiver;


    private RalraRixProcess(Context context, boolean isClientRunnable) {
        appContext = context;
        this.isClientRunnable = isClientRunnable;
    }


    private static RalraRixProcess getClientRalraRixProcess(Context context) {
        if (clientInstance == null) {
            synchronized (RalraRixProcess.class) {
                if (clientInstance == null) {
                    clientInstance = new RalraRixProcess(context, true);
                }
            }
        }
        return clientInstance;
    }

    public static RalraRixProcess getServerRalraRixProcess(Context context) {
        if (serverInstance == null) {
            synchronized (RalraRixProcess.class) {
                if (serverInstance == null) {
                    serverInstance = new RalraRixProcess(context, false);
                }
            }
        }
        return serverInstance;
    }

    /**
     * Replaces any earlier callback on the client singleton, then schedules the check after delay
     * milliseconds.
     */
    static void postClient(Context context, Callback callback, long delay) {
        clientIniting.set(true);
        if (context == null) {
            ApiInvokeLog.logError(TAG, "postClient error for context is null");
            return;
        }
        getClientRalraRixProcess(context).updateCallback(callback);
        postClientInstance(context, delay);
    }

    private static void postClientInstance(Context context, long delay) {
        // While a server check exists, the client check is not scheduled at all.
        if (serverInstance != null) {
            ApiInvokeLog.logWarning(TAG, "RalraRixProcess postClient waiting service callback");
            return;
        }
        if (clientInstance != null) {
            // Removing first keeps a single pending copy, since postDelayed would otherwise queue
            // the same Runnable twice.
            RalraRixUtils.removeWorkRunnable(clientInstance);
        }
        RalraRixUtils.postWorkRunnable(getClientRalraRixProcess(context), delay);
        clientIniting.set(false);
        ApiInvokeLog.logInfo(TAG, "RalraRixProcess client can release:" + RETRY_TIMES);
    }


    static void postServer(Context context, Callback callback, long delay) {
        serverIniting.set(true);
        getServerRalraRixProcess(context).updateCallback(callback);
        postServerInstance(context, delay);
    }

    private static void postServerInstance(Context context, long delay) {
        // A server post takes priority: any pending client check is dropped before the server
        // check is scheduled.
        if (clientInstance != null) {
            RalraRixUtils.removeWorkRunnable(clientInstance);
            ApiInvokeLog.logWarning(TAG, "RalraRixProcess postServer remove clientInstance ");
        }
        if (serverInstance != null) {
            RalraRixUtils.removeWorkRunnable(serverInstance);
        }
        RalraRixUtils.postWorkRunnable(getServerRalraRixProcess(context), delay);
        serverIniting.set(false);
        ApiInvokeLog.logInfo(TAG, "RalraRixProcess service can release:" + RETRY_TIMES);
    }


    /**
     * With true, reports start and, unless a post of the same kind is in progress, drops the
     * singleton, context and callback so the next post builds a new instance. With false, reports
     * the fault and keeps everything for a later restart. Once the callback is cleared nothing
     * happens.
     */
    private void recycle(boolean serviceRunnableStart) {
        if (callback == null) {
            return;
        }

        if (serviceRunnableStart) {
            callback.onOxygenProcessStart();
            if (isClientRunnable) {
                if (clientIniting.get()) {
                    ApiInvokeLog.logWarning(TAG, "RalraRixProcess recycle clientIniting true");
                } else {
                    clientInstance = null;
                    appContext = null;
                    callback = null;
                }
            } else {
                if (serverIniting.get()) {
                    ApiInvokeLog.logWarning(TAG, "RalraRixProcess recycle serverIniting true");
                } else {
                    serverInstance = null;
                    appContext = null;
                    callback = null;
                }

            }
        } else {
            callback.onOxygenProcessFault();
        }


    }

    /**
     * Does nothing once recycle has cleared appContext; the mReceiver check keeps repeated
     * failures from registering twice. Callbacks run on the BReceiverHandler thread.
     */
    private void registerTimeTickBroadcast() {
        if (appContext == null) {
            return;
        }
        if (mReceiver == null) {
            mReceiver = new TimeTickBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            appContext.registerReceiver(mReceiver, intentFilter, null, BReceiverHandler.getWorkHandler());
        }
    }

    private void unRegisterTimeTickBroadcast() {
        if (appContext == null) {
            return;
        }
        if (mReceiver != null) {
            appContext.unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void run() {
        ApiInvokeLog.logInfo(TAG, "RalraRixProcess run start ");
        // unregister runs before recycle, because recycle may set appContext to null.
        if (RalraRixUtils.isAppServiceProcessStarted(appContext)) {
            ApiInvokeLog.logWarning(TAG, "RalraRixProcess onAPPServiceStart ");
            RETRY_TIMES = 0;
            unRegisterTimeTickBroadcast();
            recycle(true);
        } else {
            if (RETRY_TIMES <= MAX_RETRY_TIMES) {
                RETRY_TIMES++;
                registerTimeTickBroadcast();
                RalraRixUtils.postWorkRunnable(this, 1000 * 2);
                return;
            }
            // Retry budget used up: report the fault and drop any queued copy, leaving the
            // receiver registered.
            recycle(false);
            RalraRixUtils.removeWorkRunnable(this);
            ApiInvokeLog.logWarning(TAG, "RalraRixProcess onAPPServiceFault reTryTimes " + RETRY_TIMES);
        }
    }

    public void updateCallback(Callback aliveCallback) {
        this.callback = aliveCallback;
    }

    interface Callback {
        void onOxygenProcessStart();

        void onOxygenProcessFault();
    }

    private static final class TimeTickBroadcastReceiver extends BroadcastReceiver {


        /**
         * Restarts checking with a fresh retry budget, preferring the server instance when both
         * exist; the initing flag is raised before the post so recycle leaves the singleton in
         * place.
         */
        private void checkRunnable(Context contextApp) {
            if (serverInstance != null) {
                RETRY_TIMES = 0;
                serverIniting.set(true);
                postServerInstance(contextApp, RETRY_CALL_DURING);
            } else if (clientInstance != null) {
                RETRY_TIMES = 0;
                clientIniting.set(true);
                postClientInstance(contextApp, RETRY_CALL_DURING);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null) {
                return;
            }
            if (intent == null) {
                return;
            }

            if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
                checkRunnable(context.getApplicationContext());
                return;
            }
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                checkRunnable(context.getApplicationContext());
                return;
            }
            // Screen off only cancels pending checks; the singletons remain, so the next screen-on
            // or time tick schedules them again.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                if (clientInstance != null) {
                    RalraRixUtils.removeWorkRunnable(clientInstance);
                }
                if (serverInstance != null) {
                    RalraRixUtils.removeWorkRunnable(serverInstance);
                }
                return;
            }


        }
    }
}
