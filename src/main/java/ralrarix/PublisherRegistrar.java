/*
 * Registers a publish callback with the subscribe bus server for a channel key and process,
 * retrying on the main looper until the server reports a live channel. registerWithRetry is the
 * entry point: each attempt calls registerStub, which checks for an existing live channel,
 * subscribes if there is none, and checks again. A failure posts another attempt five seconds
 * later. The retry count and pending task live in the single shared instance, so every key and
 * process draws on one counter.
 */
package ralrarix;

import android.content.Context;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import app.key.ChannelKey;
import app.parcel.PublishCallbackStub;
import logging2.ApiLogger;

/**
 *  负责服务端订阅者注册。
 *  流程大概如下：
 *  1. 先检查是否已经通过OxygenBus/SubscribeBusServer进行了注册，如果有则返回true
 *  2. 如果没有注册过，则先进行一次注册，并再次检查。
 *  3. 如果不成功，则隔5秒重新注册，最多重试30次。
 */
public class PublisherRegistrar {

    private static class InstanceHolder {
        private static volatile PublisherRegistrar instance = new PublisherRegistrar();
    }

    public static final PublisherRegistrar getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Counts as registered only when the server returns a channel whose binder is still alive; any
     * exception is printed and treated as not registered.
     */
    private static boolean isAlreadyRegistered(SubscribeBusServer server, ChannelKey key, String processName) {
        try {
            IInterface channel = server.getChannel(key.toString(), processName);
            if(channel != null && channel.asBinder().isBinderAlive()) {
                ApiLogger.logInfo("ApiPublisherConnection", "registerRemoteSubscribeStub publisher already registered "+ key + " : " + processName);
                return true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private int retryCount;
    private Runnable retryTask;
    private Handler handler;

    private PublisherRegistrar() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    private void retryRegister(Context context, ChannelKey key, String processName) {
       registerWithRetry(context, key, processName);
    }

    private boolean registerStub(Context context, ChannelKey key, String processName) {
        synchronized (this) {
            SubscribeBusServer server = RalraRixManager.getSubscribeServer(context);
            if (server == null) {
                ApiLogger.logInfo("ApiPublisherConnection","registerRemoteSubscribeStub == null");
                return false;
            }
            // The key's own process name must be non-empty, even though the server queries and the
            // subscription use the separate processName argument.
            if (key == null || TextUtils.isEmpty(key.getProcessName())) {
                ApiLogger.logWarning("ApiPublisherConnection","registerRemoteSubscribeStub processName == NULL");
                return false;
            }
            String publisherKey = key.toString();
            // An existing live registration ends the attempt with success before any subscribe
            // call.
            if (!isAlreadyRegistered(server, key, processName)) {
            } else {
                return true;
            }
            try {
                ApiLogger.logInfo("ApiPublisherConnection","registerRemoteSubscribeStub " + publisherKey + " >> " + processName);
                server.subscribe(publisherKey, processName, new PublishCallbackStub());
                try {
                    // Pauses 20 ms before the re-check; an interrupt is ignored and the check
                    // still runs.
                    Thread.sleep(20);
                } catch (InterruptedException e) {

                }
                boolean result = isAlreadyRegistered(server, key, processName);
                ApiLogger.logInfo("ApiPublisherConnection", "registerRemoteSubscribeStub check again "+ publisherKey + " >> " + processName);
                return result;
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public void registerWithRetry(Context context, ChannelKey key, String processName) {
        // The count is tested before it is incremented, so attempts run with counts 1 through 31,
        // which is the first call plus 30 retries. The next call sees 31, cancels any pending
        // task, resets the count to 0 and gives up.
        if(retryCount > 30) {

            if(retryTask != null) {
                handler.removeCallbacks(retryTask);
            }
            retryCount = 0;
            ApiLogger.logWarning("ApiPublisherConnection","registerRemoteSubscribeStub timeOut ");
            return;
        }
        retryCount++;
        boolean retValue = registerStub(context, key, processName);
        ApiLogger.logWarning("ApiPublisherConnection","registerRemoteSubscribeStub currentTimes " + retryCount + " success " + retValue);
        if(retValue) {
            if(retryTask != null) {
                handler.removeCallbacks(retryTask);
            }
            retryCount = 0;
        } else {
            // The retry is posted to the main-looper handler, so later attempts, including the
            // synchronized registerStub and its sleep, run on the main thread.
            retryTask = () -> retryRegister(context, key, processName);
            handler.postDelayed(retryTask, 5000);
        }
    }
}
