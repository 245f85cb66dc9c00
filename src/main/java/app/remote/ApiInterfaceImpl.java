/*
 * Client-side proxy that sends API requests over a binder to a remote service and passes each
 * result to a local ResultCallback. The constructor reads the client version from the extras
 * Bundle and asks the binder for the service version. It then decides once whether both are at
 * least 1.5.00, which picks invokeWithChain (sending the caller's PathChain for interception) over
 * plain invoke. The binder lives in a ServiceHolder so invoke can check that it is alive first.
 * Remote replies come back through ApiCallbackStub, which unwraps the ParcelResponse for the
 * caller.
 */
package app.remote;

import android.os.Bundle;
import android.os.RemoteException;

import app.channel2.ApiRequest;
import app.channel2.ApiResult;
import app.channel2.PathChain;
import app.parcel.ApiInvokeBinder;
import app.parcel.ChainBinder;
import app.parcel.ParcelCallback;

import com.transsion.apiinvoke.ipc.ParcelInvokeChain;
import com.transsion.apiinvoke.ipc.ParcelRequest;
import com.transsion.apiinvoke.ipc.ParcelResponse;

import logging2.ApiLogger;

import api.ApiInterface;
import api.ResultCallback;

import interceptor.Interceptor;

import version.VersionUtils;

/**
 * {@link api.ApiInterface} 接口真实实例
 *
 */
public class ApiInterfaceImpl implements ApiInterface {

	/**
	 * Set to null by destroy, and invoke and isServiceBound treat null as disconnected, so after
	 * destroy every invoke yields a remoteInvokeError result.
	 */
	private ServiceHolder<ApiInvokeBinder> serviceHolder;

	private final ChainBinder chainHandler;
	/**
	 * 通道名.
	 */
	private final String channelName;

	/**
	 * Computed once in the constructor from the two version fields and never recomputed
	 * afterwards.
	 */
	private boolean supportInvokeChain;

	private String ralraRixVersion = "";
	private String supportServiceVersion;

	private Bundle extras;

	public ApiInterfaceImpl(ApiInvokeBinder serviceBinder,
							ServiceHolder.DeathListener deathListener,
							Interceptor intercaptorManager, Bundle extras, String channelName) {
		serviceHolder = new ServiceHolder<>(serviceBinder, deathListener);
		chainHandler = new ChainProcessor(intercaptorManager);
		this.channelName = channelName;
		try {
			this.extras = extras;

			if (extras != null) {
				// A Bundle without the key counts as "1.5.00", so this side meets the chain
				// threshold by default.
				ralraRixVersion = extras.getString("ralraRixVersion",
						"1.5.00");
			} else {
				ralraRixVersion = "1.5.00";
			}

			//获取服务端版本
			supportServiceVersion = serviceBinder.getServiceVersion();

		} catch (Throwable e) {
			ApiLogger.logWarning("RealApiInterface",
					"get supportServiceVersion error, RemoteException");
			// Any failure reading the service version, such as a RemoteException from the binder,
			// falls back to "1.5.00", so the chain decision then rests on ralraRixVersion alone.
			supportServiceVersion = "1.5.00";
		}

		// Must run after both version fields are assigned, since supportsInvokeChain reads them.
		supportInvokeChain = supportsInvokeChain(); //是否支持拦截协议

		ApiLogger.logInfo("RealApiInterface", "RealApiInterface create:: ralraRixVersion "
						+ ralraRixVersion + " supportServiceVersion " + supportServiceVersion
						+ " supportInvokeChain " + supportInvokeChain
						+ " channelName " + channelName);
	}

	@Override
	public void invoke(ApiRequest apiRequest, PathChain pathChain, ResultCallback resultCallback) {
		// Reads the field once into a local so a concurrent destroy cannot null it between the
		// connection check and getService.
		final ServiceHolder<ApiInvokeBinder> holder = serviceHolder;
		if (holder != null && holder.isConnected()) {
			try {
				final ApiInvokeBinder serviceBinder = holder.getService();

				//服务调用
				ParcelCallback callback = new ApiCallbackStub(resultCallback);

				// For example, a service at "1.5.60" and a client at "1.5.00" both compare at or
				// above 1.5.00, so the chain variant is used.
				if (supportInvokeChain) {
					serviceBinder.invokeWithChain(new ParcelRequest<>(apiRequest),
							new ParcelInvokeChain(pathChain),
							callback);
				} else {
					serviceBinder.invoke(new ParcelRequest<>(apiRequest), callback);
				}
			} catch (Exception e) {
				// Any exception from the binder call becomes a remoteInvokeError result instead of
				// propagating; with a null callback the failure is silent.
				if (resultCallback != null) {
					resultCallback.onResult(ApiResult.remoteInvokeError(
							apiRequest.getApiMethod(), apiRequest.getApiName()));
				}
			}
		} else if (resultCallback != null) {
			// A disconnected or destroyed proxy still answers with a remoteInvokeError result, so
			// the caller is not left waiting.
			resultCallback.onResult(ApiResult.remoteInvokeError(
					apiRequest.getApiMethod(), apiRequest.getApiName()));
		}
	}

	public boolean supportsInvokeChain() {
		// True only when both versions compare at or above 1.5.00 under
		// VersionUtils.compareVersion.
		return VersionUtils.compareVersion(supportServiceVersion, "1.5.00") >= 0
				&& VersionUtils.compareVersion(ralraRixVersion, "1.5.00") >= 0;
	}

	public boolean isServiceBound() {
		return serviceHolder != null && serviceHolder.isConnected();
	}

	public void destroy() {
		ApiLogger.logWarning("RealApiInterface", "onDestroy");
		if (serviceHolder != null) {
			serviceHolder = null;
		}
	}

	/**
	 * {@link api.ApiInterface} 结果接受
	 */
	private static class ApiCallbackStub extends ParcelCallback.Stub {

		private ResultCallback callback;

		private ApiCallbackStub(ResultCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onResponse(ParcelResponse response) throws RemoteException {
			ApiLogger.logInfo("RealApiInterface",
					"ApiInvokeRemoteCallbackStub, Receive response...");
			// Copies the field to a local before the null check, and a null callback simply drops
			// the response.
			ResultCallback current = callback;
			if (current != null) {
				current.onResult(response.getResponse());
			}
		}
	}
}
