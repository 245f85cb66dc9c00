/*
 * Routes API calls and published data from this process to a remote channel reached through a
 * shared RalraRix server binder. Synchronous calls bind, then poll until the real interface's
 * binder is alive, and fail with a not-connected response if it never comes up. Asynchronous calls
 * hand the connect-and-invoke work to a background executor and deliver results through a listener
 * registered on the shared RealRemoteConnection. Every invocation re-arms one delayed disconnect
 * task from the request's living time. Publishing goes to a subscribe center, choosing a
 * chain-aware path when the center's version allows it.
 */
package com.transsion.kolun.ralrarix;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.InvokeChain;
import com.transsion.apiinvoke.invoke.InvokePath;
import com.transsion.apiinvoke.invoke.api.ApiCallback;
import com.transsion.apiinvoke.invoke.api.ApiInterface;
import com.transsion.apiinvoke.invoke.api.ApiPublisher;
import com.transsion.apiinvoke.invoke.api.InvokeChannel;
import com.transsion.apiinvoke.invoke.interceptor.InterceptorManager;
import com.transsion.apiinvoke.invoke.interceptor.InvokeInterceptor;
import com.transsion.apiinvoke.ipc.APISubscribeCenter;
import com.transsion.apiinvoke.ipc.ApiServiceConnect;
import com.transsion.apiinvoke.ipc.IRemoteInterceptor;
import com.transsion.apiinvoke.ipc.ParcelInvokeChain;
import com.transsion.apiinvoke.ipc.ParcelPublishData;
import com.transsion.apiinvoke.ipc.connect.ApiIInterfaceProxy;
import com.transsion.apiinvoke.ipc.connect.IRemoteConnection;
import com.transsion.apiinvoke.ipc.connect.LocalRemoteInterceptor;
import com.transsion.apiinvoke.ipc.connect.RealApiInterface;
import com.transsion.apiinvoke.ipc.session.client.SessionClient;
import com.transsion.apiinvoke.ipc.utils.ApiInvokeUtils;
import com.transsion.apiinvoke.subscribe.PublishData;
import com.transsion.apiinvoke.subscribe.Publisher;
import com.transsion.kolun.ralrarix.common.ApiAsyncUtils;
import com.transsion.kolun.ralrarix.common.ApiAyncRunnable;
import com.transsion.kolun.ralrarix.common.RalraRixUtils;
import com.transsion.kolun.ralrarix.common.RealRemoteConnection;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Registers itself as a connect listener in the constructor, but its own onConnected and
 * onDisconnected only log; the real work is done by per-call listeners.
 */
public class KolunIPCChannel implements InvokeChannel, RealRemoteConnection.OnConnectChangeListener {
    private static final String TAG = "KolunIPCChannel";

    private final RealRemoteConnection realRemoteConnection;
    private final RemoteApiPublisher mApiPublisher;
    private final String mChannelName;
    private final Context mContext;
    private final RalraRixRemoteConnection mBusRemoteConnection;

    /**
     * One runnable instance is kept so each new post can first remove the previous pending
     * disconnect, leaving at most one scheduled.
     */
    private final Runnable disconnectRunnable;
    /**
     * Static cache shared by every channel instance in the process, guarded by the synchronized
     * getter.
     */
    private static ApiIInterfaceProxy<IRalraRixServer> ralraRixServer;
    /**
     * Milliseconds, since it is passed straight to Thread.sleep: 200 per bind round on the main
     * thread, 400 elsewhere.
     */
    private static  final long  CONNECT_WAIT_TIME =200;
    /**
     * Shared by both waits: 6 bind rounds of 200 or 400 ms give up to 1.2 or 2.4 seconds, and 6
     * polls of 30 ms give about 180 ms.
     */
    private static final int MAX_RETRY_TIMES = 6;

    /**
     * Holds the caller's callback only weakly, so a listener still registered on the connection
     * does not keep the callback alive; if it has been collected, getCallback returns null and the
     * response is dropped.
     */
    private abstract static class IPCOnConnectChangeListener implements RealRemoteConnection.OnConnectChangeListener {
        private final WeakReference<ApiCallback> refCallback;

        public IPCOnConnectChangeListener(ApiCallback callback) {
            refCallback = new WeakReference<>(callback);
        }

        public ApiCallback getCallback() {
            return refCallback.get();
        }
    }

    public KolunIPCChannel(Context context, String channelName) {
        mContext = context;
        mChannelName = channelName;
        InterceptorManager localInterceptor = InterceptorManager.getInstance();

        realRemoteConnection = new RealRemoteConnection(channelName, localInterceptor);
        realRemoteConnection.listen(this);

        mBusRemoteConnection = new RalraRixRemoteConnection(realRemoteConnection);
        mApiPublisher = new RemoteApiPublisher(mContext, localInterceptor);
        disconnectRunnable = KolunIPCChannel.this::disconnectChannel;
    }

    /**
     * Fetches the server once and wraps it; the lambda given to the proxy resets the static field
     * to null, so a later call fetches a fresh server. Returns null while the service cannot be
     * obtained.
     */
    private static synchronized ApiIInterfaceProxy<IRalraRixServer> getRalraRixServer(Context context) {
        if (ralraRixServer == null) {
            IRalraRixServer iServer = RalraRixService.getRalraRixServer(context);
            if (iServer != null) {
                ralraRixServer = new ApiIInterfaceProxy<>(iServer, () -> ralraRixServer = null);
            }
        }
        return ralraRixServer;
    }

    private static boolean isRealConnected(RealRemoteConnection connection) {
        RealApiInterface apiInterface = connection.getRealApiInterface();
        return apiInterface != null && apiInterface.isBinderAlive();
    }

    /**
     * A negative living time only cancels the pending disconnect, keeping the channel bound;
     * otherwise the disconnect is rescheduled, e.g. livingTime 0 posts it with no delay and a
     * later call pushes it back.
     */
    private void postDisconnectDelay(long livingTime) {
        if (livingTime < 0) {
            RalraRixUtils.removeWorkRunnable(disconnectRunnable);
            return;
        }
        RalraRixUtils.removeWorkRunnable(disconnectRunnable);
        RalraRixUtils.postWorkRunnable(disconnectRunnable, livingTime);
    }

    @Override
    public void connectChannel() {
        ApiInvokeLog.logWarning(TAG, "connectChannel " + mChannelName);
        // On a failed connect request the connection's listeners are told directly, because no
        // connect or disconnect event would otherwise arrive.
        boolean flag = ApiServiceConnect.getInstance().connectRemote(mContext, mBusRemoteConnection);
        if (!flag) {
            realRemoteConnection.onDisconnected(mChannelName);
        }
        ApiInvokeLog.logInfo(TAG, "connectChannel, bindServiceAsync  success " + flag);
    }

    @Override
    public void disconnectChannel() {
        ApiInvokeLog.logInfo(TAG, "disconnectChannel, mChannelName " + mChannelName);
        ApiServiceConnect.getInstance().disConnect(mContext, mChannelName);
    }


    private void requestAsync(ApiInterface apiInterface, ApiRequest request, InvokeChain invokeChain,
                              ApiCallback callback, boolean inMain) {

        // The call path is recorded on the chain before invoking, so the remote side sees which
        // channel, API and method is requested.
        invokeChain.autoRequest(request.getChannelName(), request.getApiName(), request.getApiMethod());
        apiInterface.apiInvokeAsync(request, invokeChain, (ApiResponse response) -> {
            ApiInvokeLog.logInfo(TAG, "ApiCallback ApiAyncRunnable run in main: " + inMain);
            // With inMain set, the response is posted through RalraRixUtils.postRunnable;
            // otherwise the callback runs on whatever thread the remote response arrives on.
            if (inMain) {
                RalraRixUtils.postRunnable(new ApiAyncRunnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.response(response);
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.response(response);
                }
            }
        });
    }

    /**
     * Calls the listener at once when the binder is already alive. Otherwise the listener is
     * registered before connectRemote, so a connect event raised during the connect is not missed.
     * A refused connect request is reported as onDisconnected straight away.
     */
    private void tryAsyncConnectApiInterface(RealRemoteConnection.OnConnectChangeListener listener) {
        ApiInterface apiInterface = getApiInterface();
        if (isConnected(apiInterface)) {
            if (listener != null) {
                listener.onConnected(apiInterface, mChannelName);
            }
        } else {
            this.realRemoteConnection.listen(listener);
            boolean flag = ApiServiceConnect.getInstance().connectRemote(mContext, mBusRemoteConnection);
            if (!flag && listener != null) {
                listener.onDisconnected(mChannelName);
            }

            ApiInvokeLog.logWarning(TAG, "tryAsyncConnectApiInterface, connectRemote success " + flag + " channelName " + mChannelName);
        }
    }

    /**
     * Polls up to retryTimes rounds, sleeping 30 ms and rechecking each round; it recurses rather
     * than loops and returns null after the last round, or the live interface as soon as one
     * appears.
     */
    private ApiInterface waitApiInterfaceConnect(int currentTimes,int retryTimes) {
        if (currentTimes >= retryTimes) {
            ApiInvokeLog.logWarning(TAG, "waitApiInterfaceConnect timeout retryTimes " + retryTimes);
            return null;
        }

        ApiInterface apiInterface = getApiInterface();
        ApiInvokeLog.logWarning(TAG, "waitApiInterfaceConnect currentTimes " + currentTimes);
        if (!isConnected(apiInterface)) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // An interrupt is only printed; the poll continues with the next check.
                e.printStackTrace();
            }
            apiInterface = getApiInterface();
            if (!isConnected(apiInterface)) {
                return waitApiInterfaceConnect(currentTimes + 1,retryTimes);
            } else {
                ApiInvokeLog.logInfo(TAG, "waitApiInterfaceConnect getApiInterface success times=" + currentTimes);
            }
        }
        return apiInterface;
    }

    @Override
    public ApiInterface getApiInterface() {
        if(!isConnected())
            ApiInvokeLog.logWarning(TAG, "getApiInterface isBinderAlive == false");
        return realRemoteConnection.getRealApiInterface();
    }

    @Override
    public ApiPublisher<? extends Serializable> getApiPublisher(Publisher.Host host) {
        // The host is ignored: one publisher serves every host of this channel.
        return mApiPublisher;
    }

    @Override
    public ApiResponse invokeApi(ApiRequest request, InvokeChain invokeChain) {
        ApiInvokeLog.logWarning(TAG, "invokeApi " + request.getRouterUri());
        ApiInterface apiInterface = getApiInterface();
        if (!isConnected(apiInterface)) {
            ApiInvokeLog.logInfo(TAG, "tryConnectApiInterface, try connect once");
            connectChannel();
            apiInterface = waitApiInterfaceConnect(0,MAX_RETRY_TIMES);
        }
        ApiInvokeLog.logInfo(TAG, "tryConnectApiInterface connect success " + (apiInterface != null));

        if (apiInterface == null) {
            return ApiResponse.channelNotConnect(mChannelName);
        }
        invokeChain.autoRequest(request.getChannelName(), request.getApiName(), request.getApiMethod());
        ApiResponse response = apiInterface.apiInvoke(request, invokeChain);
        // The disconnect timer is re-armed only after the response, so the channel stays bound for
        // livingTime past the last completed synchronous call.
        postDisconnectDelay(request.livingTime());
        return response;
    }

    @Override
    public void invokeApiAsync(ApiRequest request, InvokeChain invokeChain, ApiCallback callback) {
        ApiInvokeLog.logWarning(TAG, "invokeApiAsync " + request.getRouterUri() + " livingTime " + request.keepLiving());

        ApiAsyncUtils.submit(new ApiAyncRunnable() {
            @Override
            public void run() {
                super.run();
                tryAsyncConnectApiInterface(new IPCOnConnectChangeListener(callback) {
                    @Override
                    public void onConnected(ApiInterface apiInterface, String channelName) {
                        // Each per-call listener removes itself first, so it stops receiving
                        // events for later connects of the shared connection.
                        realRemoteConnection.unListen(this);
                        ApiCallback callback = getCallback();
                        ApiInvokeLog.logInfo(TAG, "invokeApiAsync, onConnected " + channelName + " has callback " + (callback != null));
                        // isMainThreadCall comes from ApiAyncRunnable and decides whether the
                        // response is posted back via RalraRixUtils.postRunnable or delivered on
                        // the calling thread.
                        requestAsync(apiInterface, request, invokeChain, callback, isMainThreadCall);
                    }

                    @Override
                    public void onDisconnected(String channelName) {
                        realRemoteConnection.unListen(this);
                        ApiCallback callback = getCallback();
                        ApiInvokeLog.logInfo(TAG, "onDisconnected ApiAyncRunnable run in main: " + isMainThreadCall);
                        if (isMainThreadCall) {
                            RalraRixUtils.postRunnable(new ApiAyncRunnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.response(ApiResponse.channelConnectFault(channelName));
                                    }
                                }
                            });
                        }else {
                            if (callback != null) {
                                callback.response(ApiResponse.channelConnectFault(channelName));
                            }
                        }
                        ApiInvokeLog.logInfo(TAG, "invokeApiAsync, onDisconnected " + channelName + " has callback " + (callback != null));
                    }
                });

            }
        });

        // Re-armed on the caller's thread right after submitting, not when the response arrives,
        // so a slow call can outlive its living time.
        postDisconnectDelay(request.livingTime());
    }

    public boolean isConnected() {
        RealApiInterface apiInterface = realRemoteConnection.getRealApiInterface();
        return apiInterface != null && apiInterface.isBinderAlive();
    }

    @Override
    public boolean isInChannel(String channelName) {
        ApiIInterfaceProxy<IRalraRixServer> server = getRalraRixServer(mContext);
        if (server != null && server.isConnected()) {
            try {
                IRalraRixServer iServer = server.getInterface();
                if (iServer != null) {
                    String channel = iServer.findChannel(channelName);
                    if (channel != null) {
                        return !"".equals(channel);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConnected(ApiInterface apiInterface, String channelName) {
        // Events for other channels on the shared connection are ignored.
        if (!TextUtils.equals(mChannelName, channelName)) {
            return;
        }
        ApiInvokeLog.logInfo(TAG, "onConnected " + "channelName=" + channelName);
    }

    @Override
    public void onDisconnected(String channelName) {
        if (!TextUtils.equals(mChannelName, channelName)) {
            return;
        }
        ApiInvokeLog.logInfo(TAG, "onDisconnected " + "channelName=" + channelName);
    }

    /**
     * Only a RealApiInterface can report binder state, so any other ApiInterface implementation,
     * like null, counts as not connected.
     */
    protected static boolean isConnected(ApiInterface apiInterface) {
        if (apiInterface == null) {
            return false;
        }
        if (apiInterface instanceof RealApiInterface) {
            return ((RealApiInterface) apiInterface).isBinderAlive();
        }
        return false;
    }

    /**
     * Binds one channel through the shared RalraRix server and tracks which channel names have a
     * bind in progress.
     */
    private static final class RalraRixRemoteConnection implements IRemoteConnection<String> {

        private final RealRemoteConnection mConnection;
        private String channelName;
        /**
         * Synchronized so concurrent binders see one another: a name stays here while its bind is
         * in flight and is removed once connected or once the retries run out.
         */
        private Set<String> connecting = Collections.synchronizedSet(new HashSet<>());

        public RalraRixRemoteConnection(RealRemoteConnection connection) {
            this.mConnection = connection;
            channelName = mConnection.channelName();
        }

        /**
         * Clears the in-progress mark when the binder is already alive, so isConnecting turns
         * false as soon as the connection is usable.
         */
        private boolean checkConnect(String channelName) {
            if (isConnected()) {
                ApiInvokeLog.logInfo(TAG, "bindServiceAsync already connected " + channelName);
                connecting.remove(channelName);
                return true;
            }
            return false;
        }

        /**
         * Each round returns as soon as ApiServiceConnect reports the channel connected or the
         * round count reaches retryTimes, clearing the connecting mark either way. Otherwise it
         * issues at most one bind per channel through the shared server, then sleeps and checks
         * the binder before starting the next round.
         */
        private boolean bindServiceSync(Context context, String channelName, int currentTimes, int retryTimes) {
            boolean connect = ApiServiceConnect.getInstance().isConnect(channelName);
            if (connect || currentTimes >= retryTimes) {
                connecting.remove(channelName);
                ApiInvokeLog.logWarning(TAG, "bindServiceAsync " + (connect ? "already connected... " : "timeout... "));
                return connect;
            }
            ApiIInterfaceProxy<IRalraRixServer> server = getRalraRixServer(context);
            if (server != null && server.isConnected()) {
                if (checkConnect(channelName)) {
                    ApiInvokeLog.logInfo(TAG, "bindServiceAsync already connected channelName " + channelName);
                    return true;
                }
                // add returns false while another caller's bind for this channel is pending; that
                // caller then only waits and polls instead of sending a second bind.
                if (connecting.add(channelName)) {
                    try {
                        ApiInvokeLog.logInfo(TAG, "bindServiceAsync start channelName = " + channelName);
                        IRalraRixServer ralraRixServer = server.getInterface();
                        if (ralraRixServer != null) {
                            // The remote side is given the RealRemoteConnection itself, so
                            // connection events land on that shared object and reach its
                            // listeners.
                            boolean bindRemoteServer = ralraRixServer.bindRemoteServer(channelName, new Bundle(), mConnection);
                            ApiInvokeLog.logInfo(TAG, "bindServiceAsync end channelName " + channelName + " bindRemoteServer success " + bindRemoteServer);
                            if (bindRemoteServer && checkConnect(channelName)) {
                                // A successful bind whose binder is not yet alive falls through to
                                // the sleep-and-poll rounds; the channel stays in the connecting set
                                // and no further bind is sent for it.
                                return true;
                            }
                        }
                    } catch (RemoteException ex) {
                        // A remote failure is only printed; the round still sleeps and polls, and
                        // the next round may bind again because the connecting mark is left set
                        // only after a successful add.
                        ex.printStackTrace();
                    }
                }
            }
            // wait shorter on the main thread than on worker threads
            Looper currentLooper = Looper.myLooper();
            Looper mainLooper = Looper.getMainLooper();
            final boolean inMain = currentLooper == mainLooper;
            try {
                if (inMain) {
                    Thread.sleep(CONNECT_WAIT_TIME);
                } else {
                    Thread.sleep(CONNECT_WAIT_TIME * 2);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ApiInvokeLog.logWarning(TAG, "bindServiceAsync currentTimes = " + (currentTimes + 1) + " isMainLooper " + inMain);

            if (isConnected()) {
                connecting.remove(channelName);
                ApiInvokeLog.logInfo(TAG, "bindServiceAsync isConnected currentTimes = " + (currentTimes + 1));
                return true;
            }
            //递归
            return bindServiceSync(context, channelName, currentTimes + 1, retryTimes);
        }

        @Override
        public boolean bindRemoteSync(Context context) {
            //循环6次
            return bindServiceSync(context, channelName, 0, MAX_RETRY_TIMES);
        }

        @Override
        public SessionClient getSession() {
            return null;
        }

        @Override
        public boolean isConnected() {
            return isRealConnected(mConnection);
        }

        @Override
        public boolean isConnecting() {
            // Looks only at this connection's own channel name, regardless of other names that may
            // be in the set.
            return connecting.contains(channelName);
        }

        @Override
        public void unbindRemote(Context context) {
            ApiIInterfaceProxy<IRalraRixServer> server = getRalraRixServer(context);
            if (server != null) {
                try {
                    IRalraRixServer ralraRixServer = server.getInterface();
                    if (ralraRixServer != null) {
                        ralraRixServer.disconnectChannel(channelName);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            ApiInvokeLog.logWarning(TAG, "unbindRemote channelName " + channelName + " ralraRix connected: " + (server != null));
        }

        @Override
        public RealApiInterface getServiceInterface() {
            // Hides a stale interface: null is returned unless the binder is alive.
            return isRealConnected(mConnection) ? mConnection.getRealApiInterface() : null;
        }

        @Override
        public String remoteDesc() {
            return channelName;
        }
    }


    /**
     * Sends published data to the subscribe center exposed by the subscribe server, adding a chain
     * and interceptor when the center supports them.
     */
    private static class RemoteApiPublisher implements ApiPublisher {
        private final Context mContext;
        /**
         * Cached after the first non-empty answer; left null while fetching fails, so the next
         * publish asks again.
         */
        private String subscribeCenterVersion;
        private final IRemoteInterceptor mRemoteInterceptor;

        public RemoteApiPublisher(Context context, InvokeInterceptor interceptor) {
            mContext = context;
            // Wraps the local interceptor so it can be passed to the subscribe center along with a
            // published item.
            mRemoteInterceptor = new LocalRemoteInterceptor(interceptor);
        }

        /**
         * Adds a publish path for the publisher's channel, API name and matcher, so the receiver
         * can see where the data came from.
         */
        private void appendChain(InvokeChain chain, Publisher publisher) {
            InvokePath invokePath = InvokePath.createPublish(publisher.getChannel(), publisher.host.apiName
                    , publisher.matcher);
            chain.put(invokePath);
        }

        /**
         * Synchronized so concurrent publishers share one version lookup. Any throwable from
         * getServiceVersion is logged and treated as no support. The chain path is used only when
         * compareVersion ranks the cached version above 1.5.00.
         */
        private synchronized boolean subscribeCenterSupportChain(APISubscribeCenter subscribeCenter) {
            if (subscribeCenter == null) {
                return false;
            }
            if (subscribeCenterVersion == null || "".equals(subscribeCenterVersion)) {
                try {
                    subscribeCenterVersion = subscribeCenter.getServiceVersion();
                } catch (Throwable e) {
                    ApiInvokeLog.logInfo(TAG, "subscribeCenterSupportChain getServiceVersion error ");
                }
            }
            if (this.subscribeCenterVersion == null || "".equals(subscribeCenterVersion)) {
                return false;
            }

            return ApiInvokeUtils.compareVersion(subscribeCenterVersion, "1.5.00") > 0;
        }

        @Override
        public void publishData(Publisher publisher, InvokeChain invokeChain, Serializable data) {

            ISubscribeBusServer server = RalraRixService.getSubscribeServer(mContext);
            if (server == null) {
                return;
            }
            try {
                APISubscribeCenter subscribeCenter = server.getSubscribeCenter();
                if (subscribeCenter == null) {
                    ApiInvokeLog.logWarning(TAG, "subscribeCenter == NULL");
                    return;
                }
                PublishData publishData = PublishData.create(publisher,data);
                // The chain is extended only on the chain-aware path; older centers get just the
                // parcelled data, with no chain or interceptor.
                if (subscribeCenterSupportChain(subscribeCenter)) {
                    appendChain(invokeChain,publisher);
                    subscribeCenter.onSafePublishData(new ParcelPublishData(publishData), new ParcelInvokeChain(invokeChain), mRemoteInterceptor);
                }else {
                    subscribeCenter.onPublishData(new ParcelPublishData(publishData));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
