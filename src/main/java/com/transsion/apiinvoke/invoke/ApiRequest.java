package com.transsion.apiinvoke.invoke;

import com.transsion.apiinvoke.channel.ApiChannel;
import com.transsion.apiinvoke.channel.LocalChannel;
import com.transsion.apiinvoke.invoke.api.ApiCallback;
import com.transsion.apiinvoke.invoke.api.ApiPublisher;
import com.transsion.apiinvoke.invoke.api.InvokeChannel;
import com.transsion.apiinvoke.monitor.ApiInvokeMonitor;
import com.transsion.apiinvoke.subscribe.Publisher;
import com.transsion.apiinvoke.subscribe.SubscribeManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One call of an API method on a channel: built with Builder, then sent with invokeAsync, or used
 * to publish data to the subscribers of that API.
 */
public class ApiRequest implements Serializable {
    private static final long serialVersionUID = -4375668187269167654L;

    public static class Builder implements Serializable {
        private static final long serialVersionUID = -1297360453262066454L;
        private final List<TypeValuePair> parameters = new ArrayList<>();
        private String channel;
        private String apiName;
        private String apiMethod;
        private String packageName;
        private boolean retryOnReConnect;
        private long livingTime = 2 * 60 * 1000;

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder apiName(String apiName) {
            this.apiName = apiName;
            return this;
        }

        public Builder apiMethod(String apiMethod) {
            this.apiMethod = apiMethod;
            return this;
        }

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public <T> Builder addParameter(T value) {
            parameters.add(TypeValuePair.createTypeMapping(value));
            return this;
        }

        public Builder setParameters(TypeValuePair[] values) {
            parameters.clear();
            if (values != null) {
                for (TypeValuePair value : values) {
                    parameters.add(value);
                }
            }
            return this;
        }

        public Builder retryOnReConnect(boolean retry) {
            this.retryOnReConnect = retry;
            return this;
        }

        public Builder livingTime(long livingTime) {
            this.livingTime = livingTime;
            return this;
        }

        public ApiRequest build() {
            return new ApiRequest(this);
        }
    }

    private final Builder mBuilder;

    private ApiRequest(Builder builder) {
        mBuilder = builder;
    }

    public String getChannelName() {
        return mBuilder.channel;
    }

    public String getApiName() {
        return mBuilder.apiName;
    }

    public String getApiMethod() {
        return mBuilder.apiMethod;
    }

    public String packageName() {
        return mBuilder.packageName;
    }

    public TypeValuePair[] getRequestParameter() {
        return mBuilder.parameters.toArray(new TypeValuePair[0]);
    }

    public String getRouterUri() {
        return mBuilder.channel + "/" + mBuilder.apiName + "/" + mBuilder.apiMethod;
    }

    public boolean retryOnReConnect() {
        return mBuilder.retryOnReConnect;
    }

    public long livingTime() {
        return mBuilder.livingTime;
    }

    public boolean keepLiving() {
        return mBuilder.livingTime < 0;
    }

    private InvokeChannel resolveChannel() {
        String channel = mBuilder.channel;
        if (channel == null || channel.isEmpty()) {
            return ApiChannel.getInstance().findChannel(mBuilder.apiName);
        }
        return ApiChannel.getInstance().getChannel(channel);
    }

    /**
     * Sends the request on its channel; the callback gets the channel's answer, or
     * channelNotFound when no local or remote channel has that name.
     */
    public void invokeAsync(ApiCallback callback) {
        ApiInvokeMonitor.getInstance().traceRequest(this, true);
        InvokeChannel channel = resolveChannel();
        ApiCallback traced = response -> {
            ApiInvokeMonitor.getInstance().traceEnd(this, response, callback);
            if (callback != null) {
                callback.response(response);
            }
        };
        if (channel == null) {
            traced.response(ApiResponse.channelNotFound(mBuilder.channel, mBuilder.apiName));
            return;
        }
        channel.invokeApiAsync(this, InvokeChain.obtain(), traced);
    }

    /**
     * Publishes data to the subscribers (matcher) of this API, first in the local channels, then
     * in the remote ones. False when no channel has that name.
     */
    @SuppressWarnings("unchecked")
    public boolean publishData(String matcher, Serializable data) {
        ApiInvokeMonitor.getInstance().tracePublish(this, matcher, data);
        List<InvokeChannel> channels = ApiChannel.getInstance().getAllChannel(mBuilder.channel, mBuilder.apiName);
        if (channels.isEmpty()) {
            ApiInvokeMonitor.getInstance().traceEnd(this, ApiResponse.channelNotConnect(mBuilder.channel), null);
            return false;
        }
        Publisher.Host host = new Publisher.Host(mBuilder.channel, mBuilder.apiName);
        InvokeChain chain = InvokeChain.obtain();
        for (InvokeChannel channel : channels) {
            ApiPublisher publisher = channel.getApiPublisher(host);
            if (channel instanceof LocalChannel) {
                publisher.publishData(Publisher.create(host, matcher), chain, data);
            } else {
                SubscribeManager.getInstance(host).publishToChannel(publisher, chain, matcher, data);
            }
        }
        ApiInvokeMonitor.getInstance().traceEnd(this, ApiResponse.success(Boolean.TRUE), null);
        return true;
    }

    @Override
    public String toString() {
        return getRouterUri();
    }
}
