package com.transsion.apiinvoke.ipc.session.server;

import com.transsion.apiinvoke.invoke.TransformData;
import com.transsion.apiinvoke.ipc.IRemoteCallback;
import com.transsion.apiinvoke.ipc.IServiceSession;

/** The service side of the sessions clients open: pushes data to them. */
public interface ISServiceAcceptor {
    /**
     * Takes the binder-level IRemoteCallback, not the RemoteCallback wrapper.
     */
    boolean sendData(TransformData data, IRemoteCallback callback);

    IServiceSession sessionService();
}
