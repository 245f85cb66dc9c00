/*
 * Brokers binder connections between client processes and named service channels, keeping a shared
 * table that maps each channel name to a registered ServiceEntry, seeded with a local "APPService"
 * entry. A client calls bindRemoteServer with a ConnectionBinder, and the local channel is
 * answered at once with this binder plus a ServiceCallStub that forwards parcelled requests into
 * the in-process ApiRouter channel. Any other registered channel is bound through
 * ConnectionRegistry, which records one ChannelConnection per channel and queues the
 * ConnectionBinders of clients that ask while that bind is still pending. When the framework
 * reports connect, disconnect or binding death, ChannelConnection first notifies the client that
 * started the bind and then has the registry notify and drain the queue. bindRemoteServer holds
 * the lock for its whole check-then-connect sequence, so concurrent requests for one channel see a
 * single consistent state.
 */
package app.ralrarix.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import app.callback.ResultCallback;
import app.channel.ApiRouter;
import app.channel.ServiceChannel;
import app.channel2.ApiRequest;
import app.channel2.ApiResult;
import app.channel2.PathChain;
import app.parcel.ApiInvokeBinder;
import app.parcel.ConnectionBinder;
import app.parcel.ParcelCallback;
import app.parcel.ServiceHandle;
import app.remote.ServiceSessionManager;

import com.transsion.apiinvoke.ipc.ParcelInvokeChain;
import com.transsion.apiinvoke.ipc.ParcelRequest;
import com.transsion.apiinvoke.ipc.ParcelResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import logging2.ApiLogger;

import ralrarix.IRalraRix;

import register.ProcessUtils;

public class RalraRixServiceImpl extends IRalraRix.Stub {

    /**
     * Zero-length array used only as a monitor for bindRemoteServer, so two callers cannot both
     * find a channel idle and start two binds for it.
     */
    private final byte[] lock = new byte[0];
    private final Context context;
    private final ServiceCallStub stub;
    /**
     * Static, so the registrations are shared by every caller in the process; keys are channel
     * names and values hold the aliases and target component.
     */
    private static final Map<String, ServiceEntry> services = new ConcurrentHashMap<>(8);

    static {
        // The built-in channel points at this process's own server component, which is why
        // bindRemoteServer answers it with this binder instead of binding out.
        services.put("APPService", new ServiceEntry("APPService", ProcessUtils.coreServices, ProcessUtils.serverComponent));
    }

    /**
     * The call stub is created once per instance, so its in-flight counter is shared by every
     * client that receives it.
     */
    private RalraRixServiceImpl(Context context) {
        this.context = context;
        stub = new ServiceCallStub();
    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private volatile static RalraRixServiceImpl instance;

    /**
     * Only the context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static RalraRixServiceImpl getInstance(Context context) {

        if (instance == null) {
            synchronized (RalraRixServiceImpl.class) {
                if (instance == null) {
                    instance = new RalraRixServiceImpl(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null both for an unknown channel and for an entry registered without a component.
     */
    private static ComponentName getComponent(String channelName) {
        ServiceEntry serviceEntry = services.get(channelName);
        return serviceEntry == null ? null : serviceEntry.component;
    }

    /**
     * Resolves the component through a context of its own package; returns false when that package
     * is not installed (NameNotFoundException) or no service matches the component.
     */
    private boolean isValidRemoteBind(Context context, ComponentName remoteComponentName) {
        try {
            Context pkgContext = context.createPackageContext(remoteComponentName.getPackageName(), 0);
            PackageManager packageManager = pkgContext.getPackageManager();
            Intent intent = new Intent();
            intent.setComponent(remoteComponentName);
            ResolveInfo resolveInfo = packageManager.resolveService(intent, 0);
            return resolveInfo != null && resolveInfo.serviceInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            ApiLogger.logWarning("RalraRixServiceImpl", "isValidRemoteBind, PackageManager.NameNotFoundException");
        }
        return false;
    }

    /**
     * The client receives this object under "RemoteServer" and the shared stub as its invoke
     * binder; a RemoteException from the client propagates to the caller.
     */
    private void sendServerBinder(ConnectionBinder connectionBinder) throws RemoteException {
        Bundle ralraRix = new Bundle();
        ralraRix.putBinder("RemoteServer", this);
        connectionBinder.onConnected(ralraRix, stub);
    }

    /**
     * Returns a snapshot of the keys at the time of the call; channels registered afterwards are
     * not included.
     */
    @Override
    public String[] getServiceNames() {
        return services.keySet().toArray(new String[services.size()]);
    }

    /**
     * Scans every entry's aliases and returns the owning channel name of the first match, or an
     * empty string when none matches; entries with null or empty alias arrays are skipped, and if
     * two channels share an alias the map's iteration order decides which wins.
     */
    @Override
    public String getServiceNameByAlias(String alias) {
        synchronized (services) {
            for (Map.Entry<String, ServiceEntry> entry : services.entrySet()) {
                ServiceEntry value = entry.getValue();
                if (value == null || value.aliases == null || value.aliases.length == 0) {
                    continue;
                }
                for (String name : value.aliases) {
                    if (name.equals(alias)) {
                        return value.name;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns false for a null connection or when binding throws, and otherwise the result of
     * bindService; a true result only means the bind was accepted, not that onServiceConnected has
     * run.
     */
    private static boolean bindRemoteService(Context context, ServiceConnection connection, Intent intent, String channelName, int bindServiceFlags) {
        boolean isSuccess = false;
        boolean setPriority = false;
        try {
            if (connection == null) {
                ApiLogger.logWarning("RalraRixServiceImpl", "bindRemoteServer " + channelName + " error" + "  connection == null ");
                return false;
            }
            // Android priorities grow less urgent as the number rises, so a value below
            // THREAD_PRIORITY_BACKGROUND (10) is more urgent; for example -2 is lowered to 10 for
            // the bind and then set to THREAD_PRIORITY_DEFAULT (0) in finally, not back to -2.
            int currentPriority = Process.getThreadPriority(Process.myPid());
            if (currentPriority < Process.THREAD_PRIORITY_BACKGROUND) {
                ApiLogger.logInfo("RalraRixServiceImpl", "bindRemoteService, modify priority current is" + currentPriority);
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                setPriority = true;
            }
            // -1 acts as a sentinel for the default flag set.
            if (bindServiceFlags == -1) {
                bindServiceFlags = Context.BIND_AUTO_CREATE;
            }
            isSuccess = context.bindService(intent, connection, bindServiceFlags);
            ApiLogger.logWarning("RalraRixServiceImpl", "bindRemoteServer " + channelName + " bindServiceFlags " + bindServiceFlags + " success " + " " + isSuccess);
        } catch (Throwable throwable) {
            ApiLogger.logWarning("RalraRixServiceImpl", "bindRemoteServer error" + channelName + "\n" + throwable);
        } finally {
            if (setPriority) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                ApiLogger.logInfo("RalraRixServiceImpl", "bindRemoteService, reset priority ");
            }
        }
        return isSuccess;
    }

    /**
     * Returns true only when the client was answered during this call (local channel or an already
     * live connection); false covers both failure and a bind whose answer will arrive later
     * through the ServiceConnection callbacks or the waiting queue.
     */
    @Override
    public boolean bindRemoteServer(String channelName, Bundle connectOptions, ConnectionBinder connectionBinder) throws RemoteException {
        if ("APPService".equals(channelName)) {
            sendServerBinder(connectionBinder);
            return true;
        } else {
            ComponentName componentName = getComponent(channelName);
            // Catches channels registered under this process's own component; for an unregistered
            // channel componentName is null and equals returns false.
            if (ProcessUtils.serverComponent.equals(componentName)) {
                sendServerBinder(connectionBinder);
                return true;
            }

            ApiLogger.logWarning("RalraRixServiceImpl", "bindRemoteServer " + channelName + " find component  " + componentName);
            if (componentName == null) {
                return false;
            }

            // Checked before taking the lock, so an unresolvable component never creates a
            // connection record.
            if (!isValidRemoteBind(context, componentName)) {
                ApiLogger.logWarning("RalraRixServiceImpl", "bindRemoteServer isValidRemoteBind false" + channelName);
                return false;
            }

            // States are checked in this order: a live binder is replayed; a bind pending for over
            // 20 s is torn down and a new bind follows; a younger pending bind queues the caller.
            // Stale must come before connecting because a stale connection also reports
            // connecting. A connection that is neither live nor pending, or none at all, falls
            // through to a new bind.
            synchronized (lock) {
                if (ConnectionRegistry.getInstance().isConnected(channelName)) {
                    ApiLogger.logWarning("RalraRixServiceImpl", "bindRemoteServer, isConnected " + channelName);
                    ConnectionRegistry.getInstance().replayConnected(connectionBinder, channelName);
                    return true;
                } else if (ConnectionRegistry.getInstance().isConnectionStale(channelName)) {
                    ConnectionRegistry.getInstance().disconnect(channelName);
                } else if (ConnectionRegistry.getInstance().isConnecting(channelName)) {
                    // 连接中，后续都走该逻辑
                    ApiLogger.logWarning("RalraRixServiceImpl", "bindRemoteServer, addToApiCallbackQueue " + channelName);
                    ConnectionRegistry.getInstance().waitForConnection(channelName, connectionBinder);
                    return false;
                }

                ApiLogger.logWarning("RalraRixServiceImpl", "bindRemoteServer, start doConnect " + channelName);
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(componentName.getPackageName(), componentName.getClassName()));
                int bindServiceFlags = Context.BIND_AUTO_CREATE;
                // A client may override the bind flags through the "bindServiceFlags" key in
                // connectOptions.
                if (connectOptions != null && connectOptions.containsKey("bindServiceFlags")) {
                    bindServiceFlags = connectOptions.getInt("bindServiceFlags");
                }
                // connect records the ChannelConnection before calling bindService, so a caller
                // arriving next sees the channel as connecting and is queued rather than starting
                // a second bind.
                ConnectionRegistry.getInstance().connect(context, intent, connectionBinder, channelName, bindServiceFlags);
                ApiLogger.logWarning("RalraRixServiceImpl", "bindRemoteServer, end doConnect " + channelName + " bindServiceFlags " + bindServiceFlags);
            }
        }
        return false;
    }

    /**
     * Reports true whatever the registry did, including when no connection was recorded.
     */
    @Override
    public boolean disconnectService(String channelName) throws RemoteException {
        ConnectionRegistry.getInstance().disconnect(channelName);
        return true;
    }

    /**
     * True only after onServiceConnected has stored a binder whose process is still alive.
     */
    @Override
    public boolean isServiceConnected(String channelName) throws RemoteException {
        return ConnectionRegistry.getInstance().isConnected(channelName);
    }

    /**
     * Disconnects before removing the entry, so the live binding is released and later bind
     * attempts find no component and return false.
     */
    @Override
    public void unregisterService(String channelName) {
        final Map<String, ServiceEntry> GLOBAL_ROUTER = services;
        ApiLogger.logWarning("RalraRixServiceImpl", "unRegisterService " + channelName + " GLOBAL_ROUTER " + GLOBAL_ROUTER.size());
        ConnectionRegistry.getInstance().disconnect(channelName);
        GLOBAL_ROUTER.remove(channelName);
    }

    @Override
    public String getVersion() {
        return "1.5.60";
    }

    /**
     * Replaces any entry with the same name without touching an existing connection for that
     * channel; the new component is used on the next bind.
     */
    @Override
    public boolean registerService(String channelName, String[] aliases, ComponentName component) throws RemoteException {
        final Map<String, ServiceEntry> GLOBAL_ROUTER = services;
        GLOBAL_ROUTER.put(channelName, new ServiceEntry(channelName, aliases, component));
        ApiLogger.logWarning("RalraRixServiceImpl", "registerService " + channelName + " entity " + component.toString() + " GLOBAL_ROUTER " + GLOBAL_ROUTER.size());
        return true;
    }

    @Override
    public ComponentName getComponentName(String channelName) {
        return getComponent(channelName);
    }

    /**
     * An exact channel-name match wins first; a dotted name is then treated as a package and
     * matched against each entry's component package, so a package name with a registered
     * component counts as registered.
     */
    @Override
    public boolean isChannelRegistered(String channelName) {
        if (services.get(channelName) != null) {
            ApiLogger.logWarning("RalraRixServiceImpl", "isChannelRegistered channelName " + channelName + " true ");
            return true;
        } else if (channelName.contains(".")) {
            synchronized (services) {
                for (Map.Entry<String, ServiceEntry> entry : services.entrySet()) {
                    ServiceEntry value = entry.getValue();
                    if (value != null && value.getPackageName().equals(channelName)) {
                        ApiLogger.logWarning("RalraRixServiceImpl", "isChannelRegistered processName" + channelName + " registerName ");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the array stored at registration.
     */
    @Override
    public String[] getAliases(String channelName) {
        return services.get(channelName).aliases;
    }

    /**
     * Invoke binder handed to clients of the local channel; every request goes to the in-process
     * "APPService" channel of ApiRouter and the result returns through the client's
     * ParcelCallback.
     */
    private static class ServiceCallStub extends ApiInvokeBinder.Stub {

        /**
         * Counts requests handed to the channel whose response has not yet been delivered;
         * decremented in the response callback or on the exception path.
         */
        private AtomicInteger inFlight = new AtomicInteger(0);

        /**
         * Slows callers instead of rejecting them, by sleeping on the calling binder thread: 50 in
         * flight waits 8 ms, 70 waits 16 ms, 100 waits 24 ms, and 32 or fewer does not wait.
         */
        private void throttle() throws InterruptedException {
            int currentInFlight = inFlight.get();
            if (currentInFlight > 96) {
                Thread.sleep(24);
            } else if (currentInFlight > 64) {
                Thread.sleep(16);
            } else if (currentInFlight > 32) {
                Thread.sleep(8);
            }
        }

        /**
         * Delegates to the per-channel session object from ServiceSessionManager.
         */
        @Override
        public ServiceHandle getServiceInterface(String channelName) {
            return ServiceSessionManager.getInstance(channelName);
        }

        /**
         * Starts a fresh invoke chain from PathChain.obtain, while dispatchCall lets a caller pass
         * an existing chain.
         */
        @Override
        public boolean callService(ParcelRequest parcelRequest, ParcelCallback parcelCallback) {
            return dispatchCall(parcelRequest, new ParcelInvokeChain(PathChain.obtain()), parcelCallback);
        }

        /**
         * An interrupt during throttling is only logged and the request still goes ahead.
         */
        @Override
        public boolean dispatchCall(ParcelRequest parcelRequest, ParcelInvokeChain chain, ParcelCallback parcelCallback) {

            try {
                this.throttle();
            } catch (InterruptedException e) {
                ApiLogger.logInfo("RalraRixServiceImpl", "CommonServiceInterfaceStub=>serviceCall maxRequestCheck timeOut");
            }
            try {
                // cnt includes this request and is used only in the log line below.
                int cnt = inFlight.incrementAndGet();
                ApiRequest request = parcelRequest.getRequest();
                ServiceChannel channel = ApiRouter.getInstance().findLocalChannel("APPService");

                // Without a registered local channel the client gets a channelNotConnected result
                // and the method returns false.
                if (channel == null) {
                    if (parcelCallback != null) {
                        parcelCallback.respond(new ParcelResponse<>(ApiResult.channelNotConnected("APPService")));
                    }
                    return false;
                }

                // Wraps ResponseCallback so the counter drops after delivery even when delivery
                // throws.
                channel.invoke(request, chain.getChain(), new ResponseCallback(parcelCallback) {
                    @Override
                    public void onResponse(ApiResult result) {
                        try {
                            super.onResponse(result);
                        } catch (Exception e) {
                            ApiLogger.logWarning("RalraRixServiceImpl", "invokeAsync, do response error");
                        }
                        inFlight.decrementAndGet();
                    }
                });

                ApiLogger.logInfo("RalraRixServiceImpl", "CommonServiceInterfaceStub=>serviceCall invoke " + request.getUri() + " counter " + cnt);
                // True means the request was dispatched; its result reaches the client later
                // through the callback.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                if (parcelCallback != null) {
                    try {
                        parcelCallback.respond(new ParcelResponse<>(ApiResult.knownError("", "", e)));
                    } catch (Exception ex) {
                        ApiLogger.logWarning("RalraRixServiceImpl", "invokeAsync, callback response error");
                    } finally {
                        inFlight.decrementAndGet();
                    }
                } else {
                    inFlight.decrementAndGet();
                }
            }
            return false;
        }

        /**
         * Reports the same version string that the outer getVersion reports.
         */
        @Override
        public String getVersion() {
            return "1.5.60";
        }
    }

    /**
     * Adapts a ResultCallback to a ParcelCallback; a null callback makes the call fire-and-forget.
     */
    private static class ResponseCallback implements ResultCallback {

        private ParcelCallback parcelCallback;

        private ResponseCallback(ParcelCallback callback) {
            this.parcelCallback = callback;
        }

        /**
         * A RemoteException, such as the client process having died, is only printed and not
         * rethrown to the channel.
         */
        @Override
        public void onResponse(ApiResult result) {
            try {
                if (parcelCallback != null) {
                    parcelCallback.respond(new ParcelResponse<>(result));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registration record for one channel; aliases and component may both be null.
     */
    private static class ServiceEntry {
        public String name;
        public ComponentName component;
        public String[] aliases;

        public ServiceEntry(String name, String[] aliases, ComponentName component) {
            this.name = name;
            this.component = component;
            this.aliases = aliases;
        }

        /**
         * Returns an empty string without a component, which can never equal the dotted name
         * isChannelRegistered compares it with.
         */
        protected String getPackageName() {
            return this.component != null ? this.component.getPackageName() : "";
        }
    }

    /**
     * One outbound bind for one channel. The connected flag means "bind pending": it starts true
     * and is set false by onServiceConnected, onServiceDisconnected and close, which is why
     * isConnecting returns it.
     */
    private final static class ChannelConnection implements ServiceConnection {

        private ComponentName component;
        private IBinder binder;
        private AtomicBoolean connected = new AtomicBoolean(true);
        private Context context;
        private ConnectionBinder connectionBinder;
        private String channelName;
        /**
         * Construction time, the reference point for the 20 s staleness check.
         */
        private final long createdAt;

        private ChannelConnection(Context context, ConnectionBinder connectionBinder, String channelName) {
            this.context = context;
            this.channelName = channelName;
            this.connectionBinder = connectionBinder;
            this.createdAt = System.currentTimeMillis();
        }

        /**
         * Answers only the client that started the bind, with the channel name in the bundle;
         * queued clients are answered by the registry with the component and version instead.
         */
        private void notifyConnected() {

            try {
                if (connectionBinder != null) {
                    Bundle ralraRix = new Bundle();
                    ralraRix.putString("channelName", channelName);
                    connectionBinder.onConnected(ralraRix, ApiInvokeBinder.Stub.asInterface(binder));
                }
            } catch (Exception e) {
                ApiLogger.logWarning("RalraRixServiceImpl", "callRemoteConnect error channelName " + channelName);
            }
        }

        private void notifyDisconnected() {
            try {
                if (connectionBinder != null) {
                    connectionBinder.onDisconnected(channelName);
                }
            } catch (Exception e) {
                ApiLogger.logWarning("RalraRixServiceImpl", "callRemoteDisConnect error channelName " + channelName);
            }
        }

        /**
         * Needs onServiceConnected to have run and the remote process to be alive; after
         * onServiceDisconnected the binder is null and this is false.
         */
        private boolean isBound() {
            return component != null && binder != null && binder.isBinderAlive();
        }
        /**
         * If unbindService throws (for example when the connection is no longer bound) the
         * requester is not notified and false is returned.
         */
        public boolean disconnect() {
            try {
                ApiLogger.logWarning("RalraRixServiceImpl", "disconnectChannelService, unbindService channelName " + channelName);
                context.unbindService(this);
                notifyDisconnected();
            } catch (Exception e) {
                ApiLogger.logWarning("RalraRixServiceImpl", "disconnectChannelService, unbindService exception " + e);
                return false;
            }
            return true;
        }

        /**
         * For example, a connection created 25000 ms ago that has had no callback is stale, while
         * one that received onServiceConnected is not, since the pending flag is cleared.
         */
        public boolean isStale() {
            return isConnecting() && (System.currentTimeMillis() - createdAt) > 20000;
        }

        public boolean isConnecting() {
            return connected.get();
        }

        /**
         * The pending flag is cleared first, so the connection stops reporting connecting even if
         * unbinding fails.
         */
        public void close() {
            this.connected.set(false);
            try {
                if (context != null) {
                    context.unbindService(this);
                }
                notifyDisconnected();
            } catch (Exception e) {
                ApiLogger.logWarning("RalraRixServiceImpl", "notifyDisconnect unbindService error " + e);
            }
            ApiLogger.logWarning("RalraRixServiceImpl", "unBindService channelName " + channelName);
        }

        /**
         * Tears down the binding, sends code 2 to queued clients, then drops its references so
         * later callbacks cannot reach the client or context.
         */
        @Override
        public void onBindingDied(ComponentName name) {
            ApiLogger.logInfo("RalraRixServiceImpl", "onBindingDied channelName " + channelName);
            close();
            ConnectionRegistry.getInstance().onRemoteDisconnected(name, channelName);
            this.binder = null;
            this.context = null;
            this.connectionBinder = null;
        }

        /**
         * Stores component and binder before clearing the pending flag, so once the flag is false
         * isBound can already succeed; the starter is notified before the queued clients.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ApiLogger.logInfo("RalraRixServiceImpl", "onServiceConnected channelName " + channelName);
            this.component = name;
            this.binder = service;
            this.connected.set(false);
            notifyConnected();
            ConnectionRegistry.getInstance().onRemoteConnected(name, service, channelName);
        }

        /**
         * Clearing the binder makes isBound false, so the next bindRemoteServer neither replays
         * nor queues and starts a new bind. Unbinding here stops the framework from restarting
         * this binding itself.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            ApiLogger.logInfo("RalraRixServiceImpl", "onServiceDisconnected channelName " + channelName);
            this.binder = null;
            this.connected.set(false);
            notifyDisconnected();
            ConnectionRegistry.getInstance().onRemoteLost(name, channelName);
            try {
                if (context != null) {
                    context.unbindService(this);
                }
            } catch (Exception e) {
                ApiLogger.logWarning("RalraRixServiceImpl", "onServiceDisconnected unbindService error " + e);
            }
            this.context = null;
            this.connectionBinder = null;
        }
    }

    /**
     * Created eagerly and shared. Connections are held weakly; once a ChannelConnection is
     * collected, getConnection returns null and every query treats the channel as having no
     * connection.
     */
    private final static class ConnectionRegistry {
        private static ConnectionRegistry instance = new ConnectionRegistry();
        private final Map<String, WeakReference<ChannelConnection>> connections = new ConcurrentHashMap<>();
        /**
         * Per channel, the clients that asked while a bind was pending; lists are
         * CopyOnWriteArrayList so they can be read while being changed.
         */
        private Map<String, List<ConnectionBinder>> waitingCallbacks = new ConcurrentHashMap<>(4);

        /**
         * The death link drops a dead client from the queue; if linking throws, for example
         * because the client has already died, the client is still queued.
         */
        private void waitForConnection(String channelName, ConnectionBinder connectionBinder) {
            ApiLogger.logWarning("RalraRixServiceImpl", "bindRemoteServer, isConnecting " + channelName);
            try {
                connectionBinder.asBinder().linkToDeath(() -> {
                    ConnectionRegistry.this.onCallbackDied(channelName, connectionBinder);
                }, 0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // 等待连接成功的回调
            addWaitingCallback(channelName, connectionBinder);
        }

        /**
         * The new record replaces the map entry before binding; the bind result is not returned to
         * the caller.
         */
        private void connect(Context context, Intent intent, ConnectionBinder connectionBinder, String channelName, int bindServiceFlags) {
            ChannelConnection channelConnection = new ChannelConnection(context, connectionBinder, channelName);
            connections.put(channelName, new WeakReference<>(channelConnection));
            bindRemoteService(context, channelConnection, intent, channelName, bindServiceFlags);
        }

        /**
         * @param what 0: connected 1: disconnect 2: binding died
         */
        private synchronized void dispatchWaiting(ComponentName component, IBinder binder, String channelName, int what) {
            // Runs under the registry's monitor. It notifies a snapshot of the queue and then
            // removes only the snapshot, so a client added meanwhile stays queued for the next
            // event; for example with 3 queued and 1 added during the loop, 3 are notified and
            // removed and 1 remains. Codes 1 and 2 both send onDisconnected, and a throwing client
            // does not stop the others.
            final List<ConnectionBinder> waitingList = waitingCallbacks.get(channelName);
            if (waitingList == null || waitingList.isEmpty()) {
                ApiLogger.logInfo("RalraRixServiceImpl", "dispatchTouchEvent  waitingList isEmpty " + channelName);
                return;
            }

            final List<ConnectionBinder> currentList = new ArrayList<>(waitingList);
            Iterator<ConnectionBinder> iterator = currentList.iterator();
            while (iterator.hasNext()) {
                ConnectionBinder binder1 = iterator.next();
                try {
                    if (what == 0) {
                        notifyConnected(binder1, binder, component);
                        continue;
                    }
                    if (what == 1) {
                        binder1.onDisconnected(channelName);
                        continue;
                    }
                    if (what == 2) {
                        binder1.onDisconnected(channelName);
                        continue;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    continue;
                }
            }
            synchronized (waitingCallbacks) {
                waitingList.removeAll(currentList);
                if (waitingList.isEmpty()) {
                    waitingCallbacks.remove(channelName);
                } else {
                    waitingCallbacks.put(channelName, waitingList);
                }
            }
        }

        /**
         * Null when no connection was recorded or its weak reference has been cleared.
         */
        private ChannelConnection getConnection(String channelName) {
            WeakReference<ChannelConnection> reference = connections.get(channelName);
            return reference == null ? null : reference.get();
        }

        private static ConnectionRegistry getInstance() {
            return instance;
        }

        /**
         * Invoked on the client's death-link thread; only removes the client from the queue.
         */
        private void onCallbackDied(String channelName, ConnectionBinder connectionBinder) {
            removeWaitingCallback(channelName, connectionBinder);
        }

        /**
         * A client already in the list, by equals, is not added twice, so it is notified once per
         * event.
         */
        private void addWaitingCallback(String channelName, ConnectionBinder connectionBinder) {
            synchronized (waitingCallbacks) {
                List<ConnectionBinder> binderList = waitingCallbacks.get(channelName);
                if (binderList == null) {
                    binderList = new CopyOnWriteArrayList<>();
                    waitingCallbacks.put(channelName, binderList);
                }
                if (!binderList.contains(connectionBinder)) {
                    binderList.add(connectionBinder);
                    ApiLogger.logInfo("RalraRixServiceImpl", "putToWaitingCallback insert new callback " + connectionBinder);
                }
            }
            ApiLogger.logInfo("RalraRixServiceImpl", "putToWaitingCallback " + connectionBinder);
        }

        /**
         * May leave an empty list in the map; dispatchWaiting treats an empty list the same as a
         * missing one.
         */
        private void removeWaitingCallback(String channelName, ConnectionBinder connectionBinder) {
            synchronized (waitingCallbacks) {
                List<ConnectionBinder> list = waitingCallbacks.get(channelName);
                if (list == null) {
                    return;
                }
                list.remove(connectionBinder);
            }
            ApiLogger.logInfo("RalraRixServiceImpl", "removeWaitingCallback " + connectionBinder);
        }

        public void onRemoteConnected(ComponentName component, IBinder binder, String channelName) {
            ApiLogger.logInfo("RalraRixServiceImpl", "callRemoteConnected  channelName " + channelName);
            dispatchWaiting(component, binder, channelName, 0);
        }

        /**
         * Queued and replayed clients receive the component and library version instead of the
         * channel name; a RemoteException from the client is only logged.
         */
        public void notifyConnected(ConnectionBinder connectionBinder, IBinder binder, ComponentName component) {
            try {
                Bundle ralraRix = new Bundle();
                ApiInvokeBinder asInterface = ApiInvokeBinder.Stub.asInterface(binder);
                ralraRix.putParcelable("component", component);
                ralraRix.putString("ralraRixVersion", "1.5.60");
                connectionBinder.onConnected(ralraRix, asInterface);
                ApiLogger.logInfo("RalraRixServiceImpl", "callRemoteConnected onConnect component " + component);
            } catch (RemoteException e) {
                ApiLogger.logWarning("RalraRixServiceImpl", "callRemoteConnected onConnect error  " + e);
            }
        }

        /**
         * Gives another client the existing connection's binder, so several clients share one
         * bind; does nothing when the record has been cleared.
         */
        public void replayConnected(ConnectionBinder callback, String channelName) {
            ChannelConnection connection = getConnection(channelName);
            if (connection == null) return;
            notifyConnected(callback, connection.binder, connection.component);
        }

        /**
         * Code 2 marks binding death.
         */
        public void onRemoteDisconnected(ComponentName component, String channelName) {
            ApiLogger.logInfo("RalraRixServiceImpl", "callRemoteDisconnect  channelName " + channelName);
            dispatchWaiting(component, null, channelName, 2);
        }

        /**
         * Code 1 marks loss of the remote process.
         */
        public void onRemoteLost(ComponentName component, String channelName) {
            ApiLogger.logInfo("RalraRixServiceImpl", "callRemoteDisconnect  channelName " + channelName);
            dispatchWaiting(component, null, channelName, 1);
        }

        /**
         * A missing record is never stale, so bindRemoteServer then starts a new bind.
         */
        public boolean isConnectionStale(String channelName) {
            ChannelConnection connection = getConnection(channelName);
            if (connection == null) return false;
            return connection.isStale();
        }

        public boolean isConnected(String channelName) {
            ChannelConnection connection = getConnection(channelName);
            if (connection == null) return false;
            return connection.isBound();
        }


        public boolean isConnecting(String channelName) {
            ChannelConnection connection = getConnection(channelName);
            if (connection == null) return false;
            return connection.isConnecting();
        }

        /**
         * Returns true only when there was no record; after tearing one down it returns false
         * whatever unbind did, and the record is dropped so the next bind starts fresh.
         */
        public boolean disconnect(String channelName) {
            ChannelConnection connection = getConnection(channelName);
            if (connection == null) {
                return true;
            }
            connection.disconnect();
            connections.remove(channelName);
            return false;
        }
    }
}
