/*
 * Keeps two ConcurrentHashMap registries: services by API name, filled only through
 * registerService, and service instances by class, which connect creates on the first request for
 * a class and reuses afterwards.
 */
package com.transsion.apiinvoke.invoke.connect;

import com.transsion.apiinvoke.IApiService;
import com.transsion.apiinvoke.invoke.ApiInvokeException;
import com.transsion.apiinvoke.invoke.RspCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The API services of one local channel, created on first use and kept by API name.
 */
public class ChannelServiceManager {
    private final Map<String, IApiService> services = new ConcurrentHashMap<>();
    private final Map<Class, IApiService> instances = new ConcurrentHashMap<>();

    public IApiService getConnectApi(String apiName) {
        return services.get(apiName);
    }

    public IApiService connect(Class serviceClass) {
        IApiService service = instances.get(serviceClass);
        if (service != null) {
            return service;
        }
        try {
            // Needs a no-argument constructor the caller can reach; a missing or inaccessible one,
            // or one that throws, ends as ApiInvokeException with ERROR_SERVICE_CREATE.
            service = (IApiService) serviceClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ApiInvokeException(RspCode.ERROR_SERVICE_CREATE, "cannot create " + serviceClass.getName());
        }
        instances.put(serviceClass, service);
        return service;
    }

    public void registerService(String apiName, IApiService service) {
        // ConcurrentHashMap rejects null keys and values, so a null name or service throws
        // NullPointerException; a second call with the same name replaces the first.
        services.put(apiName, service);
    }

    public void unRegisterService(String apiName) {
        services.remove(apiName);
    }
}
