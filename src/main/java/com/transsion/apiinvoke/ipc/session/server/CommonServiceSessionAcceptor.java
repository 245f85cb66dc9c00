/*
 * Server end of a session shared by clients, keeping each registered IServiceClient in an
 * ApiIInterfaceProxy keyed by session name. sendData pushes one payload to every connected proxy,
 * and onAcceptClientData hands client data to the ServiceSessionHandle set through
 * setSessionListener. Registering an existing name calls remove() on the old proxy before
 * replacing it. The deprecated chain-based methods only log an error and return false or nothing.
 */
package com.transsion.apiinvoke.ipc.session.server;

import android.os.RemoteException;
import android.text.TextUtils;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.invoke.TransformData;
import com.transsion.apiinvoke.ipc.IRemoteCallback;
import com.transsion.apiinvoke.ipc.IServiceClient;
import com.transsion.apiinvoke.ipc.IServiceSession;
import com.transsion.apiinvoke.ipc.ParcelInvokeChain;
import com.transsion.apiinvoke.ipc.ParcelTransformData;
import com.transsion.apiinvoke.ipc.connect.ApiIInterfaceProxy;
import com.transsion.apiinvoke.ipc.session.client.RemoteCallback;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CommonServiceSessionAcceptor extends IServiceSession.Stub implements ISServiceAcceptor {
    /**
     * ConcurrentHashMap lets sendData walk the names while binder threads register or unregister;
     * it rejects null keys, so a null session name in registerClient or isClientRegistered throws
     * NullPointerException.
     */
    private final Map<String, ApiIInterfaceProxy<IServiceClient>> clientMap = new ConcurrentHashMap<>(4);

    private static final String TAG = "CommonServiceAcceptor";

    /**
     * Null until setSessionListener runs, and incoming client data is dropped while it stays null.
     */
    private ServiceSessionHandle mSessionHandle;

    @Override
    public boolean isClientRegistered(String sourceClient) {
        return clientMap.containsKey(sourceClient);
    }

    @Override
    public final void onAcceptClientData(ParcelTransformData data, IRemoteCallback callback, String sourceClient) {
        // Null data returns without touching the callback, so the client's ServerCallback is never
        // answered for that post.
        if (data == null) return;
        try {
            ApiInvokeLog.logWarning(TAG, "onAcceptData: sessionName " + sourceClient + " withCallback " + (callback != null));
            ServiceSessionHandle handle = mSessionHandle;
            // The handle is read once into a local so a concurrent setSessionListener cannot swap
            // it mid-call; a null callback is still wrapped and passed on.
            if (handle != null) handle.onAcceptData(data.getData(), new RemoteCallback(callback), sourceClient);
        } catch (Exception e) {
            // Exceptions thrown by the handle are only printed and never reach the calling client.
            e.printStackTrace();
        }
    }

    @Deprecated
    @Override
    public boolean postClientData(ParcelTransformData data, ParcelInvokeChain chain, IRemoteCallback callback) {
        ApiInvokeLog.logError(TAG, "postClientData, called wrong api ");
        return false;
    }

    @Deprecated
    @Override
    public boolean register(IServiceClient client, ParcelInvokeChain chain) {
        ApiInvokeLog.logError(TAG, "register, called wrong api, use registerClient instead");
        return false;
    }

    @Override
    public boolean registerClient(IServiceClient client, String sessionName) {
        if (client == null) {
            ApiInvokeLog.logInfo(TAG, "client == null ");
            return false;
        }

        ApiIInterfaceProxy<IServiceClient> old = clientMap.get(sessionName);
        // Calls remove() on the previous proxy before the new one takes the name.
        if (old != null) old.remove();
        clientMap.put(sessionName, new ApiIInterfaceProxy<>(client));
        ApiInvokeLog.logInfo(TAG, "registerClient sessionName " + sessionName);
        return true;
    }

    @Override
    public boolean sendData(TransformData data, IRemoteCallback callback) {
        if (data == null) {
            ApiInvokeLog.logWarning(TAG, "sendData error null data");
            return false;
        }
        Set<String> sessions = clientMap.keySet();
        if (sessions.isEmpty()) {
            ApiInvokeLog.logWarning(TAG, "sendData client is null");
            return false;
        }

        boolean sent = false;
        // The key set is a live view, so a name unregistered during the loop yields null from get,
        // hence the null check below.
        for (String sessionName : sessions) {
            ApiIInterfaceProxy<IServiceClient> proxies = clientMap.get(sessionName);
            // Proxies that are not connected are skipped but stay in the map until
            // unRegisterClient removes them.
            if (proxies != null && proxies.isConnected()) {
                IServiceClient client = proxies.getInterface();
                try {
                    if (client != null) {
                        // Every client gets the same callback, so with two connected clients the
                        // caller's callback can be answered twice.
                        client.onReceiveData(new ParcelTransformData<>(data), callback);
                        sent = true;
                    }
                    ApiInvokeLog.logWarning(TAG, "sendData success to client " + sessionName);
                } catch (RemoteException e) {
                    ApiInvokeLog.logError(TAG, "sendData error " + e.getMessage());
                }
            }
        }
        // A client whose call fails is passed over; true once at least one client took the data.
        return sent;
    }

    @Override
    public IServiceSession sessionService() {
        // Returns this stub as the session binder; SessionServer calls this to check whether a
        // session is connected.
        return this;
    }

    public void setSessionListener(ServiceSessionHandle handle) {
        mSessionHandle = handle;
    }

    @Deprecated
    @Override
    public void unRegister(IServiceClient client) {
        ApiInvokeLog.logError(TAG, "unRegister, called wrong api, use unRegisterClient instead");
    }

    @Override
    public void unRegisterClient(String sessionName) {
        // Null or empty names are ignored, so nothing is removed.
        if (TextUtils.isEmpty(sessionName)) {
            ApiInvokeLog.logInfo(TAG, "unRegister sessionName == null ");
            return;
        }
        ApiIInterfaceProxy<IServiceClient> old = clientMap.get(sessionName);
        if (old != null) {
            old.remove();
            clientMap.remove(sessionName);
            ApiInvokeLog.logInfo(TAG, "unRegisterClient sessionName " + sessionName);
        }
    }
}
