package com.transsion.apiinvoke.ipc.connect;

import android.content.Context;

import com.transsion.apiinvoke.ipc.session.client.SessionClient;

/**
 * A connection to a remote API service, named by remoteDesc (a channel name or a component).
 */
public interface IRemoteConnection<T> {
    /**
     * Binds and waits for the result; returns whether the service was reached.
     */
    boolean bindRemoteSync(Context context);

    CommonServiceInterfaceGet getServiceInterface();

    SessionClient getSession();

    boolean isConnected();

    boolean isConnecting();

    void unbindRemote(Context context);

    /**
     * The key a connection is stored under, either a channel name or a component.
     */
    T remoteDesc();
}
