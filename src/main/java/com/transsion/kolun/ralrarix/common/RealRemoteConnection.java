/*
 * Receives connect and disconnect callbacks for one named remote channel. On connect it wraps the
 * given service in a RealApiInterface, stores it in a pool keyed by channel name that every
 * instance in the process shares, and then tells every registered listener. Disconnection goes
 * through onDisconnected, which destroys the pooled interface and drops it before notifying
 * listeners. Three sources reach it: a call from the remote side, the death recipient, and the
 * RealApiInterface's own callback. Because the pool is static, two connections with the same
 * channel name share one slot, and the later onConnected replaces the earlier entry. Lookups only
 * read the pool and never reconnect.
 */
package com.transsion.kolun.ralrarix.common;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.invoke.api.ApiInterface;
import com.transsion.apiinvoke.invoke.interceptor.InvokeInterceptor;
import com.transsion.apiinvoke.ipc.ICommonServiceInterface;
import com.transsion.apiinvoke.ipc.IRemoteAPIConnection;
import com.transsion.apiinvoke.ipc.connect.RealApiInterface;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 实际远程通道连接,连接建立后缓存RealApiInterface对象(软引用),
 * 并把连接和断开状态回调给已注册的监听者
 */
public class RealRemoteConnection extends IRemoteAPIConnection.Stub {
    private static final String TAG = "RealRemoteConnection";
    /**
     * Copy-on-write keeps iteration stable, and the synchronized blocks keep the contains-then-add
     * check in listen atomic.
     */
    private final List<OnConnectChangeListener> mConnectedStateChange = new CopyOnWriteArrayList<>();
    private final InvokeInterceptor mInterceptor;
    private final String mChannelName;

    /**
     * @param channelName 连接通道名称
     * @param interceptor 传给RealApiInterface的调用拦截器
     */
    public RealRemoteConnection(String channelName, InvokeInterceptor interceptor) {
        mChannelName = channelName;
        mInterceptor = interceptor;
    }

    public String channelName() {
        return mChannelName;
    }

    public RealApiInterface getRealApiInterface() {
        // Returns null before onConnected has run for this channel name, or after onDisconnected
        // has removed it.
        return ConnectPoolManager.getChannelConnect(mChannelName);
    }

    /**
     * 注册连接状态监听,已注册的不会重复添加
     */
    public void listen(OnConnectChangeListener changeListener) {
        synchronized (mConnectedStateChange) {
            if (!mConnectedStateChange.contains(changeListener)) {
                mConnectedStateChange.add(changeListener);
            }
        }
    }

    @Override
    public void onConnected(Bundle extra, ICommonServiceInterface service) throws RemoteException {
        Log.i(TAG, "RealRemoteConnection onConnected " + mChannelName);
        // The recipient reports the channel as down under this connection's own name, not a name
        // passed in.
        IBinder.DeathRecipient recipient = () -> {
            Log.w(TAG, "DeathRecipient ");
            onDisconnected(mChannelName);
        };
        this.linkToDeath(recipient, 0);
        // The second argument is a disconnect callback handed to RealApiInterface, so a loss it
        // detects goes through the same onDisconnected path as a call from the remote side.
        RealApiInterface realApiInterface = new RealApiInterface(service,
                () -> onDisconnected(mChannelName),
                mInterceptor,
                extra,
                mChannelName
        );
        // Caching happens before listeners run, so a listener that calls getRealApiInterface
        // inside onConnected already finds the new interface.
        ConnectPoolManager.cacheConnect(mChannelName, realApiInterface);
        synchronized (mConnectedStateChange) {
            if (mConnectedStateChange.isEmpty()) return;
            // Listeners are called from an array snapshot, so a listener that unlistens itself
            // during the callback does not change this loop.
            OnConnectChangeListener[] listeners = new OnConnectChangeListener[mConnectedStateChange.size()];
            listeners = mConnectedStateChange.toArray(listeners);
            for (OnConnectChangeListener changeListener : listeners) {
                changeListener.onConnected(realApiInterface, mChannelName);
            }
        }
    }

    @Override
    public void onDisconnected(String channelName) {
        // The pool entry is removed before listeners are told, so getRealApiInterface returns null
        // inside their onDisconnected.
        ConnectPoolManager.removeConnect(channelName);
        Log.i(TAG, "RealRemoteConnection onDisconnected " + channelName);
        //通知所有监听者连接断开
        synchronized (mConnectedStateChange) {
            if (mConnectedStateChange.isEmpty()) return;
            OnConnectChangeListener[] listeners = new OnConnectChangeListener[mConnectedStateChange.size()];
            listeners = mConnectedStateChange.toArray(listeners);
            for (OnConnectChangeListener changeListener : listeners) {
                // Listeners receive this connection's name, while the pool removal above uses the
                // channelName argument.
                changeListener.onDisconnected(mChannelName);
            }
        }
    }

    public void unListen(OnConnectChangeListener changeListener) {
        synchronized (mConnectedStateChange) {
            mConnectedStateChange.remove(changeListener);
        }
    }

    public static RealApiInterface getRealApiInterface(String channelName) {
        return ConnectPoolManager.getChannelConnect(channelName);
    }

    public interface OnConnectChangeListener {
        void onConnected(ApiInterface apiInterface, String channelName);

        void onDisconnected(String channelName);
    }

    /**
     * Static, so it is shared by all connections in the process and keyed only by channel name.
     */
    private static class ConnectPoolManager {
        /**
         * Values are soft references; activeConnects holds each cached interface strongly until
         * removeConnect, so it is not cleared while the channel is up.
         */
        private static Map<String, SoftReference<RealApiInterface>> apiConnect = new ConcurrentHashMap<>();

        private static final Map<String, RealApiInterface> activeConnects = new ConcurrentHashMap<>();

        private static void cacheConnect(String channelName, RealApiInterface realApiInterface) {
            // Both maps change under one lock, so a concurrent removeConnect cannot leave an entry
            // in one map that the other lacks.
            synchronized (apiConnect) {
                apiConnect.put(channelName, new SoftReference<>(realApiInterface));
                activeConnects.put(channelName, realApiInterface);
            }
        }

        /**
         * 仅仅获取缓存,不自动重连
         *
         * @param channelName 通道名称
         * @return 缓存的RealApiInterface对象,没有时为null
         */
        private static RealApiInterface getChannelConnect(String channelName) {
            SoftReference<RealApiInterface> reference = apiConnect.get(channelName);
            return reference == null ? null : reference.get();
        }

        private static void removeConnect(String channelName) {
            synchronized (apiConnect) {
                SoftReference<RealApiInterface> reference = apiConnect.get(channelName);
                // onDestroy runs only while the soft reference still holds an object; a missing
                // entry falls through to the removals, which then do nothing.
                if (reference != null && reference.get() != null) {
                    reference.get().onDestroy();
                }
                apiConnect.remove(channelName);
                activeConnects.remove(channelName);
            }
            ApiInvokeLog.logInfo(TAG, "removeConnect channelName:" + channelName);
        }
    }
}
