/*
 * Receives session disconnects, with the remote's description, and incoming data paired with a
 * RemoteCallback for replying.
 */
package com.transsion.apiinvoke.ipc.session.client;

import com.transsion.apiinvoke.invoke.TransformData;

public interface OnSessionDataListener {
    void onDisconnect(String remoteDesc);

    void onReceived(TransformData data, RemoteCallback callback);
}
