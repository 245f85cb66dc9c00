/*
 * Describes one API call (name, method, channel, package and parameters) that is set up through a
 * fluent Builder, which the request keeps and reads from instead of copying. invokeAsync looks up
 * an InvokeChannel in ApiChannel by channel and API name and hands the request to it. The response
 * goes to the caller's callback and then to ApiInvokeMonitor; if no channel is found, a
 * channel-not-found response is built on the spot. publishData sends a payload to every channel
 * registered under the same channel and API name. LocalChannel instances publish directly and all
 * others go through SubscribeManager. Both entry points lock on the request and report their
 * events to the monitor.
 */
package com.transsion.apiinvoke.invoke;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import app.channel2.ApiTarget;
import com.transsion.apiinvoke.channel.ApiChannel;
import com.transsion.apiinvoke.channel.LocalChannel;
import com.transsion.apiinvoke.common.ApiInvokeLog;
import com.transsion.apiinvoke.invoke.api.ApiCallback;
import com.transsion.apiinvoke.invoke.api.ApiPublisher;
import com.transsion.apiinvoke.invoke.api.InvokeChannel;
import com.transsion.apiinvoke.monitor.ApiInvokeMonitor;
import com.transsion.apiinvoke.subscribe.Publisher;
import com.transsion.apiinvoke.subscribe.SubscribeManager;

public class ApiRequest implements Serializable {

	private static final long serialVersionUID = -4375668187269167654L;
	
	/**
	 * Mutable fluent builder; build() passes this same instance to the request, so later builder
	 * changes show through the request's getters, and every request built from one builder shares
	 * it.
	 */
	public static class Builder implements Serializable {

        private static final long serialVersionUID = -1297360453262066454L;
		
		/**
		 * Stays null until the first parameter is added; getRequestParameter then returns null
		 * rather than an empty array.
		 */
		private List<TypeValuePair> parameters;
	    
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
	     * The order of calls fixes the parameter order. A null value is still added (valueType is
	     * null), but a zero-length array is dropped: new int[0] is skipped, while new int[]{1} is
	     * added.
	     */
	    public <T> Builder addParameter(T value){
	        TypeValuePair parameter = TypeValuePair.createTypeMapping(value);
	        if (parameters == null) {
	            parameters = new ArrayList<TypeValuePair>();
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
		
		public Builder apiMethod(String apiMethod) {
			this.apiMethod = apiMethod;
			return this;
		}
		public Builder apiName(String apiName) {
			this.apiName = apiName;
			return this;
		}
		
		public ApiRequest build() {
			return new ApiRequest(this);
		}
		
		public Builder channel(String channel) {
			this.channel = channel;
			return this;
		}
		
		public Builder packageName(String packageName) {
			this.packageName = packageName;
			return this;
		}
		
		/**
		 * Appends to any parameters already added instead of replacing them; a null or empty array
		 * leaves the list untouched, and may leave it null.
		 */
		public Builder setParameters(TypeValuePair[] parameters) {
	        if (parameters == null || parameters.length == 0) {
	            return this;
	        }
	        if (this.parameters == null) {
	            this.parameters = new ArrayList<TypeValuePair>();
	        }
	        for (TypeValuePair param : parameters) {
	            this.parameters.add(param);
	        }
            return this;
		}

		public Builder retryOnReConnect(boolean retryOnReConnect) {
			this.retryOnReConnect = retryOnReConnect;
			return this;
		}
		
	}
	
	private  final Builder mBuilder;
	
	/**
	 * Writes into the shared builder, so it also turns off retry for any other request built from
	 * the same builder.
	 */
	public void disableRetry() {
		mBuilder.retryOnReConnect = false;
	}
	
	/**
	 * Built once from the builder's apiName and apiMethod. Later changes to the builder do not
	 * reach getApiName, while invokeAsync and publishData read mBuilder.apiName directly, so the
	 * two can differ.
	 */
	private  final ApiTarget mRouterUri;
	
	public  String getApiName() {
		return mRouterUri.getApiName();
	}
	
	public  String getApiMethod() {
		return mRouterUri.getApiMethod();
	}

	/**
	 * The callback runs first and the monitor trace second; a null callback skips delivery but the
	 * end is still traced.
	 */
	private void notifyResult(ApiCallback resultCallback, ApiResponse result){
    	if (resultCallback != null) {
    		resultCallback.response(result);
    	}
		
		reportResult(result, resultCallback);
	}
	
	/**
     * whether to retry on re-connect.
     */ 
	public  boolean retryOnReConnect(){
		return mBuilder.retryOnReConnect;
	}
    
    public  String getChannelName() {
		return mBuilder.channel;
	}
    
    /**
     * Returns a new array each call, so callers cannot change the builder's list through it.
     */
    public  TypeValuePair[] getRequestParameter() {
		if (mBuilder.parameters == null) {
			return null;
		}
	    return mBuilder.parameters.toArray(new TypeValuePair[mBuilder.parameters.size()]);
	}
    
    public  String getRouterUri(){
		return mRouterUri.toString();
	}
    
    /**
     * The start trace comes before the lookup, so every attempt, including one that finds no
     * channel, gets a start trace and a later end trace.
     */
    public synchronized void invokeAsync(ApiCallback resultCallback) {

		reportState(true);
		// resolve and get the assigned invoker.
		InvokeChannel resolve = ApiChannel.getInstance().getChannel(mBuilder.channel, mBuilder.apiName);

		
		// Repeats notifyResult's callback-then-trace order without going through the channel.
		if ( resolve == null) {
			// channel cannot be found.
			ApiResponse result = ApiResponse.channelNotFound(getChannelName(), getApiName());
			
			if(resultCallback != null){
				resultCallback.response(result);
			}
			
			reportResult(result, resultCallback);
			return ;
		}
		
		// do invoke with result responder.

		resolve.invokeApiAsync(this, InvokeChain.obtain(), (result)->{
			notifyResult(resultCallback, result);
		});
		
	}

    private void reportResult(ApiResponse result, ApiCallback callback){
        ApiInvokeMonitor.getInstance().traceEnd(this, result, callback);
    }

    private void reportData(String matcher, Serializable data){
        ApiInvokeMonitor.getInstance().tracePublish(this, matcher, data);
    }
    
    private void reportState(boolean start) {
    	ApiInvokeMonitor.getInstance().traceRequest(this, start);
    }
    
    public String packageName() {
        return mBuilder.packageName;
    }

    public long livingTime() {
        return mBuilder.livingTime;
    }

    public boolean keepLiving() {
        return mBuilder.keepLiving;
    }
    
    /**
     * Returns true whenever at least one channel is registered, even if none of them supplies a
     * publisher; otherwise it traces channelNotConnect and returns false.
     */
    public boolean publishData(String matcher, Serializable data) {

		synchronized (this) {
			
			reportData(matcher, data);

			List<InvokeChannel> dispatchers = ApiChannel.getInstance().getAllChannel(mBuilder.channel, mBuilder.apiName);
			if (dispatchers.size() != 0) {
				ApiInvokeLog.logInfo("ApiRequest", "channels size , " + dispatchers.size());
				Publisher.Host channel = new Publisher.Host(mBuilder.channel, mBuilder.apiName);
				ApiPublisher remoteTask = null;
				ApiPublisher localTask = null;

				List<InvokeChannel> localDispatchers = new ArrayList<>();
				List<InvokeChannel> remoteDispatchers = new ArrayList<>();

				// Locks the list returned by ApiChannel only while splitting it into two local
				// lists, so publishing below runs without holding that lock.
				synchronized (dispatchers) {
					for (InvokeChannel dispatcher : dispatchers) {
						// LocalChannel dispatchers count as local; all others go through the
						// subscribe manager.
						if (dispatcher instanceof LocalChannel) {
							localDispatchers.add(dispatcher);
						} else {
							remoteDispatchers.add(dispatcher);
						}
					}
				}

				// One chain is shared by every local and remote publish of this call.
				InvokeChain responder = InvokeChain.obtain();

				for (InvokeChannel dispatcher : localDispatchers) {
					localTask = dispatcher.getApiPublisher(channel);
					if (localTask != null) {
						localTask.publishData(
								Publisher.create(channel, matcher), responder, data);
						ApiInvokeLog.logInfo("ApiRequest", "do publishData to local, matcher = " + matcher);
					}
				}

				for (InvokeChannel dispatcher : remoteDispatchers) {
					remoteTask = dispatcher.getApiPublisher(channel);
					// localTask holds only the publisher of the last local channel (or null). A
					// remote publisher that is that same object already received the data and is
					// skipped; earlier local publishers are not compared.
					if (remoteTask != null && remoteTask != localTask) {
						SubscribeManager.getInstance(channel).publishToChannel(remoteTask, responder, matcher, data);
						ApiInvokeLog.logWarning("ApiRequest", "do publishData to remote " + matcher);
					}
				}
				// Success is traced with no callback, because publishData reports through its
				// return value.
				reportResult(ApiResponse.success(true), null);
				return true;
			}
			ApiInvokeLog.logInfo("ApiRequest", "publishData, channels == 0, matcher = " + matcher);
			reportResult(ApiResponse.channelNotConnect(mBuilder.channel), null);
		}
		return false;
	}
    
    @Override
    public String toString() {
    	return mRouterUri.toString();
    };
    
    /**
     * Private, so requests come only from Builder.build.
     */
    private ApiRequest(Builder builder) {
    	this.mBuilder = builder;
    	this.mRouterUri = new ApiTarget(builder.apiName, builder.apiMethod);
	}
}
