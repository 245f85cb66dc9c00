/*
 * Binder stub the remote side calls to ask this process to approve an invocation path: it passes
 * the unwrapped PathChain to the Interceptor given at construction and returns that verdict.
 */
package app.remote;

import android.os.RemoteException;

import app.parcel.ChainBinder;

import com.transsion.apiinvoke.ipc.ParcelInvokeChain;

import logging2.ApiLogger;

import interceptor.Interceptor;

/**
 *  拦截服务
 */

public class ChainProcessor extends ChainBinder.Stub {

    private static final String TAG = "c";

    private Interceptor interceptorManager;


    public ChainProcessor(Interceptor interceptorManager) {
        this.interceptorManager = interceptorManager;
    }

    @Override
    public boolean processChain(ParcelInvokeChain processChain) throws RemoteException {

        // Starts as true, so a null chain is let through with only a warning logged.
        boolean result = true;

        if (processChain == null) {
            ApiLogger.logWarning(TAG, "processChain == null ");
        } else {
            ApiLogger.logInfo(TAG, "processChain >> " + processChain.getChain());
            //拦截器验证
             result = interceptorManager.processChain(processChain.getChain());
        }
        return result;
    }
}
