/*
 * Process-wide singleton that merges the registered interceptors into one; both interceptor
 * contracts go through processChain, and the V2 form only wraps its boolean in an ApiResponse.
 */
package com.transsion.apiinvoke.invoke.interceptor;

import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.InvokeChain;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The interceptors of this process: a call chain passes when every interceptor lets it through.
 */
public class InterceptorManager implements InvokeInterceptor, InvokeInterceptor2 {
    private static final InterceptorManager INSTANCE = new InterceptorManager();
    /**
     * CopyOnWriteArrayList lets interceptors be added or removed while a chain is checked; a
     * running loop keeps iterating its own snapshot.
     */
    private final List<InvokeInterceptor> interceptors = new CopyOnWriteArrayList<>();

    public static InterceptorManager getInstance() {
        return INSTANCE;
    }

    public void addInterceptor(InvokeInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    public void removeInterceptor(InvokeInterceptor interceptor) {
        interceptors.remove(interceptor);
    }

    @Override
    public boolean processChain(InvokeChain chain) {
        // Runs in registration order and stops at the first refusal, so later interceptors are not
        // asked; with none registered every chain passes.
        for (InvokeInterceptor interceptor : interceptors) {
            if (!interceptor.processChain(chain)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ApiResponse processChainV2(InvokeChain chain) {
        // A pass becomes success(Boolean.TRUE); a refusal carries the chain's string form, which
        // is "null" for a null chain.
        return processChain(chain) ? ApiResponse.success(Boolean.TRUE)
                : ApiResponse.onInterceptorDined(String.valueOf(chain));
    }
}
