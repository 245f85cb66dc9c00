package com.transsion.apiinvoke.ipc.session.server;

import com.transsion.apiinvoke.invoke.TransformData;
import com.transsion.apiinvoke.ipc.session.client.RemoteCallback;

/** Gets the data clients post to the service. */
public interface ServiceSessionHandle {
    /**
     * Each accepted item comes with a RemoteCallback for the reply and the sending client's name.
     */
    void onAcceptData(TransformData data, RemoteCallback callback, String sourceClient);
}
