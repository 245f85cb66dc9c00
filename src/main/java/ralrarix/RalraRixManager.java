/*
 * Hands out remote server interfaces for two named services, fetching each binder through a
 * content-provider query run on a three-thread pool with a per-attempt timeout and up to four
 * attempts. A successful fetch replays any collected retryable invocation records and dispatches
 * state 2 to registered listeners. A binder death clears both holders, starts collecting retryable
 * records from the invoke monitor and dispatches -1. State -1 starts a polling loop that keeps
 * querying both services until both return binders, it is stopped, or 100 polls pass. State 1 is
 * dispatched before a ralraRix fetch is attempted.
 */
package ralrarix;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.transsion.apiinvoke.monitor.InvokeMonitor;
import com.transsion.apiinvoke.monitor.InvokeRecord;
import com.transsion.apiinvoke.monitor.MonitorListener;
import com.transsion.kolun.ralrarix.RalraRixProvider;
import com.transsion.kolun.ralrarix.common.BinderCursor;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import app.channel2.ApiRequest;
import app.channel2.ApiResult;
import app.remote.ServiceHolder;
import logging2.ApiLogger;
import register.ProcessUtils;
import subscribe.SubscribeManager;

/**
 * Process-wide singleton that obtains the ralraRix and subscribe binders through a content
 * provider query and reports link state to listeners. It registers itself as the death listener of
 * both service holders, so the loss of either one drops both.
 */
public class RalraRixManager implements ServiceHolder.DeathListener {
    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully built object.
     */
    private static volatile RalraRixManager instance;
    /**
     * Null until the first successful fetch, and set back to null by binderDied.
     */
    private ServiceHolder<RalraRixServer> ralraRixHolder;
    private final ProviderCallable ralraRixProvider;
    /**
     * Owns the listener list and the waiting loop, and runs both on the shared executor.
     */
    private final StateDispatcher stateDispatcher;
    private ServiceHolder<SubscribeServer> subscribeHolder;
    private final ProviderCallable subscribeProvider;
    /**
     * Shared by provider queries, listener delivery and the waiting loop; a running loop occupies
     * one thread until it ends, leaving two for the rest.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Static and shared by all users; binderDied registers it with the invoke monitor and
     * setReConnectSuccess removes it, so records are collected only while a link is down.
     */
    private static final RequestRetrier retrier = new RequestRetrier();

    /**
     * Collects retryable records that finish while registered with the monitor, then replays them
     * once a link comes back.
     */
    private static class RequestRetrier implements MonitorListener {
        List<InvokeRecord> pendingRecords;

        private RequestRetrier() {
            // A copy-on-write list lets monitor callbacks add records from other threads while
            // retryPending iterates over a snapshot.
            this.pendingRecords = new CopyOnWriteArrayList();
        }

        @Override // com.transsion.apiinvoke.monitor.MonitorListener
        public void onRecordStarted(InvokeRecord invokeRecord) {
        }

        /**
         * Each record is retried on its own, so an exception from one does not stop the rest; the
         * list is then cleared, so a record is replayed at most once even if the replay fails.
         */
        public synchronized void retryPending() {
            List<InvokeRecord> list = this.pendingRecords;
            if (list != null && !list.isEmpty()) {
                for (InvokeRecord invokeRecord : this.pendingRecords) {
                    try {
                        retryRecord(invokeRecord);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.pendingRecords.clear();
            }
        }

        private static void onRequestAgain(ApiRequest apiRequest, ApiResult apiResult) {
            ApiLogger.logInfo("RalraRixService", "requestAgain request url " + apiRequest.getUri());
        }

        @Override // com.transsion.apiinvoke.monitor.MonitorListener
        public void onRecordFinished(InvokeRecord invokeRecord) {
            // Only non-null retryable records are kept; records that succeeded are filtered out
            // later by retryRecord.
            if (invokeRecord == null || !invokeRecord.isRetryable()) {
                return;
            }
            this.pendingRecords.add(invokeRecord);
        }

        /**
         * Skips records that succeeded or whose original request has no channel. Sync records are
         * executed again and async records republish their stored data with its matcher; records
         * of any other type are ignored.
         */
        private synchronized void retryRecord(InvokeRecord invokeRecord) throws Exception {
            if (invokeRecord != null && !invokeRecord.success) {
                ApiRequest originRequest = invokeRecord.mOriginData;
                if (originRequest != null && !TextUtils.isEmpty(originRequest.getChannel())) {
                    int i = invokeRecord.recordType;
                    if (i == InvokeRecord.TYPE_SYNC) {
                        // Retry is disabled on the request before it runs again, and the replay
                        // result is only logged.
                        originRequest.disableRetry();
                        originRequest.execute(apiResult -> onRequestAgain(originRequest, apiResult));
                    } else if (i == InvokeRecord.TYPE_ASYNC) {
                        InvokeRecord.PublishItem publishItem = invokeRecord.publishItem;
                        if (publishItem == null) {
                            return;
                        }
                        originRequest.publishData(publishItem.matcher, invokeRecord.publishItem.publishData);
                        ApiLogger.logInfo("RalraRixService", "requestAgain publishData matcher " + invokeRecord.publishItem.matcher);
                    }
                }
            }
        }
    }

    /**
     * Tracks the connected flag and the last state, delivers the state to listeners on the
     * executor, and drives the waiting loop, which reports back to it through onStateChanged.
     */
    public static class StateDispatcher implements Runnable, StateListener {
        private final ExecutorService executor;
        private final AtomicBoolean connected = new AtomicBoolean(false);
        private final List<StateListener> listeners = new CopyOnWriteArrayList();
        private int state;

        @Override // ralrarix.StateListener
        public void onStateChanged(int i) {
            // Callbacks from the waiting loop: 2 marks connected and delivers it, -1 only clears
            // the flag, and 1 is ignored, so listeners never hear 1 or -1 from the loop.
            if (i == 2) {
                this.connected.set(true);
                this.state = 2;
                ApiLogger.logWarning("RalraRixService", "onRalraRixServerStateChange connected  state " + this.state);
                scheduleDispatch(i);
            } else if (i == -1) {
                this.connected.set(false);
            }
        }

        /**
         * The argument is unused; run reads the state field when it executes, so if 1 and then -1
         * are dispatched before the first run starts, both runs deliver -1.
         */
        private void scheduleDispatch(int i) {
            this.executor.execute(this);
        }

        public boolean isConnected() {
            return this.connected.get();
        }

        public void addListener(StateListener stateListener) {
            // Locking around contains and add keeps a listener from being registered twice by
            // concurrent callers.
            synchronized (this.listeners) {
                if (!this.listeners.contains(stateListener)) {
                    this.listeners.add(stateListener);
                }
            }
        }

        /**
         * Resets an idle wait loop and starts it; calling this while a loop is active still runs a
         * second loop on the same runnable.
         */
        public void reconnect() {
            // Clearing the flag first makes isConnected on the dispatcher report false until the
            // loop or a fetch reports state 2.
            this.connected.set(false);
            if (!this.waitingRunnable.isRunning()) {
                this.waitingRunnable.reset();
            }
            this.executor.execute(this.waitingRunnable);
        }

        private StateDispatcher(Context context, ExecutorService executorService) {
            this.executor = executorService;
            this.waitingRunnable = new WaitingConnectRunnable(context, this);
        }

        @Override // java.lang.Runnable
        public void run() {
            ApiLogger.logWarning("RalraRixService", "dispatchStateChange run size " + this.listeners.size() + " state " + this.state);
            // Delivery holds the list lock, so addListener blocks while callbacks run; listeners
            // are called in the order they were added.
            synchronized (this.listeners) {
                for (StateListener stateListener : this.listeners) {
                    stateListener.onStateChanged(this.state);
                }
            }
        }

        private WaitingConnectRunnable waitingRunnable;

        /**
         * State 2 stops the waiting loop, -1 starts one only if none is running, and every state
         * including 1 is recorded and then scheduled for delivery.
         */
        private void dispatchStateChange(int i) {
            if (i == 2) {
                this.connected.set(true);
                this.waitingRunnable.stop();
            } else if (i == -1) {
                if (this.connected.get()) {
                    this.connected.set(false);
                }
                if (!this.waitingRunnable.isRunning()) {
                    this.waitingRunnable.reset();
                    this.executor.execute(this.waitingRunnable);
                }
            }
            ApiLogger.logWarning("RalraRixService", "dispatchStateChange oldState " + this.state + " newState " + i);
            this.state = i;
            scheduleDispatch(i);
        }
    }

    /**
     * Wraps the provider query as a Callable so it can be run on the executor with a timeout; any
     * exception becomes a null binder.
     */
    private static class ProviderCallable implements Callable<IBinder> {
        private Context context;
        private String name;

        public ProviderCallable(Context context, String str) {
            this.context = context;
            this.name = str;
        }

        private String getName() {
            return this.name;
        }

        @Override // java.util.concurrent.Callable
        public IBinder call() {
            IBinder iBinder;
            ApiLogger.logWarning("RalraRixService", "RalraRixCallable call start " + this.name);
            try {
                iBinder = RalraRixManager.getKolunServiceBinder(this.context, this.name);
            } catch (Exception e) {
                e.printStackTrace();
                iBinder = null;
            }
            ApiLogger.logWarning("RalraRixService", "RalraRixCallable call end " + this.name + " success " + (iBinder != null));
            return iBinder;
        }
    }

    /**
     * Queries the provider's content URI with the service name as the only selection argument and
     * reads the binder from the cursor extras; every failure path returns null.
     */
    private static IBinder getKolunServiceBinder(Context context, String name) {
        Cursor cursor = null;
        boolean priorityChanged = false;
        try {
            // The provider query runs at background priority; priority is reset afterwards
            int threadPriority = android.os.Process.getThreadPriority(android.os.Process.myPid());
            // Lower numbers mean higher priority on Android, so only values below 10 are changed;
            // the finally block then sets 0 whatever the earlier value was, e.g. -2 becomes 10 for
            // the query and 0 afterwards.
            if (threadPriority < 10) {
                ApiLogger.logInfo("RalraRixService", "getKolunServiceBinder, modify priority current is" + threadPriority);
                android.os.Process.setThreadPriority(10);
                priorityChanged = true;
            }
            cursor = context.getContentResolver().query(RalraRixProvider.CONTENT_URI, null, null, new String[]{name}, null);
            if (cursor == null) {
                return null;
            }
            return getBinderFromCursor(cursor);
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        } finally {
            if (priorityChanged) {
                android.os.Process.setThreadPriority(0);
                ApiLogger.logInfo("RalraRixService", "getKolunServiceBinder, reset priority ");
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The class loader has to be set before getParcelable so the BinderParcelable type can be
     * unmarshalled; a missing "binder" entry throws, which the caller turns into null.
     */
    private static IBinder getBinderFromCursor(Cursor cursor) {
        Bundle extras = cursor.getExtras();
        extras.setClassLoader(BinderCursor.BinderParcelable.class.getClassLoader());
        return ((BinderCursor.BinderParcelable) extras.getParcelable("binder")).binder;
    }

    /**
     * Double-checked locking; only the application context is kept, so no shorter-lived context is
     * held by the singleton.
     */
    private static RalraRixManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RalraRixManager.class) {
                if (instance == null) {
                    instance = new RalraRixManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * The first call creates the singleton; no binder is fetched at construction.
     */
    public static StateDispatcher getStateDispatcher(Context context) {
        return getInstance(context).stateDispatcher;
    }

    private RalraRixManager(Context context) {
        this.stateDispatcher = new StateDispatcher(context, this.executor);
        this.ralraRixProvider = new ProviderCallable(context, "ralraRixService");
        this.subscribeProvider = new ProviderCallable(context, "subscribeService");
        ApiLogger.logInfo("RalraRixService", "RalraRixService created success ");
    }

    /**
     * With four attempts, a main-thread caller can block about 4 x 800 = 3200 ms in
     * tryGetProvider, other threads about 4 x 2500 = 10000 ms.
     */
    private static int getBindTimeout() {
        return Looper.myLooper() == Looper.getMainLooper() ? 800 : 2500;
    }

    /**
     * Returns the held service while the ralraRix holder reports connected; otherwise dispatches
     * 1, fetches a binder, and wraps it in a holder only when no holder exists, so an existing
     * holder's service is returned instead of the new binder.
     */
    private synchronized RalraRixServer currentRalraRixServer(Context context) {
        RalraRixServer ralraRixServer = null;
        if (isConnected()) {
            return this.ralraRixHolder.getService();
        }
        this.stateDispatcher.dispatchStateChange(1);
        IBinder tryGetProvider = tryGetProvider(this.ralraRixProvider, 0);
        // A binder that is not alive is treated like a failed fetch.
        if (tryGetProvider != null && tryGetProvider.isBinderAlive()) {
            RalraRixServer asInterface = RalraRixServer.Stub.asInterface(tryGetProvider);
            if (this.ralraRixHolder == null && asInterface != null) {
                this.ralraRixHolder = new ServiceHolder<>(asInterface, this);
            }
            ServiceHolder<RalraRixServer> serviceHolder = this.ralraRixHolder;
            if (serviceHolder != null) {
                ralraRixServer = serviceHolder.getService();
            }
            if (ralraRixServer != null) {
                if (!this.stateDispatcher.isConnected()) {
                    ApiLogger.logInfo("RalraRixService", "currentRalraRixServer, re connected ");
                }
                // Runs on every fresh fetch, even if the dispatcher already reports connected; the
                // log above only marks the case where it did not.
                setReConnectSuccess();
            }
            return ralraRixServer;
        }
        // Dispatching -1 starts the waiting loop if it is not already running.
        this.stateDispatcher.dispatchStateChange(-1);
        ApiLogger.logWarning("RalraRixService", "=============>>>> currentRalraRixServer IBinder = null or not alive");
        return null;
    }

    /**
     * Same flow as currentRalraRixServer, but it never dispatches the connecting or failure
     * states.
     */
    private synchronized SubscribeServer currentSubscribeServer(Context context) {
        // Checks the subscribe holder itself, unlike the ralraRix path, which uses the static
        // isConnected.
        ServiceHolder<SubscribeServer> serviceHolder = this.subscribeHolder;
        if (serviceHolder != null && serviceHolder.isConnected()) {
            return this.subscribeHolder.getService();
        }
        IBinder tryGetProvider = tryGetProvider(this.subscribeProvider, 0);
        SubscribeServer subscribeServer = null;
        if (tryGetProvider != null && tryGetProvider.isBinderAlive()) {
            SubscribeServer asInterface = SubscribeServer.Stub.asInterface(tryGetProvider);
            if (this.subscribeHolder == null && asInterface != null) {
                this.subscribeHolder = new ServiceHolder<>(asInterface, this);
            }
            ServiceHolder<SubscribeServer> serviceHolder2 = this.subscribeHolder;
            if (serviceHolder2 != null) {
                subscribeServer = serviceHolder2.getService();
            }
            if (subscribeServer != null) {
                if (!this.stateDispatcher.isConnected()) {
                    ApiLogger.logInfo("RalraRixService", "currentSubscribeServer, re connected");
                }
                // A successful subscribe fetch also replays pending records and dispatches state
                // 2.
                setReConnectSuccess();
            }
            return subscribeServer;
        }
        ApiLogger.logWarning("RalraRixService", "=============>>>> currentSubscribeServer IBinder = null or not alive");
        return null;
    }

    /**
     * Static synchronized takes the class lock, the same monitor as the query block in
     * tryGetProvider and the creation block in getInstance.
     */
    public static synchronized boolean isConnected() {
        return instance != null && instance.ralraRixHolder != null && instance.ralraRixHolder.isConnected();
    }

    private void setReConnectSuccess() {
        // The retrier is removed before replaying, so records finishing during the replay are not
        // collected again; state 2 then stops any waiting loop.
        InvokeMonitor.getInstance().removeListener(retrier);
        retrier.retryPending();
        this.stateDispatcher.dispatchStateChange(2);
        ApiLogger.logWarning("RalraRixService", "DeathRecipient setReConnectSuccess");
    }

    public static RalraRixServer getRalraRixServer(Context context) {
        return getInstance(context).currentRalraRixServer(context);
    }

    public static SubscribeServer getSubscribeServer(Context context) {
        return getInstance(context).currentSubscribeServer(context);
    }

    // Tries up to four times in total before giving up
    private IBinder tryGetProvider(ProviderCallable providerCallable, int i) {
        IBinder iBinder;
        ApiLogger.logInfo("RalraRixService", "tryGetProvider start " + providerCallable.getName());
        // The class lock serializes provider queries for both services across all threads; the
        // timeout only bounds the wait on the future, and the submitted task is not cancelled.
        synchronized (RalraRixManager.class) {
            try {
                iBinder = this.executor.submit(providerCallable).get(getBindTimeout(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException | TimeoutException | ExecutionException e) {
                ApiLogger.logWarning("RalraRixService", "tryGetProvider error  " + e);
                iBinder = null;
            }
        }
        // Traced: attempts with i = 0, 1 and 2 recurse on null, and the attempt with i = 3 returns
        // whatever it got.
        if (i <= 2 && iBinder == null) {
            return tryGetProvider(providerCallable, i + 1);
        }
        ApiLogger.logInfo("RalraRixService", "tryGetProvider end " + providerCallable.getName() + "success " + (iBinder != null));
        return iBinder;
    }

    /**
     * Runs both queries on the calling thread with no timeout or retry; true only when both return
     * non-null binders, without checking liveness or creating holders.
     */
    private boolean isAllServiceConnected() {
        IBinder iBinder = this.ralraRixProvider.call();
        IBinder iBinder2 = this.subscribeProvider.call();
        return (iBinder == null || iBinder2 == null) ? false : true;
    }

    @Override // app.remote.ServiceHolder.DeathListener
    public void binderDied() {
        ApiLogger.logWarning("RalraRixService", "binderDied ralraRix service died ");
        this.ralraRixHolder = null;
        this.subscribeHolder = null;
        SubscribeManager.setHook(null);
        InvokeMonitor.getInstance().addListener(retrier);
        this.stateDispatcher.dispatchStateChange(-1);
    }

    /**
     * Polls until both services answer, reporting 1 at the start and 2 or -1 at the end to its
     * listener.
     */
    private static class WaitingConnectRunnable implements Runnable {
        private Context context;
        private int retryCount;
        private boolean running;
        private StateListener stateListener;
        private boolean stopped;

        public void stop() {
            this.stopped = true;
        }

        public boolean isRunning() {
            return this.running;
        }

        @Override // java.lang.Runnable
        public void run() {
            this.running = true;
            this.stateListener.onStateChanged(1);
            // stop ends the loop at the next check, which comes after the current sleep.
            while (this.retryCount < 100 && !this.stopped) {
                boolean isAppServiceStarted = ProcessUtils.isAppServiceStarted(this.context);
                Object[] objArr = new Object[2];
                objArr[0] = Boolean.valueOf(isAppServiceStarted);
                objArr[1] = Integer.valueOf(this.retryCount);
                String format = String.format("WaitingConnectRunnable try connect isAppService Started %s currentTimes %s", objArr);
                int i = this.retryCount;
                // Attempts 5, 10, 15 and so on log at warning level, all others at info.
                if (i >= 5 && i % 5 == 0) {
                    ApiLogger.logWarning("RalraRixService", format);
                } else {
                    ApiLogger.logInfo("RalraRixService", format);
                }
                // Both the app-service check and the two provider queries must pass; on success
                // the counters are reset before state 2 is reported.
                if (isAppServiceStarted && RalraRixManager.getInstance(this.context).isAllServiceConnected()) {
                    reset();
                    StateListener stateListener = this.stateListener;
                    if (stateListener != null) {
                        stateListener.onStateChanged(2);
                    }
                    ApiLogger.logWarning("RalraRixService", "WaitingConnectRunnable connected currentTimes " + this.retryCount);
                    return;
                }
                this.retryCount++;
                try {
                    Thread.sleep(getRetryDelay());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // After 100 polls or a stop, one last check chooses 2 or -1; -1 only clears the
            // dispatcher's flag and starts no new loop.
            StateListener stateListener2 = this.stateListener;
            if (stateListener2 != null) {
                boolean isAllServiceConnected = RalraRixManager.getInstance(this.context).isAllServiceConnected();
                stateListener2.onStateChanged(isAllServiceConnected ? 2 : -1);
            }
            reset();
        }

        private WaitingConnectRunnable(Context context, StateListener stateListener) {
            this.retryCount = 0;
            this.stopped = false;
            this.running = false;
            this.context = context;
            this.stateListener = stateListener;
        }

        /**
         * The delay follows the already incremented count: counts 1 to 10 sleep 1000 ms, 11 to 30
         * sleep 2000 ms, 31 to 100 sleep 5000 ms, about 10 + 40 + 350 = 400 s in sleep over a full
         * run.
         */
        private int getRetryDelay() {
            int i = this.retryCount;
            if (i <= 10) {
                return 1000;
            }
            return i <= 30 ? 2000 : 5000;
        }

        /**
         * Also clears stopped, so a stop issued while the loop is idle is undone when reconnect
         * resets it.
         */
        private void reset() {
            this.retryCount = 0;
            this.stopped = false;
            this.running = false;
        }
    }
}
