/*
 * Client-side handle on one connected remote service, used for API calls and session calls over
 * binder. The constructor wraps the interface in an ApiIInterfaceProxy so binder death clears it.
 * It also decides once, from the service's version and the ralraRix version in extras, whether the
 * chain-aware calls are used. apiInvoke makes a blocking binder call and reads whatever response
 * its local callback received by then. apiInvokeAsync passes a stub that forwards the remote
 * response to the caller's ApiCallback. postToService, registerClient and unRegisterClient go
 * through a per-package IServiceSession and do nothing when chain support is off.
 */
package com.transsion.apiinvoke.ipc.connect;

import android.os.Bundle;
import android.os.RemoteException;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.InvokeChain;
import com.transsion.apiinvoke.invoke.TransformData;
import com.transsion.apiinvoke.invoke.api.ApiCallback;
import com.transsion.apiinvoke.invoke.api.ApiInterface;
import com.transsion.apiinvoke.invoke.interceptor.InvokeInterceptor;
import com.transsion.apiinvoke.ipc.ICommonServiceInterface;
import com.transsion.apiinvoke.ipc.IRemoteCallback;
import com.transsion.apiinvoke.ipc.IRemoteInterceptor;
import com.transsion.apiinvoke.ipc.IServiceClient;
import com.transsion.apiinvoke.ipc.IServiceSession;
import com.transsion.apiinvoke.ipc.ParcelInvokeChain;
import com.transsion.apiinvoke.ipc.ParcelRequest;
import com.transsion.apiinvoke.ipc.ParcelResponse;
import com.transsion.apiinvoke.ipc.ParcelTransformData;
import com.transsion.apiinvoke.ipc.utils.ApiInvokeUtils;

/**
 * 远端接口调用代理类，包含远端调用相关事务
 *
 * @see IRemoteConnection#getServiceInterface()
 */
public class RealApiInterface implements ApiInterface, ServiceClientInterface, CommonServiceInterfaceGet {
    private static final String TAG = "RealApiInterface";

    // ralraRix 版本获取key
    public static final String RALRARIX_VERSION_KEY = "ralraRixVersion";

    /**
     * Cleared by onDestroy. After that, calls report a connect fault, return null or false, or do
     * nothing.
     */
    private ApiIInterfaceProxy<ICommonServiceInterface> mServiceInterface;
    private final IRemoteInterceptor mRemoteInterceptor;

    private String ralraRixVersion = "";
    private String supportServiceVersion;
    /**
     * Computed once in the constructor. A later change in either version is not seen.
     */
    private boolean supportInvokeChain;
    private final String channelName;
    private Bundle extras;


    public RealApiInterface(ICommonServiceInterface iCommonServiceInterface, ApiIInterfaceProxy.Callback callback,
                            InvokeInterceptor remoteInterceptor, Bundle extras, String channelName) {
        mServiceInterface = new ApiIInterfaceProxy<>(iCommonServiceInterface, callback);
        mRemoteInterceptor = new LocalRemoteInterceptor(remoteInterceptor);
        this.channelName = channelName;
        try {
            this.extras = extras;
            // Both fallbacks equal the "1.5.00" threshold that supportInvokeChain compares
            // against. Any Throwable here, including a RemoteException from getServiceVersion,
            // leaves supportServiceVersion at that fallback.
            ralraRixVersion = extras != null ? extras.getString(RALRARIX_VERSION_KEY, "1.5.00") : "1.5.00";
            supportServiceVersion = iCommonServiceInterface.getServiceVersion();
        } catch (Throwable throwable) {
            ApiInvokeLog.logWarning(TAG, "get supportServiceVersion error, RemoteException");
            supportServiceVersion = "1.5.00";
        }
        // Must run after both version fields are set, because supportInvokeChain reads them.
        supportInvokeChain = supportInvokeChain();

        ApiInvokeLog.logInfo(TAG, "RealApiInterface create::" + " ralraRixVersion " + ralraRixVersion + " supportServiceVersion "
                + supportServiceVersion + " supportInvokeChain " + supportInvokeChain + " channelName " + this.channelName);
    }

    /**
     * 获取有效的api session接口服务
     *
     * @param packageName 绑定的包名
     * @return api session接口服务
     * @see com.transsion.apiinvoke.ipc.session.server.SessionServer
     */
    private synchronized IServiceSession getValidApiSessionService(String packageName) {
        // Synchronized on this instance, so session lookups run one at a time. It returns null
        // when the proxy is cleared or dead, when the interface is gone, or when chain support is
        // off. A RemoteException from getSession is printed and also yields null.
        if (!isBinderAlive()) {
            ApiInvokeLog.logInfo(TAG, "postToService isBinderAlive false");
            return null;
        }
        ICommonServiceInterface serviceInterface = mServiceInterface.getInterface();
        if (serviceInterface == null) {
            ApiInvokeLog.logWarning(TAG, "postToService serviceInterface == null");
            return null;
        }
        try {
            if (!supportInvokeChain) {
                ApiInvokeLog.logWarning(TAG, "getValidApiSessionService supportInvokeChain false");
                return null;
            }
            return serviceInterface.getSession(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public ApiResponse apiInvoke(ApiRequest apiRequest, InvokeChain chain) {
        // Checked before any binder call, so a destroyed or dead connection gets
        // serviceConnectFault rather than an exception.
        if (mServiceInterface == null || !mServiceInterface.isConnected()) {
            return ApiResponse.serviceConnectFault(apiRequest.getApiName());
        }

        try {
            // Local stub that only stores the response it receives.
            RemoteCallbackWrapper callback = new RemoteCallbackWrapper();
            ICommonServiceInterface serviceInterface = mServiceInterface.getInterface();
            boolean serviceCall = supportInvokeChain ?
                    serviceInterface.serviceCallWithChain(new ParcelRequest(apiRequest), new ParcelInvokeChain(chain), callback)
                    : serviceInterface.serviceCall(new ParcelRequest(apiRequest), callback);
            // mResult is read right after the remote method returns, so only a response delivered
            // before then is seen. A null result becomes a success with no data. A false return
            // falls through to serviceConnectFault below.
            if (serviceCall) {
                ParcelResponse result = callback.mResult;
                return result == null ? ApiResponse.success(null) : result.getResponse();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the binder call becomes knowError, carrying the API name and
            // method.
            return ApiResponse.knowError(apiRequest.getApiName(), apiRequest.getApiMethod(), e);
        }
        return ApiResponse.serviceConnectFault(apiRequest.getApiName());
    }

    /**
     * 进行远端接口call调用
     *
     * @param apiRequest 关于接口调用的数据相关
     * @param callback   接口调用结果回调
     * @see ICommonServiceInterface#serviceCall(ParcelRequest, IRemoteCallback)
     */
    @Override
    public void apiInvokeAsync(ApiRequest apiRequest, InvokeChain chain, ApiCallback callback) {
        // When disconnected this reports a connect fault through the callback and returns.
        if (mServiceInterface == null || !mServiceInterface.isConnected()) {
            if (callback != null) {
                callback.response(ApiResponse.serviceConnectFault(apiRequest.getApiName()));
            }
            return;
        }
        try {
            ICommonServiceInterface serviceInterface = mServiceInterface.getInterface();
            // Forwards each response the remote side sends to the caller's callback. No result is
            // read here; the method returns as soon as the binder call does.
            ApiInvokeRemoteCallbackStub apiCallbackProxy = new ApiInvokeRemoteCallbackStub(callback);

            if (supportInvokeChain) {
                serviceInterface.serviceCallWithChain(new ParcelRequest(apiRequest), new ParcelInvokeChain(chain), apiCallbackProxy);
            } else {
                serviceInterface.serviceCall(new ParcelRequest(apiRequest), apiCallbackProxy);
            }

        } catch (Exception e) {
            // Failures on this path are reported as invokeRemoteError, while apiInvoke reports
            // knowError.
            if (callback != null) {
                callback.response(ApiResponse.invokeRemoteError(apiRequest.getApiName(), apiRequest.getApiMethod()));
            }
        }
    }

    /**
     * 获取远端可交互的接口
     *
     * @return ICommonServiceInterface
     * @see IRemoteConnection#getServiceInterface()
     */
    @Override
    public ICommonServiceInterface getInterface() {
        // Null after onDestroy, or after the binder died and the proxy removed its reference.
        ApiIInterfaceProxy<ICommonServiceInterface> serviceInterface = mServiceInterface;
        return serviceInterface != null ? serviceInterface.getInterface() : null;
    }


    /**
     * 本地stub绑定是否存活
     */
    public boolean isBinderAlive() {
        ApiIInterfaceProxy<ICommonServiceInterface> serviceInterface = mServiceInterface;
        return serviceInterface != null && serviceInterface.isConnected();
    }

    /**
     * 当前stub销毁
     */
    public void onDestroy() {
        // Only drops the proxy reference. Afterwards isBinderAlive is false and every call takes
        // its disconnected branch.
        ApiInvokeLog.logWarning(TAG, "onDestroy");
        if (mServiceInterface != null) {
            mServiceInterface = null;
        }
    }


    @Override
    public boolean postToService(String service, TransformData postData, ApiCallback callback) {
        try {
            if (!supportInvokeChain) {
                ApiInvokeLog.logInfo(TAG, "service version not support  postToService channelName " + channelName);
                return false;
            }
            // The service argument is the package name used for the session lookup.
            IServiceSession validApiSessionService = getValidApiSessionService(service);
            ApiInvokeLog.logInfo(TAG, "postToService serviceSession " + validApiSessionService + " channelName " + channelName);
            if (validApiSessionService != null) {
                // A fresh InvokeChain built from this channel's name travels with the data.
                InvokeChain invokeChain = InvokeChain.obtain().autoChain(channelName);
                // Returns the remote postClientData result. Responses reach the given callback
                // through the forwarding stub.
                return validApiSessionService.postClientData(new ParcelTransformData<>(postData), new ParcelInvokeChain(invokeChain), new ApiInvokeRemoteCallbackStub(callback));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean registerClient(String serviceChannel, IServiceClient client) {
        try {
            if (!supportInvokeChain) {
                ApiInvokeLog.logInfo(TAG, "registerClient service version not support serviceChannel " + serviceChannel);
                return false;
            }
            // Same session lookup as postToService, keyed by serviceChannel.
            IServiceSession validApiSessionService = getValidApiSessionService(serviceChannel);
            if (validApiSessionService != null) {
                InvokeChain invokeChain = InvokeChain.obtain().autoChain(channelName);
                return validApiSessionService.register(client, new ParcelInvokeChain(invokeChain));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 是否支持 invokeChain 调用（版本不低于 1.5.00）
     * 如果本地或者远端任意一方 版本不支持 则都不支持
     */
    public boolean supportInvokeChain() {
        return ApiInvokeUtils.compareVersion(supportServiceVersion, "1.5.00") >= 0
                && ApiInvokeUtils.compareVersion(ralraRixVersion, "1.5.00") >= 0;
    }

    @Override
    public void unRegisterClient(String serviceChannel, IServiceClient client) {
        try {
            if (!supportInvokeChain) {
                ApiInvokeLog.logInfo(TAG, "unRegisterClient service version not support  serviceChannel " + serviceChannel);
                return;
            }
            IServiceSession validApiSessionService = getValidApiSessionService(serviceChannel);
            if (validApiSessionService != null) {
                // The outcome of unRegister is not reported to the caller. A RemoteException is
                // printed and swallowed.
                validApiSessionService.unRegister(client);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将远端回调结果转发给本地 ApiCallback
     */
    private static class ApiInvokeRemoteCallbackStub extends IRemoteCallback.Stub {
        /**
         * May be null, in which case responses are logged and then dropped.
         */
        private ApiCallback mCallback;

        private ApiInvokeRemoteCallbackStub(ApiCallback callback) {
            mCallback = callback;
        }

        @Override
        public void response(ParcelResponse response) throws RemoteException {
            ApiInvokeLog.logInfo(TAG, "ApiInvokeRemoteCallbackStub, Receive response...");
            ApiCallback callback = mCallback;
            if (callback != null) {
                callback.response(response.getResponse());
            }
        }
    }

    /**
     * Keeps only the latest response. apiInvoke reads it once, right after its synchronous call
     * returns.
     */
    private static class RemoteCallbackWrapper extends IRemoteCallback.Stub {
        ParcelResponse mResult;

        @Override
        public void response(ParcelResponse response) throws RemoteException {
            mResult = response;
        }
    }
}
