/*
 * Client end of a binder session. openRemoteSession keeps one SessionClient per service key in a
 * static map. It gets an IServiceSession from the connected service, and the constructor registers
 * this stub with it under the client name so the server can push data back. Each incoming
 * onReceiveData goes to every added listener, while postToServer sends the other way and routes
 * the reply through LocalRemoteCallback. release clears listeners, drops the cache entry and nulls
 * the remote, so later postToServer calls answer with an error and isRemoteAlive returns false.
 */
package com.transsion.apiinvoke.ipc.session.client;

import android.os.IInterface;
import android.os.RemoteException;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.TransformData;
import com.transsion.apiinvoke.ipc.ApiServiceConnect;
import com.transsion.apiinvoke.ipc.ICommonServiceInterface;
import com.transsion.apiinvoke.ipc.IRemoteCallback;
import com.transsion.apiinvoke.ipc.IServiceClient;
import com.transsion.apiinvoke.ipc.IServiceSession;
import com.transsion.apiinvoke.ipc.ParcelResponse;
import com.transsion.apiinvoke.ipc.ParcelTransformData;
import com.transsion.apiinvoke.ipc.session.server.ServerCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionClient extends IServiceClient.Stub {
    /**
     * Keyed by the moduleServiceKey object itself, holding at most one client per key; entries
     * leave only through openRemoteSession when the binder is dead, or through release.
     */
    private static final Map<Object, SessionClient> mRemoteLocalStub = new ConcurrentHashMap<>();
    /**
     * Set once in the constructor and nulled by release; readers that may race with release copy
     * it to a local first.
     */
    private IServiceSession mRemote;
    private final List<OnSessionDataListener> mCallbacks;
    private static final String TAG = "SessionClient";
    /**
     * The service key's toString, used in log lines and handed to listeners in onDisconnect;
     * release nulls it.
     */
    private String mRemoteDesc;
    /**
     * Session name sent to the server on register, unregister and registration checks;
     * CommonServiceSessionAcceptor keys its client map by this name, so a second client with the
     * same name replaces the first.
     */
    private String mClient;

    public SessionClient(IServiceSession remote, String remoteDesc, String client) {
        this.mRemote = remote;
        this.mRemoteDesc = remoteDesc;
        this.mCallbacks = new CopyOnWriteArrayList<>();
        this.mClient = client;
        // Registration runs before the caller can add any listener, so data pushed right away
        // loops over an empty list and reaches no one.
        register(this);
    }

    /**
     * Reached only through disconnect(); it notifies listeners but leaves the binder registration
     * and the static cache as they are.
     */
    private void dispatchDisconnect() {
        synchronized(mCallbacks) {
            for(OnSessionDataListener listener : mCallbacks) {
                listener.onDisconnect(mRemoteDesc);
            }
        }

        ApiInvokeLog.logWarning(TAG, "disconnect from remote service; remote " + this.mRemoteDesc + ":" + this.mCallbacks.size());
    }

    private void dispatchReceiveData(ParcelTransformData data, IRemoteCallback responseCallback) {
        synchronized(mCallbacks) {
            for(OnSessionDataListener listener : mCallbacks) {
                // Each listener gets its own RemoteCallback around the same server reply channel,
                // so with two listeners the server can receive two replies.
                listener.onReceived(data.getData(), new RemoteCallback(responseCallback));
            }
        }

        ApiInvokeLog.logWarning(TAG, "onReceiveData from remote service; remote " + this.mRemoteDesc + ":" + this.mCallbacks.size());
    }

    /**
     * Returns the cached client for the key, or builds one only if the service binder is alive.
     * Returns null when the binder is missing or dead, or when getSession throws. A cached client
     * whose remote has died is dropped and built again.
     */
    public static SessionClient openRemoteSession(Object moduleServiceKey, String client) {
        Map<Object, SessionClient> clientMap = mRemoteLocalStub;
        SessionClient remoteClient = clientMap.get(moduleServiceKey);
        if (remoteClient != null && !remoteClient.isRemoteAlive()) {
            // The two-argument remove deletes the entry only if it still maps to this dead
            // instance, so a fresh client put by another thread survives.
            clientMap.remove(moduleServiceKey, remoteClient);
            remoteClient = null;
        }
        if (remoteClient == null) {
            ICommonServiceInterface connectToRemote = ApiServiceConnect.getInstance().getServiceInterface(moduleServiceKey);
            if (connectToRemote != null && connectToRemote.asBinder().isBinderAlive()) {
                //远程连接可用
                try {
                    IServiceSession sessionService = connectToRemote.getSession(client);
                    //使用远程的session创建本地session
                    remoteClient = new SessionClient(sessionService, moduleServiceKey.toString(), client);
                    clientMap.put(moduleServiceKey, remoteClient);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        return remoteClient;
    }

    private void register(IServiceClient client) {
        try {
            // A RemoteException is only printed, so the constructor still finishes and the client
            // is cached even when the server never saw the registration.
            mRemote.registerClient(client, mClient);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        ApiInvokeLog.logWarning(TAG, "register client ." + mRemoteDesc);
    }

    public void addListener(OnSessionDataListener listener) {
        synchronized(mCallbacks) {
            // Null and equal duplicates are ignored, so adding the same listener twice still gives
            // it one call per event.
            if (listener != null && !mCallbacks.contains(listener)) {
                mCallbacks.add(listener);
            }
        }
    }

    public void clearListener() {
        synchronized(mCallbacks) {
            mCallbacks.clear();
        }
    }

    public void disconnect() {
        dispatchDisconnect();
    }

    public boolean isClientRegistered() {
        try {
            // False also comes back when the call throws, so false cannot tell "not registered"
            // apart from "remote unreachable".
            return mRemote.isClientRegistered(mClient);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isRemoteAlive() {
        // The local copy keeps a concurrent release from nulling mRemote between the null check
        // and asBinder().
        IInterface remote = mRemote;
        return remote != null && remote.asBinder().isBinderAlive();
    }

    public void onReceiveData(ParcelTransformData data, IRemoteCallback responseCallback) {
        dispatchReceiveData(data, responseCallback);
    }

    public void postToServer(TransformData data, ServerCallback callback, String sourceClient) {
        if (mRemote == null) {
            // Answers at once with code -1 rather than throwing, so callers always get a response
            // through the callback.
            callback.onResponse(ApiResponse.onError(-1, "remote is null"));
            return;
        }
        try {
            ApiInvokeLog.logInfo(TAG, "postToServer: " + (data != null));
            // If the remote call throws, the exception is printed and the callback gets an error.
            mRemote.onAcceptClientData(new ParcelTransformData<>(data),
                    new LocalRemoteCallback(callback), sourceClient);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onResponse(ApiResponse.onError(-1, "remote call failed"));
        }
    }

    public void release() {
        clearListener();
        // Removes the first cache entry whose value is this instance, whatever its key, so a later
        // openRemoteSession builds a new client.
        mRemoteLocalStub.values().remove(this);
        mRemote = null;

        ApiInvokeLog.logWarning(TAG, "release remote service; remote " + this.mRemoteDesc);
        mRemoteDesc = null;
    }

    public void removeListener(OnSessionDataListener listener) {
        synchronized(mCallbacks) {
            if (listener != null && mCallbacks.contains(listener)) {
                mCallbacks.remove(listener);
            }
        }
    }

    public void unRegister() {
        try {
            mRemote.unRegisterClient(mClient);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        ApiInvokeLog.logWarning(TAG, "unRegister client ." + mRemoteDesc);
    }

    /**
     * Binder stub handed to the server with each post; a null reply is turned into
     * ApiResponse.empty(-1) before reaching the ServerCallback.
     */
    private static class LocalRemoteCallback extends IRemoteCallback.Stub {
        private ServerCallback mCallback;

        public LocalRemoteCallback(ServerCallback callback) {
            mCallback = callback;
        }

        @Override
        public void response(ParcelResponse response) throws RemoteException {
            ApiInvokeLog.logInfo(TAG, "response: " + (response != null));
            mCallback.onResponse(response != null ? response.getResponse() : ApiResponse.empty(-1));
        }
    }
}
