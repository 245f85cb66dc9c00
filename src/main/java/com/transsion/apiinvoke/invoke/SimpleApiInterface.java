/*
 * Adapts a plain service object to ApiInterface by dispatching requests through reflection. Each
 * call finds a public method on the service class whose RouterMethod annotation carries the
 * requested method name, preferring one whose parameter count matches the request. It then wraps
 * target, method, arguments and chain in APIInvokeImpl, with a null target for static methods. The
 * synchronous path throws ApiMethodException on lookup or invocation failure, while the
 * asynchronous path reports failures to the callback as ApiResponse values.
 */
package com.transsion.apiinvoke.invoke;

import com.transsion.apiinvoke.IApiService;
import com.transsion.apiinvoke.common.annotation.RouterMethod;
import com.transsion.apiinvoke.invoke.api.ApiCallback;
import com.transsion.apiinvoke.invoke.api.ApiInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class SimpleApiInterface implements ApiInterface {
    /**
     * Can stay null when the named class fails to load; both invoke paths check it before anything
     * else.
     */
    private Class<?> mApiClazz;
    private final Object mApiObject;

    public SimpleApiInterface(IApiService apiService) {
        mApiClazz = apiService.getClass();
        mApiObject = apiService;
    }

    /**
     * A failed load is only printed, leaving mApiClazz null, so the error shows up on the first
     * call rather than here; the named class is not checked against apiService's type.
     */
    public SimpleApiInterface(Object apiService, String className) {
        mApiObject = apiService;
        try {
            mApiClazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans public methods, including inherited ones. An exact parameter count wins at once;
     * otherwise the candidate with the most parameters is kept, and among equals the later one
     * wins because of >=. Example: a request with 2 parameters and candidates taking 1 and 3
     * parameters selects the 3-parameter method. getMethods() returns methods in no particular
     * order, so ties depend on the JVM.
     */
    protected static Method getApiMethod(final Class<?> service, String methodName, TypeValuePair[] params) {
        if (service == null) {
            return null;
        }
        Method[] methods = service.getMethods();
        if (methods == null || methods.length == 0) {
            return null;
        }
        int paramsLen = 0;
        if (params != null) {
            paramsLen = params.length;
        }

        Method matchedMethod = null;
        int size = 0;
        for (Method method : methods) {
            RouterMethod routerMethod = method.getAnnotation(RouterMethod.class);
            if (routerMethod == null) {
                continue;
            }
            // A null methodName matches nothing, so the method returns null.
            if (!routerMethod.methodName().equals(methodName)) {
                continue;
            }
            int methodParamsLength = method.getParameterTypes().length;
            if (methodParamsLength == paramsLen) {
                return method;
            }
            // otherwise keep the candidate with the most parameters
            if (methodParamsLength >= size) {
                size = methodParamsLength;
                matchedMethod = method;
            }
        }
        return matchedMethod;
    }

    @Override
    public ApiResponse apiInvoke(ApiRequest request, InvokeChain chain) {
        String apiName = request.getApiName();
        String apiMethod = request.getApiMethod();
        TypeValuePair[] requestParameter = request.getRequestParameter();
        if (mApiClazz == null) {
            throw ApiMethodException.onApiClassNotFound(apiName);
        }
        Method method = getApiMethod(mApiClazz, apiMethod, requestParameter);
        APIInvokeImpl invoke;
        if (method == null) {
            throw ApiMethodException.onMethodNotFound(apiMethod);
        }
        // Static methods are invoked with a null receiver.
        if (Modifier.isStatic(method.getModifiers())) {
            invoke = new APIInvokeImpl(null, method, requestParameter, chain);
        } else {
            invoke = new APIInvokeImpl(mApiObject, method, requestParameter, chain);
        }
        try {
            // A null return value becomes an empty pair through ApiResponse.success.
            return ApiResponse.success(invoke.invoke());
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            e.printStackTrace();
            throw ApiMethodException.invokeMethodError(apiName, mApiClazz.getName());
        }
    }

    @Override
    public void apiInvokeAsync(ApiRequest request, InvokeChain chain, ApiCallback callback) throws ApiMethodException {
        String apiMethod = request.getApiMethod();
        TypeValuePair[] requestParameter = request.getRequestParameter();
        if (mApiClazz == null) {
            if (callback != null) {
                callback.response(com.transsion.apiinvoke.invoke.ApiResponse.onClassNotFound(request.getApiName()));
            }
            return;
        }
        Method method = getApiMethod(mApiClazz, apiMethod, requestParameter);
        APIInvokeImpl invoke;
        if (method == null) {
            if (callback != null) {
                // The service class name is passed in the apiName position of the message.
                callback.response(com.transsion.apiinvoke.invoke.ApiResponse.onServiceMethodNotFound(mApiClazz.getName(), apiMethod));
            }
            return;
        }
        if (Modifier.isStatic(method.getModifiers())) {
            invoke = new APIInvokeImpl(null, method, requestParameter, chain);
        } else {
            invoke = new APIInvokeImpl(mApiObject, method, requestParameter, chain);
        }
        try {
            invoke.invokeAsync(callback);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.response(com.transsion.apiinvoke.invoke.ApiResponse.invokeError(apiMethod, requestParameter));
            }
        }
    }
}
