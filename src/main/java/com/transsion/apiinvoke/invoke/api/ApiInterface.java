/*
 * Serves an API request with its call chain, returning the response directly or through a
 * callback.
 */
package com.transsion.apiinvoke.invoke.api;

import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.InvokeChain;

public interface ApiInterface {
    ApiResponse apiInvoke(ApiRequest request, InvokeChain chain);

    void apiInvokeAsync(ApiRequest request, InvokeChain chain, ApiCallback callback);
}
