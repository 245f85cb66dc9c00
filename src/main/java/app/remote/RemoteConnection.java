/*
 * Receives connection events from the service side for one channel and turns them into
 * ApiInterfaceImpl sessions, kept in a static registry keyed by channel name. onConnected
 * registers a death recipient through this stub's linkToDeath, builds the session and registers
 * it, then notifies listeners. Its death path and the session's ServiceHolder death both lead to
 * onDisconnected. onDisconnected unregisters and destroys the session before telling listeners.
 * Listener callbacks run while holding the listeners lock, so a slow listener also delays
 * addListener and removeListener.
 */
package app.remote;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.parcel.ApiInvokeBinder;
import app.parcel.ConnectionBinder;

import logging2.ApiLogger;

import api.ApiInterface;

import interceptor.Interceptor;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * servant connection.
 * serviceConnection 连接通道
 */

public class RemoteConnection extends ConnectionBinder.Stub {

    private final String channelName;
    private final Interceptor interceptorManager;

    /**
     * Although the list is copy-on-write, it is also guarded by synchronized so the
     * contains-then-add in addListener happens as one step.
     */
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The Context argument is not kept.
     */
    public RemoteConnection(Context context, String channelName, Interceptor interceptorManager) {
        this.channelName = channelName;
        this.interceptorManager = interceptorManager;
    }

    @Override
    public void onConnected(Bundle bundle, ApiInvokeBinder apiInvokeBinder) throws RemoteException {
        Log.i("RealRemoteConnection", "RealRemoteConnection onConnected " + channelName);

        //监听死亡
        final IBinder.DeathRecipient recipient = this::onBinderDied;
        linkToDeath(recipient, 0);

        //注册连接通道
        final ApiInterfaceImpl sessionClient = new ApiInterfaceImpl(apiInvokeBinder,
                this::onSessionDied, interceptorManager, bundle, channelName);
        // Registration overwrites whatever entry the registry holds for this channel name.
        ConnectionRegistry.register(channelName, sessionClient);

        synchronized (listeners) {
            if (listeners.isEmpty()) {
                return;
            }

            // Listeners are called from an array snapshot taken inside the lock.
            final ConnectionListener[] listenerArray = listeners.toArray(
                    new ConnectionListener[listeners.size()]);

            for (ConnectionListener l : listenerArray) {
                l.onConnected(sessionClient, channelName);
            }
        }
    }

    /**
     * binder 死亡监听
     */
    private void onBinderDied() {
        Log.w("RealRemoteConnection", "DeathRecipient ");
        onDisconnected(channelName);
    }

    private void onSessionDied() {
        onDisconnected(channelName);
    }

    @Override
    public void onDisconnected(String channelName) {
        // The registered session, if still reachable, is destroyed before any listener hears of
        // the disconnect.
        ConnectionRegistry.unregister(channelName);

        Log.i("RealRemoteConnection", "RealRemoteConnection onDisconnected " + channelName);

        synchronized (listeners) {
            if (listeners.isEmpty()) {
                return;
            }
            final ConnectionListener[] listenerArray = listeners.toArray(
                    new ConnectionListener[listeners.size()]);

            for (ConnectionListener l : listenerArray) {
                // Listeners receive this connection's own channel name, not the parameter passed
                // in.
                l.onDisconnected(this.channelName);
            }
        }
    }

    public ApiInterfaceImpl getSessionClient() {
        // Returns null when no session is registered under this channel.
        return ConnectionRegistry.lookup(channelName);
    }

    /**
     * 连接监听
     *
     */
    public interface ConnectionListener {

        void onConnected(ApiInterface sessionClient, String channelName);

        void onDisconnected(String channelName);
    }

    /**
     * 连接注册
     *
     */
    private static class ConnectionRegistry {

        /**
         * Holds soft references for lookup, while activeSessions holds the same sessions strongly,
         * keeping them reachable until unregister removes both entries.
         */
        private static Map<String, SoftReference<ApiInterfaceImpl>> connections = new ConcurrentHashMap<>();

        private static final Map<String, ApiInterfaceImpl> activeSessions = new ConcurrentHashMap<>();

        private static void register(String channelName, ApiInterfaceImpl sessionClient) {
            // Both maps are updated under one lock so register and unregister keep them in step.
            synchronized (connections) {
                connections.put(channelName, new SoftReference<>(sessionClient));
                activeSessions.put(channelName, sessionClient);
            }
        }

        private static ApiInterfaceImpl lookup(String channelName) {
            SoftReference<ApiInterfaceImpl> refer = connections.get(channelName);
            return refer != null ? refer.get() : null;
        }

        private static void unregister(String channelName) {
            synchronized (connections) {
                SoftReference<ApiInterfaceImpl> refer = connections.get(channelName);
                if (refer != null && refer.get() != null) {
                    refer.get().destroy();
                }
                connections.remove(channelName);
                activeSessions.remove(channelName);
            }
            ApiLogger.logInfo("RealRemoteConnection", "removeConnect channelName:" +
                    channelName);
        }
    }


    public void addListener(ConnectionListener listener) {

        synchronized (listeners) {
            // A listener already present, by equals, is not added a second time.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(ConnectionListener listener) {

        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
