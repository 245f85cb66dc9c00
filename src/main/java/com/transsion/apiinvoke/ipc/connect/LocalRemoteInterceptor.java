/*
 * Binder stub that lets a remote service run this process's interceptor over an invoke chain it
 * passes back. Each instance is built around either a V1 interceptor, which returns a boolean, or
 * a V2 interceptor, which returns an ApiResponse. The method for the kind not supplied takes its
 * pass-through branch.
 */
package com.transsion.apiinvoke.ipc.connect;

import android.os.RemoteException;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.interceptor.InvokeInterceptor;
import com.transsion.apiinvoke.invoke.interceptor.InvokeInterceptor2;
import com.transsion.apiinvoke.ipc.IRemoteInterceptor;
import com.transsion.apiinvoke.ipc.ParcelInvokeChain;
import com.transsion.apiinvoke.ipc.ParcelResponse;

/**
 * 远端拦截器，{@link CommonServiceInterfaceStub#serviceCallWithChain(ParcelRequest, ParcelInvokeChain, IRemoteCallback)}时
 * 进行本地拦截
 *
 * @see InterceptorManager#processChainV2(InvokeChain)
 */
public class LocalRemoteInterceptor extends IRemoteInterceptor.Stub {

    private static final String TAG = "LocalRemoteInterceptor";
    private InvokeInterceptor interceptor;
    private InvokeInterceptor2 interceptorV2;
    private ParcelResponse responseEmpty;

    public LocalRemoteInterceptor(InvokeInterceptor interceptor) {
        this.interceptor = interceptor;
    }


    @Override
    public boolean processChain(ParcelInvokeChain chain) throws RemoteException {
        // A missing chain or missing V1 interceptor lets the call through by returning true.
        if (chain == null || interceptor == null) {
            ApiInvokeLog.logWarning(TAG, "processChain or interceptor == null ");
            return true;
        }
        ApiInvokeLog.logInfo(TAG, "processChain >> " + chain.invokeChain());
        return interceptor.processChain(chain.invokeChain());
    }

    /**
     * V2 接口
     */
    public LocalRemoteInterceptor(InvokeInterceptor2 interceptor) {
        this.interceptorV2 = interceptor;
        // Returned whenever the chain or the V2 interceptor is missing. Only this constructor
        // assigns it, so on an instance built with a V1 interceptor, processChainV2 returns null.
        responseEmpty = new ParcelResponse<>(ApiResponse.success(Boolean.TRUE));
    }

    @Override
    public ParcelResponse processChainV2(ParcelInvokeChain chain) throws RemoteException {
        if (chain == null || interceptorV2 == null) {
            ApiInvokeLog.logWarning(TAG, "processChain or interceptorV2 == null ");
            return responseEmpty;
        }
        ApiInvokeLog.logInfo(TAG, "processChainV2 >> " + chain.invokeChain());
        ApiResponse intercept = interceptorV2.processChainV2(chain.invokeChain());

        // A V2 interceptor that returns null is turned into an empty response with code 503, so a
        // parcel is always sent back.
        if (intercept == null) {
            intercept = ApiResponse.empty(503);
        }
        return new ParcelResponse<>(intercept);
    }

}
