/*
 * Serves one registered channel by turning each request into a call on an ApiService chosen by the
 * request's API method name. dispatch hands the request to an inner dispatcher. That dispatcher
 * looks the service up in a cache, creates it from the API registry on a miss, wraps it in an
 * adapter when it is not one already, and forwards the call to the adapter's invoker. Publish
 * events use the same lookup but go to the adapter's subscriber. In invoke, lookup failures become
 * InvokeException codes, which are reported through the callback as an ApiResult.
 */
package app.channel;

import java.io.Serializable;

import androidx.annotation.NonNull;

import service.ApiService;
import registry.ApiEntry;
import registry.ApiRegistry;
import registry.ChannelRegistration;
import app.channel2.ApiRequest;
import app.channel2.ApiResult;
import app.channel2.InvokeException;
import app.channel2.PathChain;
import app.channel2.ReflectInvoker;
import dispatch.ApiAdapter;
import dispatch.ApiInterface;
import dispatch.ApiSubscriber;
import dispatch.ResultCallback;
import dispatch.TaskDispatcher;
import cache.ServiceCache;
import subscribe.Publisher;
import subscribe.SubscribeManager;

/**
 * 本地频道：按 API 名查找服务实例并转交请求
 * */
public class ServiceChannel implements TaskDispatcher {
    private final ChannelRegistration registration;

    private final ServiceCache stateStore;

    /**
     * Created once per channel, so every request and publish on this channel shares one service
     * cache.
     */
    private final ApiDispatcher channelHandler;
    public ServiceChannel(ChannelRegistration config) {
        this.registration = config;
        this.stateStore = new ServiceCache();
        this.channelHandler = new ApiDispatcher(config.channelName);
    }

    public ApiInterface getHandler() {
        return channelHandler;
    }

    @Override
    public ApiSubscriber getSubscriber(Publisher.Channel host) {
        return channelHandler;
    }

    @Override
    public void dispatch(ApiRequest request, PathChain path, ResultCallback callback) {
        ApiInterface handler = getHandler();
        if (handler == null) {
            if (callback != null) {
                callback.onResult(ApiResult.channelNotConnected(registration.channelName));
            }
            return;
        }
        // Results pass through notifyCallback, so a caller may supply a null callback.
        handler.invoke(request, path, new ResultCallback() {
            @Override
            public void onResult(@NonNull ApiResult result) {
                notifyCallback(callback, result);
            }
        });
    }

    private static void notifyCallback(ResultCallback callback, ApiResult result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * 处理
     */
    private static class ApiDispatcher implements ApiInterface, ApiSubscriber {
        /**
         * Instances are cached per API name, so repeated calls reach the same service object.
         */
        private ServiceCache serviceCache = new ServiceCache();

        private String channelName;

        private ApiDispatcher(@NonNull String channelName) {
            this.channelName = channelName;
        }

        @Override
        public void invoke(ApiRequest request, PathChain path,ResultCallback callback) {
            // Wrapping the callback first lets the catch below report failures through the same
            // path as normal results.
            ReplyCallback reply = new ReplyCallback(request, callback);
            try {
                String apiName = request.getApiMethod();
                ApiService service = serviceCache.getService(apiName);

                if (service == null) {
                    service = createService(apiName);
                }
                if (service == null) {
                    // An unregistered name already throws 404 inside createService, so 408 is
                    // reported only when creation itself yields null.
                    throw new InvokeException(408, "service is NULL" + apiName);
                }
                ApiInterface handler = asHandler(service).getInvoker();

                if (handler == null) {
                    throw new InvokeException(404, "service is NULL" + apiName);
                }

                // An InvokeException thrown by the target invoker is also caught below and turned
                // into a result.
                handler.invoke(request, path,reply);
            } catch (InvokeException e) {
                reply.onResult(ApiResult.fromException(e));
            }
        }

        @Override
        public void onPublish(Publisher  request, PathChain path, Serializable data) {
            Publisher.Channel channel = request.host;
            if (channel == null) {
                return;
            }
            String channelName = channel.channel;
            String apiName = channel.apiName;
            if ("CommonChannel".equals(channelName)) {
                if ("SubscribeService".equals(apiName)) {
                }
            }
            // Looks up the service by the host channel's API name, not by the request's method,
            // then falls back to creating it the same way invoke does.
            ApiService service = serviceCache.getService(apiName);
            if (service == null) {
                // 保持原始名字
                service = createService(apiName);
            }
            if (service == null) {
                return;
            }
            ApiSubscriber handler = asHandler(service).getSubscriber(request.host);

            if (handler != null) {
                handler.onPublish(request, path, data);
            }
        }
        /**
         * The checks run in order: a registry entry must exist (404), it must name a service class
         * (406), and that class must implement ApiService (405). Only then does the cache build
         * the instance.
         */
        protected ApiService createService(String apiName) {
            ApiEntry entry = ApiRegistry.findEntry(apiName);
            if (entry == null) {
                throw new InvokeException(404, "api not registered " + apiName);
            }
            Class<? extends ApiService> service = entry.serviceClass;
            if (service == null) {
                throw new InvokeException(406, "not found entity.apiHandle");
            }
            if (!ApiService.class.isAssignableFrom(service)) {
                throw new InvokeException(405, "not a valid IApiService");
            }

            return serviceCache.instantiate(service);
        }
        private ApiAdapter asHandler(ApiService service) {
            // A service that already adapts itself is used directly. Otherwise a new wrapper is
            // built on each call.
            if (service instanceof ApiAdapter) {
                return (ApiAdapter) service;
            }
            return new ApiServiceAdapter(service);
        }
    }
    private static class ApiServiceAdapter implements ApiAdapter {
        private ApiService apiService;
        private ReflectInvoker adapter;

        private ApiServiceAdapter(ApiService service) {
            this.apiService = service;
            this.adapter = new ReflectInvoker(service);
        }

        @Override
        public ApiSubscriber getSubscriber(Publisher.Channel host) {
            // For plain services, subscriptions go to the shared SubscribeManager for the host
            // channel, not to the service itself.
            return SubscribeManager.getInstance(host);
        }

        @Override
        public ApiInterface getInvoker() {
            return adapter;
        }
    }

    /**
     * Forwards each result to the caller's callback and drops it when that callback is null.
     */
    private static class ReplyCallback implements ResultCallback {
        private ApiRequest request;
        private ResultCallback callback;

        ReplyCallback(ApiRequest request, ResultCallback callback) {
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void onResult(@NonNull ApiResult result) {
            ResultCallback callback = this.callback;
            if (callback != null) {
                callback.onResult(result);
            }
        }
    }
}
