/*
 * Keeps one process-wide connection that registers this process's RemoteApiPublisherStub with the
 * subscribe server from RalraRixService.getSubscribeServer, and unregisters it.
 * registerRemoteSubscribeStub builds or updates the inner register, may start a retry loop on the
 * private ApiInvoke handler thread, and registers a screen receiver. Screen broadcasts then flow
 * through onSubscribeChange, which re-registers on screen on when local subscriptions exist. On
 * screen off it unregisters after a CONNECTION_DURING delay. unRegisterRemoteSubscribeStub cancels
 * retries, drops the register and removes the receiver, so screen events only act between those
 * two calls.
 */
package com.transsion.kolun.ralrarix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.common.router.ProcessInfo;
import com.transsion.apiinvoke.ipc.RemoteApiPublisherStub;
import com.transsion.apiinvoke.subscribe.SubscribeManager;
import com.transsion.kolun.ralrarix.common.BReceiverHandler;
import com.transsion.kolun.ralrarix.common.RalraRixUtils;

/**
 * Provider监听  注册 反注册功能
 */
public class ApiPublisherConnection {
    private static final String TAG = "ApiPublisherConnection";

    /**
     * Milliseconds between retries posted on sWorkHandler; the same value is passed as the delay
     * for the screen-off unregister.
     */
    private static final int CONNECTION_DURING = 5000;

    /**
     * The check is currentTimes > 30 and the counter rises before each attempt, so up to 31
     * attempts run before the loop gives up.
     */
    private static final int MAX_RETRY_TIMES = 30;

    /**
     * Null until the first registerRemoteSubscribeStub call and again after
     * unRegisterRemoteSubscribeStub; both check methods do nothing while it is null.
     */
    private APIPublisherRegister publisherRegister = null;//NOPMD
    /**
     * Attempt counter of the current retry loop, reset to 0 on success, on giving up, and on
     * unregistering.
     */
    private int currentTimes;

    /**
     * Retry task created on the first failed attempt and reposted for later ones; kept in a field
     * so it can be removed from sWorkHandler.
     */
    private Runnable mRetryRunning;

    /**
     * Bound to the looper of the ApiInvoke thread started in the constructor; it runs the retry
     * loop.
     */
    private final Handler sWorkHandler;

    /**
     * Makes a single registration attempt when none is recorded, without the retry loop.
     */
    private void checkPublisherRegisterState() {
        if (publisherRegister == null) {
            return;
        }

        if (!publisherRegister.isRemoteRegistered()) {
            ApiInvokeLog.logInfo(TAG, "checkPublisherRegisterState call");
            publisherRegister.registerRemoteSubscribe();
        }

    }

    /**
     * Unregisters only when a registration is recorded; a RemoteException is printed and leaves
     * the recorded flag set.
     */
    private void checkPublisherUnRegisterState() {
        if (publisherRegister == null) {
            return;
        }

        if (publisherRegister.isRemoteRegistered()) {
            ApiInvokeLog.logWarning(TAG, "checkPublisherUnRegisterState called");
            try {
                publisherRegister.unRegisterRemoteSubscribeStub();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            ApiInvokeLog.logWarning(TAG, "unRegisterRemoteSubscribe finish");
        }

    }

    /**
     * Held as fields so the instance handed to postWorkRunnable is the same one later handed to
     * removeWorkRunnable.
     */
    private final Runnable registerRemoteRunnable = () -> checkPublisherRegisterState();
    private final Runnable unRegisterRemoteRunnable = () -> checkPublisherUnRegisterState();

    public static final ApiPublisherConnection getInstance() {
        return ApiPublisherConnectionHolder.INSTANCE;
    }

    /**
     * Work runs on the RalraRix work queue. On register it cancels a pending unregister and queues
     * an immediate register check, but only when SubscribeManager reports a local subscription.
     * Otherwise it cancels a pending register and schedules the unregister check with a
     * CONNECTION_DURING delay, so a screen-on within that window cancels it.
     */
    public void onSubscribeChange(boolean register) {
        ApiInvokeLog.logInfo(TAG, "onSubscribeChange register = " + register);
        RalraRixUtils.postWorkRunnable(() -> {
            if (register) {
                if (SubscribeManager.hasLocalSubscribe()) {
                    RalraRixUtils.removeWorkRunnable(getInstance().unRegisterRemoteRunnable);
                    RalraRixUtils.postWorkRunnable(getInstance().registerRemoteRunnable);
                }
            } else {
                RalraRixUtils.removeWorkRunnable(getInstance().registerRemoteRunnable);
                RalraRixUtils.postWorkRunnable(getInstance().unRegisterRemoteRunnable, CONNECTION_DURING);
            }
        });
    }


    /**
     * Creates the register on the first call, or swaps in new process info and channel. The retry
     * loop starts only when a local subscription exists or the process info contains the
     * "APPService" channel. The screen receiver is registered either way.
     */
    public void registerRemoteSubscribeStub(Context context, ProcessInfo processInfo, String channelName) {
        if (publisherRegister == null) {
            publisherRegister = new APIPublisherRegister(context, processInfo, channelName);
        } else {
            publisherRegister.updateProcessInfo(processInfo, channelName);
        }
        boolean hasLocalSubscribe = SubscribeManager.hasLocalSubscribe();
        if (hasLocalSubscribe || processInfo.containChannel("APPService")) {
            publisherRegister.loopRegisterRemoteSubscribeStub();
        }
        mActionReceiver.checkRegister(context, true);//NOPMD
        ApiInvokeLog.logWarning(TAG, "registerRemoteSubscribeStub process " + processInfo + " hasLocalPublish " + hasLocalSubscribe);
    }


    /**
     * Cancels any pending retry and resets the counter before the remote unregister, so no queued
     * retry runs afterwards. The register is dropped even when the remote call throws, and the
     * receiver is removed whether or not a register existed.
     */
    public void unRegisterRemoteSubscribeStub(Context context, ProcessInfo processInfo, String channelName) {
        if (publisherRegister != null) {
            if (mRetryRunning != null) {
                sWorkHandler.removeCallbacks(mRetryRunning);
                mRetryRunning = null;
            }
            currentTimes = 0;
            try {
                publisherRegister.unRegisterRemoteSubscribeStub();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            publisherRegister = null;
        }
        ApiInvokeLog.logWarning(TAG, "unRegisterRemoteSubscribe processInfo " + processInfo + " channelName " + channelName);
        mActionReceiver.checkRegister(context, false);//NOPMD
    }

    /**
     * Starts the thread whose looper backs sWorkHandler; only the holder class calls this
     * constructor.
     */
    private ApiPublisherConnection() {
        //noinspection AndroidLintHandlerLeak
        HandlerThread handlerThread = new HandlerThread("ApiInvoke", Process.THREAD_PRIORITY_DEFAULT);//NOPMD
        handlerThread.start();
        sWorkHandler = new Handler(handlerThread.getLooper()); //NOPMD
        mActionReceiver = new ScreenActionReceiver();
    }

    /**
     * The instance is built when this holder class is first loaded, which happens on the first
     * getInstance call.
     */
    private static class ApiPublisherConnectionHolder {
        private static volatile ApiPublisherConnection INSTANCE = new ApiPublisherConnection();//NOPMD
    }

    private final ScreenActionReceiver mActionReceiver;

    private static class ScreenActionReceiver extends BroadcastReceiver {
        /**
         * Guards both directions, since unregisterReceiver throws IllegalArgumentException for a
         * receiver that is not registered.
         */
        private boolean isRegistered = false;//NOPMD

        public ScreenActionReceiver() {
        }

        /**
         * 监听屏幕的亮灭，仅在屏幕点亮状态下才去注册远程订阅
         *
         * @param context
         * @param isRegister
         */
        public void checkRegister(Context context, boolean isRegister) {
            if (isRegister) {
                if (!isRegistered) {
                    // Broadcasts are delivered on BReceiverHandler's work handler, and the null
                    // permission places no requirement on senders.
                    context.registerReceiver(this, getIntentFilter(), null,
                            BReceiverHandler.getWorkHandler());
                    isRegistered = true;
                    ApiInvokeLog.logInfo(TAG, "checkRegister registerReceiver success");
                }

            } else {
                if (isRegistered) {
                    context.unregisterReceiver(this);
                    isRegistered = false;
                    ApiInvokeLog.logInfo(TAG, "checkRegister unregisterReceiver success");
                }
            }
        }

        protected IntentFilter getIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen on maps to the register path and screen off to the delayed unregister path;
            // other actions are ignored.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                ApiPublisherConnection.getInstance().onSubscribeChange(true);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                ApiPublisherConnection.getInstance().onSubscribeChange(false);
            }
        }
    }


    /**
     * Non-static, so it shares the outer currentTimes, mRetryRunning and sWorkHandler. It holds
     * the context, process info and channel for the remote calls and records whether registration
     * succeeded.
     */
    private class APIPublisherRegister {
        private Context context;
        private ProcessInfo processInfo;
        private String channelName;
        private RemoteApiPublisherStub publisherStub;

        private boolean remoteRegistered = false;

        private boolean isRemoteRegistered() {
            return remoteRegistered;
        }

        /**
         * Each call makes one attempt and, on failure, posts itself again after 5000 ms. Starting
         * from 0, attempts run with currentTimes 1 through 31; the next call sees 31 > 30, resets
         * the counter and stops.
         */
        private void loopRegisterRemoteSubscribeStub() {
            if (currentTimes > MAX_RETRY_TIMES) {
                if (mRetryRunning != null && sWorkHandler != null) {
                    sWorkHandler.removeCallbacks(mRetryRunning);
                }
                currentTimes = 0;
                ApiInvokeLog.logWarning(TAG, "registerRemoteSubscribeStub timeOut ");
                return;
            }
            currentTimes++;
            boolean success = registerRemoteSubscribe();
            ApiInvokeLog.logWarning(TAG, "registerRemoteSubscribeStub currentTimes " + currentTimes + " success " + success);
            if (success) {
                if (mRetryRunning != null && sWorkHandler != null) {
                    sWorkHandler.removeCallbacks(mRetryRunning);
                }
                currentTimes = 0;
                return;
            }

            if (mRetryRunning == null) {
                mRetryRunning = () -> {
                    loopRegisterRemoteSubscribeStub();
                };
            }

            if (sWorkHandler != null) {
                sWorkHandler.postDelayed(mRetryRunning, CONNECTION_DURING);
            }
        }

        /**
         * Fails without a server or a process name, and reuses one stub object across attempts.
         * The 20 ms sleep blocks the calling thread before the flag is set.
         */
        private boolean registerRemoteSubscribe() {
            ISubscribeBusServer remoteStub = RalraRixService.getSubscribeServer(context);
            if (remoteStub == null) {
                ApiInvokeLog.logInfo(TAG, "registerRemoteSubscribeStub == null");
                return false;
            }
            if (processInfo == null || TextUtils.isEmpty(processInfo.process())) {
                ApiInvokeLog.logWarning(TAG, "registerRemoteSubscribeStub processName == NULL");
                return false;
            }
            // The full toString() form, not process(), is the name sent to the server.
            String processName = processInfo.toString();
            try {
                if (publisherStub == null) {
                    publisherStub = new RemoteApiPublisherStub();
                }
                remoteStub.registerSubscribeManager(processName, channelName, publisherStub);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    //do nothing
                }
                remoteRegistered = true;
                ApiInvokeLog.logWarning(TAG, "registerRemoteSubscribeStub success " + processName + " >> " + channelName);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Clears the flag even when no server or process name is available. A RemoteException from
         * the server skips the flag reset and propagates to the caller.
         */
        private void unRegisterRemoteSubscribeStub() throws RemoteException {
            ISubscribeBusServer remoteStub = RalraRixService.getSubscribeServer(context);
            if (remoteStub == null) {
                ApiInvokeLog.logInfo(TAG, "registerRemoteSubscribeStub == NULL");
                remoteRegistered = false;
                return;
            }
            if (processInfo == null || TextUtils.isEmpty(processInfo.process())) {
                ApiInvokeLog.logWarning(TAG, "unRegisterRemoteSubscribeStub processName == NULL");
                remoteRegistered = false;
                return;
            }
            // An empty or null channel falls back to the process name, and the fallback is stored
            // in the field.
            if (channelName == null || "".equals(channelName)) {
                channelName = processInfo.process();
            }
            ApiInvokeLog.logWarning(TAG, "unRegisterRemoteSubscribeStub processInfo = " + processInfo);
            remoteStub.unRegisterSubscribeManager(processInfo.toString(), channelName);
            remoteRegistered = false;
        }

        private void updateProcessInfo(ProcessInfo processInfo, String channelName) {
            this.processInfo = processInfo;
            this.channelName = channelName;
        }

        /**
         * The publisher stub is created up front, so each later registration sends this same
         * object.
         */
        private APIPublisherRegister(Context context, ProcessInfo processInfo, String channelName) {
            this.context = context;
            updateProcessInfo(processInfo, channelName);
            publisherStub = new RemoteApiPublisherStub();
        }
    }
}
