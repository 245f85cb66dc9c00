/*
 * Connects callers to a remote channel service through Android service binding, forwarding API
 * requests once a bound session exists and sending published data to a subscribe center.
 * KolunIPCChannel owns a RemoteConnection that has the channel itself as a listener.
 * invokeApiAsync goes through tryAsyncConnectApiInterface, which either answers at once when the
 * session client is bound, or adds a one-shot listener and posts connectTask to a background
 * thread. There, connectChannel asks the shared ServiceBinder to bind, with up to ten attempts.
 * ServiceBinder is one static instance for all channels, holding the lazily created server
 * reference and the set of channel names with a bind in flight. PublishInvoker attaches the
 * invocation chain to a publish only when the subscribe center reports a version above 1.5.00.
 */
package ralrarix;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.transsion.apiinvoke.ipc.ParcelInvokeChain;
import com.transsion.apiinvoke.ipc.ParcelPublishData;

import app.channel2.ApiRequest;
import app.channel2.ApiResult;
import app.channel2.InvokePath;
import app.channel2.PathChain;
import app.parcel.ChainBinder;
import app.parcel.SubscribeManagerStub;
import app.remote.ApiInterfaceImpl;
import app.remote.ChainProcessor;
import app.remote.RemoteConnection;
import app.remote.ServiceHolder;
import logging2.ApiLogger;
import register.ProcessUtils;
import subscribe.PublishedData;
import subscribe.Publisher;
import version.VersionUtils;

import invoke.ApiInterface;
import invoke.ApiInvokeService;
import invoke.ResultCallback;
import invoke.TaskDispatcher;

import intercept.InterceptorManager;
import intercept.Interceptor;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class KolunIPCChannel implements TaskDispatcher, RemoteConnection.ConnectionListener {
    /**
     * Kept as one field instance so that removeBackgroundCallback in tryAsyncConnectApiInterface
     * can match an earlier posting by reference before posting it again.
     */
    private final Runnable connectTask = () -> retryConnect();
    private final Context context;
    private final String channelName;
    private final RemoteConnection connectionManager;
    private final PublishInvoker invoker;

    /**
     * The connection and the publish invoker share the same InterceptorManager singleton, and the
     * channel registers itself as a permanent listener on its own connection.
     */
    public KolunIPCChannel(Context context, String str) {
        this.context = context;
        this.channelName = str;
        InterceptorManager interceptor = InterceptorManager.getInstance();
        this.connectionManager = new RemoteConnection(context, this.channelName, interceptor);
        this.connectionManager.addListener(this);
        this.invoker = new PublishInvoker(context, interceptor);
    }

    /**
     * Only an ApiInterfaceImpl whose service is bound counts as alive; null and any other
     * implementation count as not alive.
     */
    protected static boolean isApiAlive(ApiInterface apiInterface) {
        if (apiInterface == null) {
            return false;
        }
        if (apiInterface instanceof ApiInterfaceImpl) {
            return ((ApiInterfaceImpl) apiInterface).isServiceBound();
        }
        return false;
    }

    private void retryConnect() {
        connectChannel();
    }

    private static void notifyResult(ResultCallback resultCallback, ApiResult apiResult) {
        if (resultCallback != null) {
            resultCallback.onResult(apiResult);
        }
    }

    private void invokeOnConnected(ApiInterface apiInterface, ApiRequest apiRequest, PathChain pathChain, ResultCallback resultCallback) {
        // The request's channel, method and name are recorded on the chain before the remote call,
        // and the result is relayed through notifyResult, which drops it when no callback was
        // given.
        pathChain.addRequestPath(apiRequest.getChannel(), apiRequest.getApiMethod(), apiRequest.getApiName());
        apiInterface.invoke(apiRequest, pathChain, apiResult -> notifyResult(resultCallback, apiResult));
    }

    @Override
    public ApiInvokeService getInvoker(Publisher.Channel channel) {
        // This may run connectChannel on the caller's thread, which can block for seconds while
        // ServiceBinder retries; the invoker is returned either way, since publishing goes through
        // RalraRixManager rather than the session client.
        if (!isApiAlive(this.connectionManager.getSessionClient())) {
            connectChannel();
        }
        return this.invoker;
    }

    @Override
    public void onConnected(ApiInterface apiInterface, String str) {
        // Events carrying another channel name are ignored; this permanent listener only logs, and
        // request delivery depends on the one-shot listeners added per call.
        if (!TextUtils.equals(this.channelName, str)) {
            return;
        }
        ApiLogger.logInfo("KolunIPCChannel", "onConnected channelName=" + str);
    }

    @Override
    public synchronized void invokeApiAsync(final ApiRequest apiRequest, final PathChain pathChain, final ResultCallback resultCallback) {
        ApiLogger.logInfo("KolunIPCChannel", "invokeApiAsync " + apiRequest.getUri());
        // The wrapping listener turns a failed connection into ApiResult.channelConnectFault, so
        // the caller still gets a result instead of waiting.
        tryAsyncConnectApiInterface(new RemoteConnection.ConnectionListener() {
            @Override
            public void onConnected(ApiInterface anInterface, String str) {
                ApiLogger.logInfo("KolunIPCChannel", "invokeApiAsync, onConnected " + str);
                invokeOnConnected(anInterface, apiRequest, pathChain, resultCallback);
            }

            @Override
            public void onDisconnected(String str) {
                ResultCallback resultCallback2 = resultCallback;
                if (resultCallback2 != null) {
                    resultCallback2.onResult(ApiResult.channelConnectFault(str));
                }
                ApiLogger.logInfo("KolunIPCChannel", "invokeApiAsync, onDisconnected " + str);
            }
        });
    }

    @Override
    public void onDisconnected(String str) {
        if (!TextUtils.equals(this.channelName, str)) {
            return;
        }
        ApiLogger.logInfo("KolunIPCChannel", "onDisconnected channelName=" + str);
    }

    public void connectChannel() {
        ApiLogger.logWarning("KolunIPCChannel", "connectChannel " + this.channelName);
        // bindService blocks while it retries; when it gives up, notifyDisconnected lets every
        // pending one-shot listener report onDisconnected and remove itself.
        boolean bindService = ServiceBinder.bindService(this.context, this.connectionManager, this.channelName);
        if (!bindService) {
            this.connectionManager.notifyDisconnected(this.channelName);
        }
        ApiLogger.logInfo("KolunIPCChannel", "connectChannel, bindServiceAsync success " + bindService);
    }

    public ApiInterface getApiInterface() {
        if (!isBinderAlive()) {
            ApiLogger.logWarning("KolunIPCChannel", "getApiInterface isBinderAlive == false");
        }
        // The session client is returned even when unbound or null; only a warning is logged.
        return this.connectionManager.getSessionClient();
    }

    public boolean isBinderAlive() {
        ApiInterfaceImpl apiInterfaceImpl = this.connectionManager.getSessionClient();
        if (apiInterfaceImpl != null) {
            return apiInterfaceImpl.isServiceBound();
        }
        return false;
    }

    /**
     * When the interface is alive, the listener is called synchronously on the caller's thread.
     * Otherwise the returned value is the current unbound or null interface, and the result
     * arrives later through the listener.
     */
    public ApiInterface tryAsyncConnectApiInterface(final RemoteConnection.ConnectionListener connectionListener) {
        ApiInterface apiInterface = getApiInterface();
        if (!isApiAlive(apiInterface)) {
            this.connectionManager.addListener(new RemoteConnection.ConnectionListener() {
                @Override
                public void onConnected(ApiInterface api, String str) {
                    ApiLogger.logInfo("KolunIPCChannel", "tryAsyncConnectApiInterface, onConnected " + str);
                    // A connect event may carry no interface; the session client is tried next,
                    // and if that is also null the event is passed on as a disconnect.
                    if (api == null) {
                        api = getApiInterface();
                    }
                    if (api == null) {
                        RemoteConnection.ConnectionListener connectionListener2 = connectionListener;
                        if (connectionListener2 != null) {
                            connectionListener2.onDisconnected(KolunIPCChannel.this.channelName);
                        }
                    } else {
                        RemoteConnection.ConnectionListener connectionListener3 = connectionListener;
                        if (connectionListener3 != null) {
                            connectionListener3.onConnected(api, KolunIPCChannel.this.channelName);
                        }
                    }
                    // Removing itself after the first event makes this listener one-shot, so a
                    // later reconnect does not re-run an old request.
                    connectionManager.removeListener(this);
                }

                @Override
                public void onDisconnected(String str) {
                    ApiLogger.logInfo("KolunIPCChannel", "tryAsyncConnectApiInterface, onDisconnected " + str);
                    connectionManager.removeListener(this);
                    RemoteConnection.ConnectionListener connectionListener2 = connectionListener;
                    if (connectionListener2 != null) {
                        connectionListener2.onDisconnected(KolunIPCChannel.this.channelName);
                    }
                }
            });
            // Cancelling before posting stops several unbound calls from queuing more than one
            // pending connectTask.
            ProcessUtils.removeBackgroundCallback(this.connectTask);
            ProcessUtils.postToBackground(this.connectTask);
        } else if (connectionListener != null) {
            connectionListener.onConnected(apiInterface, this.channelName);
        }
        return apiInterface;
    }

    /**
     * Static and shared, so the server reference and the pending set cover every channel in the
     * process.
     */
    private static final class ServiceBinder {
        private static ServiceBinder instance = new ServiceBinder();
        private ServiceHolder<RalraRixServer> serviceRef;
        /**
         * Holds channel names whose bindChannel call is in progress or has not yet been confirmed
         * as connected. Names leave it only on timeout or once the connection is seen as bound.
         */
        private Set<String> peddingConnectList = Collections.synchronizedSet(new HashSet<>());

        private static boolean bindService(Context context, RemoteConnection connectionListener, String channelName) {
            // Starts at attempt 0 with a limit of 10.
            return instance.bindWithRetry(context, connectionListener, channelName, 0, 10);
        }

        private boolean bindWithRetry(Context context, RemoteConnection connectionListener, String channelName, int currentTimes, int maxTimes) {
            if (currentTimes >= maxTimes) {
                // Dropping the name on timeout lets a later connectChannel call issue bindChannel
                // again.
                peddingConnectList.remove(channelName);
                ApiLogger.logWarning("KolunIPCChannel", "bindServiceAsync timeout");
                return false;
            } else {
                ServiceHolder<RalraRixServer> service = getService(context);
                if (service != null && service.isConnected()) {
                    if (checkAlreadyConnected(connectionListener, channelName)) {
                        ApiLogger.logInfo("KolunIPCChannel", "bindServiceAsync already connected channelName " + channelName);
                        return true;
                    } else if (peddingConnectList.add(channelName)) {
                        try {
                            ApiLogger.logInfo("KolunIPCChannel", "bindServiceAsync start channelName = " + channelName);
                            boolean bindChannel = service.getService().bindChannel(channelName, new Bundle(), connectionListener);
                            ApiLogger.logInfo("KolunIPCChannel", "bindServiceAsync end channelName " + channelName + " success " + bindChannel);
                            // If the bind succeeded but the session is not bound yet, control
                            // falls through to the sleep-and-poll path with the name still
                            // pending, so later attempts only poll.
                            if (bindChannel && checkAlreadyConnected(connectionListener, channelName)) {
                                return true;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    try {
                        // Back off a little longer on each attempt
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            // On the main looper the waits are 200, 400 and so on up to 2000 ms,
                            // about 11 s over ten attempts.
                            Thread.sleep((currentTimes * 200L) + 200L);
                        } else {
                            // Off the main looper the waits are 0, 400 and so on up to 3600 ms,
                            // about 18 s in total.
                            Thread.sleep(currentTimes * 200L * 2L);
                        }
                    } catch (InterruptedException e2) {
                        // An interrupt is only printed; the retry sequence carries on.
                        e2.printStackTrace();
                    }
                    int nextTimes = currentTimes + 1;
                    ApiLogger.logInfo("KolunIPCChannel", "bindServiceAsync currentTimes = " + nextTimes + " isMainLooper " + (Looper.myLooper() == Looper.getMainLooper()));
                    // Polling after the wait catches a connection that finished asynchronously
                    // during the sleep.
                    if (isConnected(connectionListener)) {
                        peddingConnectList.remove(channelName);
                        ApiLogger.logInfo("KolunIPCChannel", "bindServiceAsync isConnected currentTimes = " + nextTimes);
                        return true;
                    }
                    // Recursion depth is bounded by maxTimes, with one frame per attempt.
                    return bindWithRetry(context, connectionListener, channelName, nextTimes, maxTimes);
                } catch (Throwable th) {
                    throw th;
                }
            }
        }

        private boolean checkAlreadyConnected(RemoteConnection connectionListener, String channelName) {
            if (isConnected(connectionListener)) {
                ApiLogger.logInfo("KolunIPCChannel", "bindServiceAsync already connected " + channelName);
                peddingConnectList.remove(channelName);
                return true;
            }
            return false;
        }

        /**
         * Synchronized lazy creation. If RalraRixManager returns null, serviceRef stays null and
         * the next attempt looks the server up again.
         */
        private synchronized ServiceHolder<RalraRixServer> getOrCreateService(Context context) {
            if (serviceRef == null) {
                RalraRixServer busServer = RalraRixManager.getRalraRixServer(context);
                if (busServer != null) {
                    // The holder gets clearService, which nulls serviceRef so that the next
                    // getOrCreateService builds a fresh holder.
                    serviceRef = new ServiceHolder<>(busServer, () -> this.clearService());
                }
            }
            return serviceRef;
        }

        private static ServiceHolder<RalraRixServer> getService(Context context) {
            return instance.getOrCreateService(context);
        }

        public static boolean isConnected(RemoteConnection connectionListener) {
            ApiInterfaceImpl apiInterface = connectionListener.getSessionClient();
            return apiInterface != null && apiInterface.isServiceBound();
        }

        private void clearService() {
            this.serviceRef = null;
        }
    }

    private static class PublishInvoker implements ApiInvokeService {
        /**
         * Cached after the first non-empty name is read from the subscribe center.
         */
        private String serviceVersion;
        private final Context context;

        private final ChainBinder callback;

        public PublishInvoker(Context context, Interceptor interceptor) {
            this.context = context;
            // The interceptor-backed processor is passed as the binder for chained publishes.
            this.callback = new ChainProcessor(interceptor);
        }

        private void sendChainInfo(PathChain invokeChain, Publisher publisher) {
            // Appends a publish entry (channel, host API name and matcher) to the caller's own
            // chain object.
            invokeChain.addChain(InvokePath.createPublish(publisher.getChannel(), publisher.host.apiName, publisher.matcher));
        }

        private synchronized boolean isChainSupported(SubscribeManagerStub subscribeCenter) {
            if (subscribeCenter == null) {
                return false;
            }
            // A failed or empty getName leaves the cache empty, so the next publish asks again.
            if (this.serviceVersion == null || "".equals(this.serviceVersion)) {
                try {
                    this.serviceVersion = subscribeCenter.getName();
                } catch (Throwable th) {
                    ApiLogger.logInfo("KolunIPCChannel", "subscribeCenterSupportChain getServiceVersion error ");
                }
            }
            if (this.serviceVersion == null || "".equals(this.serviceVersion)) {
                return false;
            }
            // The check is strictly greater: "1.5.00" itself takes the plain publish path, while
            // for example "1.5.01" sends the chain.
            return VersionUtils.compareVersion(this.serviceVersion, "1.5.00") > 0;
        }

        @Override
        public void publish(Publisher publisher, PathChain invokeChain, Serializable serializable) {
            // Returns silently when no subscribe server is available. Exceptions below are printed
            // and swallowed, so the caller gets no failure signal.
            SubscribeBusServer consumeRalraRix = RalraRixManager.getSubscribeServer(this.context);
            if (consumeRalraRix == null) {
                return;
            }
            try {
                SubscribeManagerStub subscribeCenter = consumeRalraRix.getSubscribeCenter();
                if (subscribeCenter == null) {
                    ApiLogger.logWarning("KolunIPCChannel", "subscribeCenter == NULL");
                    return;
                }
                PublishedData publishedData = PublishedData.of(publisher, serializable);
                // The chain is extended only on the chained path; plain publish leaves the
                // caller's chain untouched.
                if (isChainSupported(subscribeCenter)) {
                    sendChainInfo(invokeChain, publisher);
                    subscribeCenter.publishWithChain(new ParcelPublishData(publishedData), new ParcelInvokeChain(invokeChain), this.callback);
                } else {
                    subscribeCenter.publish(new ParcelPublishData(publishedData));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
