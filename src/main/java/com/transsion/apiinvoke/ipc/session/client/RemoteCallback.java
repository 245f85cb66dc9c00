/*
 * Sends an ApiResponse back across processes by wrapping it in a ParcelResponse and passing it to
 * the held IRemoteCallback binder.
 */
package com.transsion.apiinvoke.ipc.session.client;

import android.os.RemoteException;

import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.ipc.IRemoteCallback;
import com.transsion.apiinvoke.ipc.ParcelResponse;

/**
 * Answers data the service pushed to this client.
 */
public class RemoteCallback {
    private final IRemoteCallback mCallback;

    public RemoteCallback(IRemoteCallback callback) {
        mCallback = callback;
    }

    public void response(ApiResponse response) {
        // A null binder turns every response into a no-op.
        if (mCallback == null) {
            return;
        }
        try {
            mCallback.response(new ParcelResponse<>(response));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
