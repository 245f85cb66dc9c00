/*
 * Process-wide singleton that keeps remote connections by their description in a
 * ConcurrentHashMap; connectRemote records and binds a connection, and the other methods look it
 * up by the same key to unbind it, check it or reach its service interface.
 */
package com.transsion.apiinvoke.ipc;

import android.content.Context;

import com.transsion.apiinvoke.ipc.connect.CommonServiceInterfaceGet;
import com.transsion.apiinvoke.ipc.connect.IRemoteConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The remote connections of this process, by their description (channel name or component).
 */
public class ApiServiceConnect {
    private static final ApiServiceConnect INSTANCE = new ApiServiceConnect();
    private final Map<Object, IRemoteConnection<?>> connections = new ConcurrentHashMap<>();

    public static ApiServiceConnect getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the connection and binds it (blocking) unless it is already connected.
     */
    public boolean connectRemote(Context context, IRemoteConnection<?> connection) {
        // Stored before binding, so it replaces any earlier connection with the same description
        // even when binding then fails; a null description throws NullPointerException.
        connections.put(connection.remoteDesc(), connection);
        if (connection.isConnected()) {
            return true;
        }
        return connection.bindRemoteSync(context);
    }

    public void disConnect(Context context, Object remoteDesc) {
        // Removed before unbinding, so later lookups miss it at once; an unknown description does
        // nothing.
        IRemoteConnection<?> connection = connections.remove(remoteDesc);
        if (connection != null) {
            connection.unbindRemote(context);
        }
    }

    public boolean isConnect(Object remoteDesc) {
        IRemoteConnection<?> connection = connections.get(remoteDesc);
        return connection != null && connection.isConnected();
    }

    public ICommonServiceInterface getServiceInterface(Object remoteDesc) {
        IRemoteConnection<?> connection = connections.get(remoteDesc);
        CommonServiceInterfaceGet get = connection != null ? connection.getServiceInterface() : null;
        // Null when no connection is kept for the key or it offers no interface getter.
        return get != null ? get.getInterface() : null;
    }
}
