/*
 * Service-side binder base that takes parcelled requests and hands each one to the subclass's
 * dispatchCall. The ResponseCallback it passes along parcels the ApiResult back to the client. It
 * reports version "1.5.60", so clients at or above 1.5.00 call invokeWithChain, which screens the
 * path through the InterceptorManager singleton first. getServiceHandle resolves the per-channel
 * ServiceSessionManager.
 */
package app.remote;

import android.os.RemoteException;

import app.channel2.ApiRequest;
import app.channel2.ApiResult;
import app.channel2.PathChain;
import app.parcel.ApiInvokeBinder;
import app.parcel.ParcelCallback;
import app.parcel.ServiceHandle;

import com.transsion.apiinvoke.ipc.ParcelInvokeChain;
import com.transsion.apiinvoke.ipc.ParcelRequest;
import com.transsion.apiinvoke.ipc.ParcelResponse;

import logging2.ApiLogger;

import api.ResultCallback;

import interceptor.InterceptorManager;

/**
 * 远端处理
 *
 */
public abstract class RemoteApiStub extends ApiInvokeBinder.Stub {

	private static final String TAG = "b";

	@Override
	public String getServiceVersion() {
		return "1.5.60";
	}

	@Override
	public ServiceHandle getServiceHandle(String channelName) {
		return ServiceSessionManager.getInstance(channelName);
	}

	@Override
	public boolean invokeWithChain(ParcelRequest request, ParcelInvokeChain chain,
					 ParcelCallback callback) {

		final ApiRequest apiRequest = request.getRequest();
		try {
			final PathChain path = chain.getChain();

			//先走拦截器过滤
			if (InterceptorManager.getInstance().processChain(path)) {
				ApiLogger.logInfo(TAG, "serviceCall processChain = true; routerUri" + apiRequest.getUri()
				);
				dispatchCall(apiRequest, path, new ResponseCallback(callback));
			} else {
				ApiLogger.logInfo(TAG, "serviceCall onRequestRemotePrevent routerUri" + apiRequest.getUri());

				// When the interceptor rejects the path, the client gets a permissionDenied result
				// and dispatchCall is not reached.
				if (callback != null) {
					callback.onResponse(new ParcelResponse<>(ApiResult.permissionDenied(apiRequest.getApiMethod(),
							apiRequest.getApiName())));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Returns true whether the request was dispatched, denied or hit a RemoteException; the
		// real outcome reaches the client only through the callback.
		return true;
	}

	@Override
	public boolean invoke(ParcelRequest request, ParcelCallback callback) {
		final ApiRequest apiRequest = request.getRequest();
		// The plain variant skips the interceptor and passes a null path, so dispatchCall
		// implementations must accept a null PathChain.
		dispatchCall(apiRequest, null, new ResponseCallback(callback));
		return true;
	}

	/**
	 * Implementations deliver their answer by calling callback.onResult, which sends it across the
	 * binder to the client.
	 */
	protected abstract void dispatchCall(ApiRequest request, PathChain path, ResultCallback callback);

	/**
	 * 相应回调
	 *
	 */
	private static class ResponseCallback implements ResultCallback {
		private ParcelCallback callback;

		private ResponseCallback(ParcelCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onResult(ApiResult result) {
			try {
				// A null client callback drops the result, and a RemoteException while replying is
				// printed and swallowed.
				if (callback != null) {
					callback.onResponse(new ParcelResponse<>(result));
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}
}
