/*
 * Decides whether a call chain may proceed; true lets it through.
 */
package com.transsion.apiinvoke.invoke.interceptor;

import com.transsion.apiinvoke.invoke.InvokeChain;

public interface InvokeInterceptor {
    boolean processChain(InvokeChain chain);
}
