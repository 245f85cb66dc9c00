/*
 * Besides answering requests itself, a channel says whether it carries a given API name, can be
 * connected and disconnected, and exposes the API interface and publisher behind it.
 */
package com.transsion.apiinvoke.invoke.api;

import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.InvokeChain;
import com.transsion.apiinvoke.subscribe.Publisher;

import java.io.Serializable;

/**
 * A channel (local or remote) that API requests and publishes go through.
 */
public interface InvokeChannel {
    boolean isInChannel(String apiName);

    void connectChannel();

    void disconnectChannel();

    ApiInterface getApiInterface();

    ApiPublisher<? extends Serializable> getApiPublisher(Publisher.Host host);

    ApiResponse invokeApi(ApiRequest request, InvokeChain chain);

    void invokeApiAsync(ApiRequest request, InvokeChain chain, ApiCallback callback);
}
