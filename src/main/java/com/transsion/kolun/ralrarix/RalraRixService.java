/*
 * Connects the current process to two remote binder services and keeps them reachable. Each binder
 * is fetched by name through a content-provider query, and callers get the interfaces from
 * getRalraRixServer and getSubscribeServer. Those methods reuse a live ApiIInterfaceProxy or run
 * the query on a thread pool with timeouts, and they wrap the first good binder in a proxy whose
 * death callback is this singleton. On death both proxies are dropped, a monitor starts caching
 * retryable invocations, and BusServiceLifecycle starts WaitingConnectRunnable to poll until both
 * binders return. A successful lookup replays the cache and sends state 2 to listeners; 1 marks a
 * lookup start and -1 a failure or death.
 */
package com.transsion.kolun.ralrarix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.api.ApiCallback;
import com.transsion.apiinvoke.ipc.connect.ApiIInterfaceProxy;
import com.transsion.apiinvoke.monitor.ApiInvokeMonitor;
import com.transsion.apiinvoke.monitor.InvokeMonitor;
import com.transsion.apiinvoke.monitor.RecordItem;
import com.transsion.apiinvoke.subscribe.SubscribeManager;
import com.transsion.kolun.ralrarix.common.BReceiverHandler;
import com.transsion.kolun.ralrarix.common.BinderCursor;
import com.transsion.kolun.ralrarix.common.RalraRixUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class RalraRixService implements ApiIInterfaceProxy.Callback {
    private static final String TAG = "RalraRixService";

    /**
     * Queried with the service name as the only selection argument; the binder comes back inside
     * the returned cursor's extras, not in its rows.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.transsion.kolun.ralrarix2.serviceBinder/binder");
    /**
     * Selection argument for the main server binder; each of the two names gets its own
     * RalraRixCallable and error timestamp.
     */
    public static final String SERVICE_OXYGEN_BUS = "ralraRixService";
    public static final String SERVICE_SUBSCRIBE = "subscribeService";
    /**
     * Lazily created singleton; volatile so the double-checked locking in initInstance publishes a
     * fully built object to other threads.
     */
    private static volatile RalraRixService INSTANCE;
    private static final byte[] LOCK = new byte[0];
    /**
     * Set true whenever a getter hands out the main interface and cleared in binderDied.
     */
    private static AtomicBoolean sIsBusConnected = new AtomicBoolean(false);
    private static AtomicBoolean sIsSubscribeConnected = new AtomicBoolean(false);
    /**
     * Shared cache of invocations made while disconnected; it is registered as an invoke monitor
     * only between binderDied and the next setReConnectSuccess.
     */
    private static final DeathRetryQueue sDeathRetryQueue = new DeathRetryQueue();

    /**
     * Built once from the first live binder and reused until binderDied nulls it, after which the
     * next lookup builds a fresh proxy.
     */
    private ApiIInterfaceProxy<IRalraRixServer> ralraRixServerProxy;
    private ApiIInterfaceProxy<ISubscribeBusServer> subscribeBusServerProxy;

    private final BusServiceLifecycle lifecycle;

    private final RalraRixCallable ralraRixCall;
    private final RalraRixCallable subscribeBusCall;


    @Deprecated
    public static synchronized boolean isRalraRixConnected() {
        // Reads INSTANCE without creating it, so this returns false before any Context-taking
        // method has run.
        return INSTANCE != null && INSTANCE.ralraRixServerProxy != null && INSTANCE.ralraRixServerProxy.isConnected();
    }

    public static BusServiceLifecycle getLifeCycle(Context context) {
        return getInstance(context).lifecycle;
    }

    /**
     * Creates the singleton on first use and reports only whether the main proxy exists and is
     * connected.
     */
    public static boolean isRalraRixConnected(Context context) {
        RalraRixService service = getInstance(context);
        return service.isRalraRixConnectedInner();
    }

    public static boolean isRalrarixRegister(Context context) {
        String name = RalraRixUtils.getCurProcessName(context);
        return isRalrarixRegister(context, name);

    }

    /**
     * Gives false without a remote call when the main server is not connected, no interface is
     * available or the name is empty; a RemoteException from the remote check also yields false.
     */
    public static boolean isRalrarixRegister(Context context, String processName) {
        RalraRixService service = getInstance(context);
        if (!service.isRalraRixConnectedInner()) {
            return false;
        }
        IRalraRixServer serverTmp = RalraRixService.getRalraRixServer(context);
        if (null == serverTmp) {
            return false;
        }
        if (TextUtils.isEmpty(processName)) {
            return false;
        }
        try {
            return serverTmp.isChannelRegistered(processName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Deprecated
    public static void initInstance(Context context) {
        // Stores the application context so the singleton never holds a shorter-lived context such
        // as an activity.
        if (INSTANCE == null) {
            synchronized (RalraRixService.class) {
                if (INSTANCE == null) {
                    INSTANCE = new RalraRixService(context.getApplicationContext());
                }
            }
        }
    }

    private RalraRixService(Context context) {
        // The lifecycle and both callables share the application context and the pool from
        // RalraRixUtils that runs lookups, waits and listener dispatch.
        lifecycle = new BusServiceLifecycle(context, RalraRixUtils.threadPool());
        ralraRixCall = new RalraRixCallable(context, SERVICE_OXYGEN_BUS);
        subscribeBusCall = new RalraRixCallable(context, SERVICE_SUBSCRIBE);
        ApiInvokeLog.logInfo(TAG, "RalraRixService created success ");
    }

    /**
     * Lookups started on the main thread wait 150 ms and all others 1500 ms, which keeps UI-thread
     * blocking short at the cost of more failures there.
     */
    private int calcTimeOutDuring() {
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
        int timeOut = isMainThread ? 150 : 1500;
        ApiInvokeLog.logInfo(TAG, "tryGetProvider isMainThread:" + isMainThread + ",timeOut:" + timeOut);
        return timeOut;
    }

    private synchronized boolean isRalraRixConnectedInner() {
        return ralraRixServerProxy != null && ralraRixServerProxy.isConnected();
    }

    private static RalraRixService getInstance(Context context) {
        RalraRixService.initInstance(context);
        return INSTANCE;
    }

    /**
     * Used by the waiting loop; both queries run synchronously on the calling thread and both
     * binders must be non-null. It builds no proxies, so isRalraRixConnected stays false until a
     * getter runs.
     */
    private boolean tryRalraRixConnect() {
        IBinder binder = ralraRixCall.call();
        IBinder binderSub = subscribeBusCall.call();
        return null != binder && null != binderSub;
    }

    /***
     * 尝试获取 aiservice server
     */

    public static IRalraRixServer getRalraRixServer(Context context) {
        // Fast path: a connected proxy is returned at once with no state change or provider query.
        RalraRixService busService = getInstance(context);
        if (isRalraRixConnected()) {
            sIsBusConnected.set(true);
            return busService.ralraRixServerProxy.getInterface(); // 原本的引用仍然存在
        }
        // Listeners are told a lookup is starting before the call that may block for the timeouts
        // below.
        busService.lifecycle.updateState(1);
        IBinder binder = busService.tryGetProvider(busService.ralraRixCall, 0);
        IRalraRixServer serverInterface = null;
        if (null != binder && binder.isBinderAlive()) {
            serverInterface = IRalraRixServer.Stub.asInterface(binder);
            // A proxy is only created when none exists; if one is already present its interface is
            // returned and the freshly fetched binder is only used as a liveness check.
            if (null == busService.ralraRixServerProxy && null != serverInterface) { // 新的引用
                busService.ralraRixServerProxy = new ApiIInterfaceProxy<>(serverInterface, busService);
            }
            serverInterface = null != busService.ralraRixServerProxy
                    ? busService.ralraRixServerProxy.getInterface() : null;
            if (null != serverInterface) {
                if (!busService.lifecycle.isConnected()) {
                    ApiInvokeLog.logInfo(TAG, "currentRalraRixServer, re connected ");

                }
                // Runs on every successful slow-path lookup, not only after a death: it removes
                // the retry monitor, replays cached calls and moves the lifecycle to state 2.
                busService.setReConnectSuccess();
                sIsBusConnected.set(true);
            }
            return serverInterface;
        }
        // State -1 starts the background waiting loop unless it is already running.
        busService.lifecycle.updateState(-1);
        ApiInvokeLog.logWarning(TAG, "=============>>>> currentRalraRixServer IBinder = null or not alive");
        return serverInterface;
    }

    /**
     * Same lookup as getRalraRixServer, but it never reports state 1 or -1, so a failed subscribe
     * lookup does not start the waiting loop.
     */
    public static ISubscribeBusServer getSubscribeServer(Context context) {
        RalraRixService busService = getInstance(context);
        if (busService.subscribeBusServerProxy != null && busService.subscribeBusServerProxy.isConnected()) {
            sIsSubscribeConnected.set(true);
            return busService.subscribeBusServerProxy.getInterface();
        }


        IBinder binder = busService.tryGetProvider(busService.subscribeBusCall, 0);
        ISubscribeBusServer serverInterface = null;
        if (null != binder && binder.isBinderAlive()) {
            serverInterface = ISubscribeBusServer.Stub.asInterface(binder);
            if (null == busService.subscribeBusServerProxy && null != serverInterface) { // 新的引用
                busService.subscribeBusServerProxy = new ApiIInterfaceProxy<>(serverInterface, busService);
            }
            serverInterface = null != busService.subscribeBusServerProxy
                    ? busService.subscribeBusServerProxy.getInterface() : null; // 原本的引用仍然存在
            if (null != serverInterface) {
                if (!busService.lifecycle.isConnected()) {
                    ApiInvokeLog.logInfo(TAG, "currentSubscribeServer, re connected");

                }
                busService.setReConnectSuccess();
                sIsSubscribeConnected.set(true);
            }
            return serverInterface;
        }
        ApiInvokeLog.logWarning(TAG, "=============>>>> currentSubscribeServer IBinder = null or not alive");
        return serverInterface;

    }

    /**
     * Returns null at once when this callable recorded an exception less than 2000 ms ago, e.g. an
     * error at t, a call at t+1500 skipped and one at t+2500 queried. Otherwise a null from the
     * first timed submit leads to one more with 300 ms, so a main-thread call passes 150 then 300.
     */
    private IBinder tryGetProvider(RalraRixCallable callable, int retryTimes) {
        ApiInvokeLog.logInfo(TAG, "tryGetProvider start " + callable.serviceName());
        if (System.currentTimeMillis() - callable.leastRequestErrorTime < 2000) {
            ApiInvokeLog.logError(TAG, "tryGetProvider end " + callable.serviceName()
                    + " error, leastRequestErrorTime " + callable.leastRequestErrorTime);
            return null;
        }
        IBinder binder = RalraRixUtils.submit(callable, calcTimeOutDuring());
        // try again
        if (binder == null) {
            binder = RalraRixUtils.submit(callable, 300);
        }

        if (binder == null) {
            ApiInvokeLog.logError(TAG, "tryGetProvider fault for "
                    + callable.serviceName() + " fault, check if aiService started ");
        } else {
            ApiInvokeLog.logInfo(TAG, "tryGetProvider end " + callable.serviceName()
                    + " success ");
        }
        return binder;
    }


    /**
     * 通过 ContentProvider 查询获取远程 binder
     */
    private static IBinder getKolunServiceBinder(Context context, String serviceName) {
        boolean changePriority = false;
        Cursor cursor = null;
        try {
            int currentPriority = Process.getThreadPriority(Process.myPid());
            if (currentPriority < Process.THREAD_PRIORITY_BACKGROUND) {
                ApiInvokeLog.logInfo(TAG, "getKolunServiceBinder, modify priority current is" + currentPriority);
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); //调整线程优先级
                changePriority = true;
            }
            cursor = context.getContentResolver().query(CONTENT_URI, null, null, new String[]{serviceName}, null);
            if (cursor != null) {
                return getServiceBinder(cursor);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (changePriority) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT); //恢复默认优先级
                ApiInvokeLog.logInfo(TAG, "getKolunServiceBinder, reset priority ");
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The binder arrives as a BinderCursor.BinderParcelable under the "binder" key of the cursor
     * extras; the class loader must be set before getParcelable so the Bundle can rebuild that
     * class.
     */
    private static IBinder getServiceBinder(Cursor cursor) {
        BinderCursor.BinderParcelable bb;
        Bundle b = cursor.getExtras();
        b.setClassLoader(BinderCursor.BinderParcelable.class.getClassLoader());
        bb = b.getParcelable("binder");
        return bb.mBinder;
    }

    /**
     * The monitor is removed before the replay, so replayed invocations are not cached again by
     * the queue they come from.
     */
    private void setReConnectSuccess() {
        ApiInvokeMonitor.getInstance().removeMonitor(sDeathRetryQueue);
        // 重连成功 ，需要处理失败的请求
        sDeathRetryQueue.checkRetryList();
        lifecycle.updateState(2);
        ApiInvokeLog.logWarning(TAG, "DeathRecipient setReConnectSuccess");
    }

    @Override
    public void binderDied() {
        ApiInvokeLog.logWarning(TAG, "binderDied ralraRix service died ");
        sIsBusConnected.set(false);
        sIsSubscribeConnected.set(false);
        if (!sIsBusConnected.get()) {
            ralraRixServerProxy = null;
        }
        if (!sIsSubscribeConnected.get()) {
            subscribeBusServerProxy = null;
        }
        SubscribeManager.setGlobalSubscribeNotify(null);
        ApiInvokeMonitor.getInstance().addMonitor(sDeathRetryQueue);
        lifecycle.updateState(-1);
    }

    // 队列缓存
    private static class DeathRetryQueue implements InvokeMonitor {
        private static final int MAX_RETRY_SIZE = 20;
        private List<RetryCacheBean> retryRecordList = new CopyOnWriteArrayList<RetryCacheBean>();

        @Override
        public void onInvokeStart(RecordItem requestItem) {

        }

        @Override
        public void onInvokeEnd(RecordItem requestItem, ApiCallback callback) {
            //重连成功，可以重新请求的才添加到失败队列
            if (null != requestItem && requestItem.shouldRetryOnReConnect()) {
                retryRecordList.add(new RetryCacheBean(requestItem, callback));
            }
            if (retryRecordList.size() > MAX_RETRY_SIZE) {
                retryRecordList.remove(0);
            }
        }

        /**
         * Skips null, already successful, non-retryable and channel-less items. A request clears
         * its retry flag before being resent so it is not cached again, and its async response
         * goes to the original callback if that is still reachable. A publish is resent with its
         * stored matcher and data and has no callback.
         */
        private synchronized void requestAgain(final RecordItem requestItem, final ApiCallback callback) throws Exception {
            if (null == requestItem) {
                return;
            }
            if (requestItem.success) {
                return;
            }
            if (!requestItem.supportRetry() || TextUtils.isEmpty(requestItem.getChannelName())) {
                return;
            }
            if (requestItem.recordType == RecordItem.RECORD_TYPE_REQUEST) {
                // 缓存了就可以重新请求
                requestItem.clearRetryOnReConnect();
                ApiInvokeLog.logWarning(TAG, "requestAgain start request url " + requestItem.getRouterUri());
                requestItem.createRequest().invokeAsync(new ApiCallback() {
                    @Override
                    public void response(ApiResponse response) {
                        ApiInvokeLog.logInfo(TAG,"requestAgain response url " + requestItem.getRouterUri()
                                + " result " + (response != null && response.isSuccess()));
                        if (callback != null) {
                            callback.response(response);
                        }
                    }

                });
            } else if (requestItem.recordType == RecordItem.RECORD_TYPE_PUBLISH) {
                if (null == requestItem.publishItem) {
                    return;
                }
                ApiRequest request = requestItem.createRequest();
                request.publishData(requestItem.publishItem.matcher, requestItem.publishItem.publishData);
                ApiInvokeLog.logInfo(TAG,"requestAgain publishData matcher " + requestItem.publishItem.matcher);
            }

        }

        /**
         * Walks a snapshot of the size, and the index check stops early if the list shrank
         * meanwhile. A failing item is logged and the loop goes on, e.g. with three items where
         * the second throws, the first and third are still replayed. The final clear also drops
         * anything added during the walk.
         */
        public void checkRetryList() {
            // 检查failedList是否有请求正在等待
            if (retryRecordList.isEmpty()) {
                return;
            }
            final int size = retryRecordList.size();
            for (int index = 0; index < size; index++) {
                try {
                    if (index >= retryRecordList.size()) {
                        return;
                    }
                    RetryCacheBean bean = retryRecordList.get(index);
                    if (null != bean){
                        requestAgain(bean.request,bean.callback());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            retryRecordList.clear(); // 移除所有
        }
    }

    /**
     * Pairs a cached RecordItem with its callback; the weak reference keeps the cache from holding
     * callbacks alive, and callback() gives null when none was given or it was collected.
     */
    private static class RetryCacheBean {
        RecordItem request;
        WeakReference<ApiCallback> callback;

        private RetryCacheBean(RecordItem requestItem, ApiCallback callback) {
            this.request = requestItem;
            if (null != callback) {
                this.callback = new WeakReference<>(callback);
            }
        }

        private ApiCallback callback() {
            return null != callback ? callback.get() : null;
        }


    }


    /**
     * Fetches one named binder. It runs on the pool through RalraRixUtils.submit or directly from
     * tryRalraRixConnect and returns null when RalraRixUtils reports the service process is not
     * started.
     */
    private static class RalraRixCallable implements Callable<IBinder> {
        private Context mContext;
        private long leastRequestErrorTime;
        private String mServiceName;

        public RalraRixCallable(Context context, String serviceName) {
            mContext = context;
            mServiceName = serviceName;
        }

        private String serviceName() {
            return mServiceName;
        }

        @Override
        public IBinder call() {
            ApiInvokeLog.logWarning(TAG, "RalraRixCallable call start " + mServiceName);
            IBinder binder = null;
            try {
                boolean isAppServiceStarted = RalraRixUtils.isAppServiceProcessStarted(mContext);
                if (isAppServiceStarted) {
                    binder = getKolunServiceBinder(mContext, mServiceName);
                } else {
                    ApiInvokeLog.logError(TAG, "AIService not started please check AIService process ..." + mServiceName);
                }
            } catch (Exception e) {
                // Only an exception reaching this catch sets the timestamp that tryGetProvider
                // uses for its 2000 ms back-off.
                leastRequestErrorTime = System.currentTimeMillis();
                e.printStackTrace();
            }
            ApiInvokeLog.logWarning(TAG, "RalraRixCallable call end " + mServiceName + " success " + (binder != null));
            return binder;
        }
    }


    /**
     * Watches package added and changed broadcasts, and calls startListen on the lifecycle when
     * the intent's data string equals the package name in the check.
     */
    private static class RalrarixBroadcastReceiver extends BroadcastReceiver {
        private BusServiceLifecycle mLifecycle;
        private Context mContext;
        private IntentFilter mFilter;

        private RalrarixBroadcastReceiver(Context context, BusServiceLifecycle lifecycle) {
            mContext = context;
            mLifecycle = lifecycle;

        }

        /**
         * mFilter doubles as the registered marker, so repeated listen calls register only once;
         * broadcasts are delivered on the BReceiverHandler work handler.
         */
        public void listen() {
            if (mFilter == null) {
                mFilter = new IntentFilter();
                mFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                mFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
                mContext.registerReceiver(this, mFilter, null, BReceiverHandler.getWorkHandler());
            }
        }

        public void unListen() {
            if (mFilter != null) {
                mContext.unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String data = intent.getDataString();
            if (null != action && TextUtils.equals("com.transsion.kolun.aiservice", data)
                    && (TextUtils.equals(action, Intent.ACTION_PACKAGE_ADDED)
                    || TextUtils.equals(action, Intent.ACTION_PACKAGE_CHANGED))) {
                ApiInvokeLog.logWarning(TAG, "RalrarixBroadcastReceiver receive action "
                        + action);
                mLifecycle.startListen();
            }
        }
    }

    /**
     * Keeps the connected flag and last state, runs the reconnect loop and relays state changes to
     * listeners on the pool; it is also the callback WaitingConnectRunnable reports to.
     */
    public static class BusServiceLifecycle implements Runnable, RalraRixStateChangeListener {
        private int currentState;
        private final AtomicBoolean isRalraRixConnected = new AtomicBoolean(false);
        private final ExecutorService mThreadPool;
        private final List<RalraRixStateChangeListener> mListeners = new CopyOnWriteArrayList<RalraRixStateChangeListener>();
        private WaitingConnectRunnable mWaitingConnect;

        private BusServiceLifecycle(Context context, ExecutorService pool) {
            mThreadPool = pool;
            mWaitingConnect = new WaitingConnectRunnable(context, this);
        }

        /**
         * State 2 marks connected and cancels the waiting loop, and -1 clears the flag and
         * schedules a reset loop unless one is running. Every state, including 1, is stored and
         * dispatched.
         */
        private void updateState(int state) {
            if (state == 2) {
                isRalraRixConnected.set(true);
                mWaitingConnect.cancel();
            } else if (state == -1) {
                if (isRalraRixConnected.get()) {
                    isRalraRixConnected.set(false);
                }

                if (!mWaitingConnect.isRunning()) {
                    mWaitingConnect.recycle(); // ready to run
                    mThreadPool.execute(mWaitingConnect);
                }
            }
            ApiInvokeLog.logWarning(TAG, "dispatchStateChange oldState " + currentState +
                    " newState " + state);
            currentState = state;
            dispatchStateChange(state);
        }

        /**
         * Dispatch runs this object on the pool, and run() reads currentState when it executes, so
         * listeners get the latest state rather than the value passed here.
         */
        private void dispatchStateChange(int newState) {
            mThreadPool.execute(this);
        }


        /**
         * Duplicates are ignored, and locking on the list keeps adds and removes from interleaving
         * with a dispatch loop.
         */
        public void addRalraRixStateChangeListener(RalraRixStateChangeListener listener) {
            synchronized (mListeners) {
                if (!mListeners.contains(listener)) {
                    mListeners.add(listener);
                }
            }
        }

        public void removeRalraRixStateChangeListener(RalraRixStateChangeListener listener) {
            synchronized (mListeners) {
                mListeners.remove(listener);
            }
        }

        /**
         * Reports from the waiting loop: 2 is recorded and dispatched, -1 only clears the flag
         * with no dispatch, and 1 is ignored.
         */
        @Override
        public void onRalraRixServerStateChange(int state) {
            if (state == 2) {
                isRalraRixConnected.set(true);
                currentState = 2;
                ApiInvokeLog.logWarning(TAG, "onRalraRixServerStateChange connected " + " state " + currentState);
                dispatchStateChange(state);
            } else if (state == -1) {
                isRalraRixConnected.set(false);
            }
        }

        /**
         * dispatch state change
         */
        @Override
        public void run() {
            ApiInvokeLog.logWarning(TAG, "dispatchStateChange run"
                    + " size " + mListeners.size() + " state " + currentState);
            synchronized (mListeners) {
                for (RalraRixStateChangeListener l : mListeners) {
                    l.onRalraRixServerStateChange(currentState);
                }
            }

        }

        public boolean isConnected() {
            return isRalraRixConnected.get();
        }

        /**
         * Clears the connected flag and always submits the waiting loop; it is reset only when not
         * already running, so a running loop can get a second run queued.
         */
        public void startListen() {
            isRalraRixConnected.set(false);
            if (!mWaitingConnect.isRunning()) {
                mWaitingConnect.recycle();
            }
            mThreadPool.execute(mWaitingConnect);
        }
    }

    /**
     * Polls for the remote service until both binders can be fetched, waiting longer between later
     * tries, for at most 100 tries.
     */
    private static class WaitingConnectRunnable implements Runnable {
        private static final int MAX_WAITING_TIMES = 100;

        private Context context;
        private int currentTimes;
        private RalraRixStateChangeListener mCallback;
        private boolean cancel;
        private boolean isRunning;

        private WaitingConnectRunnable(Context context, RalraRixStateChangeListener lifecycle) {
            this.context = context;
            mCallback = lifecycle;
        }


        /**
         * currentTimes has already been raised when this is read, so tries 1 to 10 wait 1000 ms,
         * 11 to 30 wait 2000 ms and 31 to 100 wait 5000 ms: 10 s + 40 s + 350 s, about 400 s of
         * sleeping.
         */
        private int calcWaitingDuring() {
            return currentTimes <= 10 ? 1000 :
                    currentTimes <= 30 ? 2000 : 5000;
        }

        /**
         * Resets the try counter and the cancel and running flags so the same object can be run
         * again.
         */
        private void recycle() {
            currentTimes = 0;
            cancel = false;
            isRunning = false;
        }

        public void cancel() {
            cancel = true;
        }

        public boolean isRunning() {
            return isRunning;
        }

        /***
         *   1. check if aiService is exist  if not waiting
         *   2. try connect  aiService ,if not connected waiting
         *   3. max wait times, if not start waiting , break
         */
        @Override
        public void run() {
            // Reports state 1, then on each pass checks that the service process is up and that
            // both binders can be fetched; on success it resets and reports 2.
            isRunning = true;
            mCallback.onRalraRixServerStateChange(1);
            while (currentTimes < MAX_WAITING_TIMES && !cancel) {
                boolean isExist = RalraRixUtils.isAppServiceProcessStarted(context);
                String msg = "WaitingConnectRunnable try connect isAppService Started " + isExist + " currentTimes " + currentTimes;
                // From the fifth try on, every fifth try (5, 10, 15 and so on) logs at warning
                // level and the rest at info.
                if (currentTimes >= 5 && currentTimes % 5 == 0) { // every 5 times print warning log
                    ApiInvokeLog.logWarning(TAG, msg);
                } else {
                    ApiInvokeLog.logInfo(TAG, msg);
                }

                // These queries run straight on this pool thread, without the timed submit or the
                // 2000 ms back-off that tryGetProvider uses.
                if (isExist && RalraRixService.getInstance(context).tryRalraRixConnect()) {
                    recycle(); // reset
                    if (mCallback != null) {
                        mCallback.onRalraRixServerStateChange(2);
                    }
                    ApiInvokeLog.logWarning(TAG, "WaitingConnectRunnable connected currentTimes " + currentTimes);
                    return;
                }
                currentTimes++;
                try {
                    Thread.sleep(calcWaitingDuring());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // run here means waiting reached max times or was cancelled
            if (mCallback != null) {
                // Reached after 100 tries or a cancel; one last attempt decides whether 2 or -1 is
                // reported before the reset.
                boolean connected = RalraRixService.getInstance(context).tryRalraRixConnect();
                mCallback.onRalraRixServerStateChange(connected ? 2 : -1);
            }
            recycle(); // reset
        }

    }
}
