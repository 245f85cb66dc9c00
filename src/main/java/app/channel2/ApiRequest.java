package app.channel2;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import app.channel.ApiRouter;
import app.channel.ServiceChannel;
import app.result.CachedTask;
import app.result.ResultCallback;
import app.result.TaskDispatcher;
import logging2.ApiLogger;
import subscribe.Publisher;
import subscribe.SubscribeManager;

public class ApiRequest implements Serializable {

	private static final long serialVersionUID = -4375668187269167654L;
	
	public static class ApiRequestBuilder implements Serializable {

        private static final long serialVersionUID = -1297360453262066454L;
		
		private List<TypedValue2> parameters;
	    
		private String apiName;
		
		// api method name.
		private String apiMethod;
		
		// the channel name
		private String channel;
		
		// packageName
		private String packageName;
		
		// whether to retry when the target re-connects.
		private boolean retryOnReConnect;

		private boolean keepLiving = false;

		private long livingTime = 2 * 60 * 1000; // 2 minutes default

	    /**
	     * Null values are added, but an empty array is dropped, so later parameters move one
	     * position forward.
	     */
	    public <T> ApiRequestBuilder addParameter(T value){
	        TypedValue2 parameter = TypedValue2.wrap(value);
	        if (parameters == null) {
	            parameters = new ArrayList<TypedValue2>();
	        }
	        Class<?> valueType = value != null ? value.getClass() : null;
	        if (valueType != null && valueType.isArray()) {
	            if (Array.getLength(value) != 0) {// skip empty arrays
	                parameters.add(parameter);
	            }
	        } else {
	            parameters.add(parameter);
	        }
	        return this;
	    }
		
		public ApiRequestBuilder setApiMethod(String apiMethod) {
			this.apiMethod = apiMethod;
			return this;
		}
		public ApiRequestBuilder setApiName(String apiName) {
			this.apiName = apiName;
			return this;
		}
		
		public ApiRequest build() {
			return new ApiRequest(this);
		}
		
		public ApiRequestBuilder setChannel(String channel) {
			this.channel = channel;
			return this;
		}
		
		public ApiRequestBuilder setPackageName(String packageName) {
			this.packageName = packageName;
			return this;
		}
		
		/**
		 * Elements are added as given, including nulls and empty arrays, unlike addParameter.
		 */
		public ApiRequestBuilder addParameters(TypedValue2[] parameters) {
	        if (parameters == null || parameters.length == 0) {
	            return this;
	        }
	        if (this.parameters == null) {
	            this.parameters = new ArrayList<TypedValue2>();
	        }
	        for (TypedValue2 param : parameters) {
	            this.parameters.add(param);
	        }
            return this;
		}
		
	}
	
	private  final ApiRequestBuilder mBuilder;
	
	public void disableRetry() {
		mBuilder.retryOnReConnect = false;
	}
	
	private  final ApiTarget mRouterUri;
	
	public  String getApiName() {
		// Returns the target's method as the API name; the two getters return each other's field.
		return mRouterUri.getApiMethod();
	}
	
	public  String getApiMethod() {
		return mRouterUri.getApiName();
	}

	private void notifyResult(ResultCallback resultCallback, ApiResult result){
    	if (resultCallback != null) {
    		resultCallback.onResult(result);
    	}
		
		// Reported as successful even for error results; the outcome is carried in the result
		// itself.
		reportResult(result, true);
	}
	
	/**
     * whether to retry on re-connect.
     */ 
	public  boolean isRetryOnReConnect(){
		return mBuilder.retryOnReConnect;
	}
    
    public  String getChannel() {
		return mBuilder.channel;
	}
    
    public  TypedValue2[] getParameters() {
		if (mBuilder.parameters == null) {
			return null;
		}
	    return mBuilder.parameters.toArray(new TypedValue2[mBuilder.parameters.size()]);
	}
    
    public  String getUri(){
		return mRouterUri.toString();
	}
    
    /**
     * Synchronized, so one request object runs only one execute or publishData at a time.
     */
    public synchronized void execute(ResultCallback resultCallback) {

		reportState(true);
		// resolve and get the assigned invoker.
		TaskDispatcher resolve = ApiRouter.getInstance().resolveFirstChannel(mBuilder.channel, mBuilder.apiName);

		
		if ( resolve == null) {
			// channel cannot be found.
			ApiResult result = ApiResult.channelNotFound(getChannel(), getApiMethod());
			
			if(resultCallback != null){
				resultCallback.onResult(result);
			}
			
			// A channel that cannot be found still ends the record opened by reportState.
			reportResult(result, true);
			return ;
		}
		
		// do invoke with result responder.

		resolve.execute(this, PathChain.obtain(), (result)->{
			notifyResult(resultCallback, result);
		});
		
	}

    private void reportResult(ApiResult result, boolean success){
        com.transsion.apiinvoke.monitor.InvokeMonitor.getInstance().finishRecord(this, result, success);
    }

    private void reportData(String matcher, Serializable data){
        com.transsion.apiinvoke.monitor.InvokeMonitor.getInstance().startAsyncRecord(this, matcher, data);
    }
    
    private void reportState(boolean start) {
    	com.transsion.apiinvoke.monitor.InvokeMonitor.getInstance().startRecord(this, start);
    }
    
    public String getPackageName() {
        return mBuilder.packageName;
    }
    
    public boolean publishData(String matcher, Serializable data) {

		synchronized (this) {
			
			reportData(matcher, data);

			List<TaskDispatcher> dispatchers = ApiRouter.getInstance().resolveAllChannels(mBuilder.channel, mBuilder.apiName);
			if (dispatchers.size() != 0) {
				ApiLogger.logInfo("ApiRequest", "channels size , " + dispatchers.size());
				Publisher.Channel channel = new Publisher.Channel(mBuilder.channel, mBuilder.apiName);
				CachedTask remoteTask = null;
				CachedTask localTask = null;

				List<TaskDispatcher> localDispatchers = new ArrayList<>();
				List<TaskDispatcher> remoteDispatchers = new ArrayList<>();

				// The router's list is locked while split, so it is not read while being changed.
				synchronized (dispatchers) {
					for (TaskDispatcher dispatcher : dispatchers) {
						// ServiceChannel dispatchers count as local; all others go through the
						// subscribe manager.
						if (dispatcher instanceof ServiceChannel) {
							localDispatchers.add(dispatcher);
						} else {
							remoteDispatchers.add(dispatcher);
						}
					}
				}

				PathChain responder = PathChain.obtain();

				for (TaskDispatcher dispatcher : localDispatchers) {
					localTask = dispatcher.findTask(channel);
					if (localTask != null) {
						localTask.deliver(
								Publisher.createFrom(channel, matcher), responder, data);
						ApiLogger.logInfo("ApiRequest", "do publishData to local, matcher = " + matcher);
					}
				}

				for (TaskDispatcher dispatcher : remoteDispatchers) {
					remoteTask = dispatcher.findTask(channel);
					// Skips a remote task that is the same object as the last local one, so it is
					// not delivered twice. Only the last local task is compared.
					if (remoteTask != null && remoteTask != localTask) {
						SubscribeManager.getInstance(channel).publishToChannel(remoteTask, responder, matcher, data);
						ApiLogger.logWarning("ApiRequest", "do publishData to remote " + matcher);
					}
				}
				reportResult(ApiResult.ofData(true), true);
				return true;
			}
			ApiLogger.logInfo("ApiRequest", "publishData, channels == 0, matcher = " + matcher);
			// No channel is recorded as channel not connected, and false is returned.
			reportResult(ApiResult.channelNotConnected(mBuilder.channel), true);
		}
		return false;
	}
    
    @Override
    public String toString() {
    	return mRouterUri.toString();
    };
    
    private ApiRequest(ApiRequestBuilder builder) {
    	this.mBuilder = builder;
    	this.mRouterUri = new ApiTarget(builder.apiName, builder.apiMethod);
	}
}
