/*
 * Serves the binder interface on the service side. Incoming requests are unwrapped from their
 * parcel types and handed to a subclass's doInvokeApi. Results go back through the caller's
 * IRemoteCallback. serviceCallWithChain first runs the caller's invoke chain through
 * InterceptorManager.processChainV2 and invokes the API only when that response is a success.
 * Otherwise the interceptor's response, combined with the router URI, is sent straight back.
 * Session requests are answered from the SessionServer singleton's per-package acceptors.
 */
package com.transsion.apiinvoke.ipc.connect;

import android.os.RemoteException;

import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.InvokeChain;
import com.transsion.apiinvoke.invoke.api.ApiCallback;
import com.transsion.apiinvoke.invoke.interceptor.InterceptorManager;
import com.transsion.apiinvoke.ipc.ICommonServiceInterface;
import com.transsion.apiinvoke.ipc.IRemoteCallback;
import com.transsion.apiinvoke.ipc.IServiceSession;
import com.transsion.apiinvoke.ipc.ParcelInvokeChain;
import com.transsion.apiinvoke.ipc.ParcelRequest;
import com.transsion.apiinvoke.ipc.ParcelResponse;
import com.transsion.apiinvoke.ipc.session.server.ISServiceAcceptor;
import com.transsion.apiinvoke.ipc.session.server.SessionServer;

/**
 * 远程service接收远端接口调用请求基类，调用{@link #serviceCall(ParcelRequest, IRemoteCallback)} 则走本地调用
 * <p>
 * * @see #doInvokeApi(ApiRequest, InvokeChain, ApiCallback)
 *
 * @see ICommonServiceInterface
 */
public abstract class CommonServiceInterfaceStub extends ICommonServiceInterface.Stub {

    private static final String TAG = "CommonServiceInterfaceStub";

    @Override
    public String getServiceVersion() {
        // RealApiInterface compares this value with "1.5.00" to decide whether to use
        // serviceCallWithChain and the session calls. A value below that makes clients fall back
        // to plain serviceCall.
        return "1.5.141";
    }

    @Override
    public IServiceSession getSession(String packageName) {
        ISServiceAcceptor serviceAcceptor = SessionServer.getInstance().getAcceptor(packageName);
        // Null when no acceptor is registered for the package. The client's postToService and
        // registerClient then return false.
        return serviceAcceptor != null ? serviceAcceptor.sessionService() : null;
    }

    @Override
    public boolean serviceCall(ParcelRequest requestData, IRemoteCallback callback) {
        // No chain is passed, so doInvokeApi receives null. The method returns true once the
        // request is dispatched, whatever the outcome, and the result travels only through the
        // callback.
        doInvokeApi(requestData.getRequest(), null, new RemoteCallbackWrapper(callback));
        return true;
    }

    @Override
    public boolean serviceCallWithChain(ParcelRequest requestData, ParcelInvokeChain invokeChain,
                                        final IRemoteCallback callback) {
        ApiRequest apiRequest = requestData.getRequest();

        try {
            InvokeChain chain = invokeChain.invokeChain();
            // The chain the caller sent is evaluated here, before any API work. A refusal skips
            // doInvokeApi entirely.
            ApiResponse apiResponse = InterceptorManager.getInstance().processChainV2(chain);
            String routerUri = apiRequest.getRouterUri();
            if (apiResponse.isSuccess()) {
                ApiInvokeLog.logInfo(TAG, "serviceCall processChain = true; routerUri" + routerUri);
                doInvokeApi(apiRequest, chain, new RemoteCallbackWrapper(callback));
            } else {
                ApiInvokeLog.logInfo(TAG, "serviceCall onRequestRemotePrevent routerUri" + routerUri);
                if (callback != null) {
                    // The refusal response is sent directly. A RemoteException while sending it is
                    // printed, and true is still returned.
                    callback.response(new ParcelResponse(
                            apiResponse.applyMsg(routerUri)));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return true;
    }

    protected abstract void doInvokeApi(ApiRequest requestData, InvokeChain chain, ApiCallback callback);


    @Override
    public void updateApiSwitchConfig(String config) throws RemoteException {
        ApiInvokeLog.logWarning(TAG, "updateApiSwitchConfig config = " + config);
    }

    private static class RemoteCallbackWrapper implements ApiCallback {

        /**
         * May be null, in which case response drops the result.
         */
        private IRemoteCallback mCallback;


        private RemoteCallbackWrapper(IRemoteCallback callback) {
            mCallback = callback;
        }


        @Override
        public void response(ApiResponse response) {
            try {
                IRemoteCallback callback = mCallback;
                if (callback != null) {
                    callback.response(new ParcelResponse(response));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
