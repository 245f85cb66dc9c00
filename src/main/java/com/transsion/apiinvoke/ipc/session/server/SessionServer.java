/*
 * Single process-wide router (holder idiom, built on first getInstance) for data the server pushes
 * to clients. Named acceptors come from addAcceptor, and one common acceptor stands in for any
 * name without its own. sendClient with a name targets one acceptor and sends an error response
 * when it reports no delivery. The nameless sendClient broadcasts to the common acceptor and every
 * named one, and every reply comes back through ServerCallbackRemote.
 */
package com.transsion.apiinvoke.ipc.session.server;

import android.os.IInterface;
import android.os.RemoteException;

import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.TransformData;
import com.transsion.apiinvoke.ipc.IRemoteCallback;
import com.transsion.apiinvoke.ipc.ParcelResponse;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionServer {
    private final CommonServiceSessionAcceptor mCommonAcceptor = new CommonServiceSessionAcceptor();
    /**
     * Null names throw NullPointerException in this map; adding a name again replaces its
     * acceptor.
     */
    private final Map<String, ISServiceAcceptor> acceptors = new ConcurrentHashMap<>();
    public static SessionServer getInstance() {
        return SessionServer.SessionServerHolder.INSTANCE;
    }

    public void addAcceptor(String name, ISServiceAcceptor acceptor) {
        if (acceptor != null) {
            acceptors.put(name, acceptor);
        }
    }

    public Set<String> allConnectClient() {
        // Live view of named acceptors only; clients known just to the common acceptor are not
        // listed.
        return acceptors.keySet();
    }

    public ISServiceAcceptor getAcceptor(String name) {
        ISServiceAcceptor acceptor = acceptors.get(name);
        // Unknown names fall back to the common acceptor, which then sends to all its connected
        // clients, not only to that name.
        return acceptor == null ? mCommonAcceptor : acceptor;
    }

    public boolean isClientConnected(String sessionName) {
        ISServiceAcceptor serviceAcceptor = acceptors.get(sessionName);
        // Only named acceptors count; a session served by the common acceptor reports false here.
        if (serviceAcceptor == null) return false;
        IInterface iInterface = serviceAcceptor.sessionService();
        if (iInterface == null) return false;
        return iInterface.asBinder().isBinderAlive();
    }

    public void removeAcceptor(String name) {
        acceptors.remove(name);
    }

    public void sendClient(TransformData data, ServerCallback callback, String sessionName) {
        ISServiceAcceptor acceptor = getAcceptor(sessionName);
        // A false from sendData (null data, no clients, none reachable) gives the callback an
        // error with code -1; otherwise replies arrive later through ServerCallbackRemote.
        if (acceptor == null || !acceptor.sendData(data, new ServerCallbackRemote(callback))) {
            if (callback != null) callback.onResponse(ApiResponse.onError(-1, "未找到客户端连接"));
        }
    }

    public void setCommonSessionHandle(ServiceSessionHandle handle) {
        mCommonAcceptor.setSessionListener(handle);
    }

    /**
     * Tolerates a null ServerCallback, and maps a null reply to ApiResponse.empty(-1).
     */
    private static class ServerCallbackRemote extends IRemoteCallback.Stub {
        private ServerCallback mCallback;

        public ServerCallbackRemote(ServerCallback callback) {
            mCallback = callback;
        }

        @Override
        public void response(ParcelResponse response) throws RemoteException {
            ServerCallback callback = mCallback;
            if (callback != null) callback.onResponse(response != null ? response.getResponse() : ApiResponse.empty(-1));
        }
    }

    private SessionServer() {
    }

    private static class SessionServerHolder {
        private static final com.transsion.apiinvoke.ipc.session.server.SessionServer INSTANCE = new com.transsion.apiinvoke.ipc.session.server.SessionServer();
    }

    public void sendClient(TransformData data, ServerCallback callback) {
        // Return values are ignored here, so unlike the named overload nobody hears when no client
        // received the data; each acceptor gets its own wrapper around the same callback.
        mCommonAcceptor.sendData(data, new ServerCallbackRemote(callback));
        Collection<ISServiceAcceptor> acceptors = this.acceptors.values();
        if (acceptors.isEmpty()) return;
        for (ISServiceAcceptor acceptor : acceptors) {
            acceptor.sendData(data, new ServerCallbackRemote(callback));
        }
    }
}
