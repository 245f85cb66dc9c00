package com.transsion.apiinvoke.invoke;

import com.transsion.apiinvoke.invoke.api.ApiCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One reflective call of a service method: request values fill its parameters in order, while a
 * parameter of type InvokeChain gets the chain and one of type ApiCallback gets the callback (the
 * method then answers through it).
 */
public class APIInvokeImpl {
    private final Object target;
    private final Method method;
    private final TypeValuePair[] params;
    private final InvokeChain chain;

    public APIInvokeImpl(Object target, Method method, TypeValuePair[] params, InvokeChain chain) {
        this.target = target;
        this.method = method;
        this.params = params;
        this.chain = chain;
    }

    private Object[] arguments(ApiCallback callback) {
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (ApiCallback.class.isAssignableFrom(types[i])) {
                args[i] = callback;
            } else if (InvokeChain.class.isAssignableFrom(types[i])) {
                args[i] = chain;
            } else if (params != null && next < params.length) {
                args[i] = params[next++].getValue();
            }
        }
        return args;
    }

    private boolean takesCallback() {
        for (Class<?> type : method.getParameterTypes()) {
            if (ApiCallback.class.isAssignableFrom(type)) {
                return true;
            }
        }
        return false;
    }

    public Object invoke() throws IllegalAccessException, InvocationTargetException {
        return method.invoke(target, arguments(null));
    }

    public void invokeAsync(ApiCallback callback) throws IllegalAccessException, InvocationTargetException {
        if (takesCallback()) {
            method.invoke(target, arguments(callback));
            return;
        }
        Object result = method.invoke(target, arguments(null));
        if (callback != null) {
            callback.response(ApiResponse.success(result));
        }
    }
}
