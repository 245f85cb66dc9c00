/*
 * Runs API calls inside the current process for one ChannelEntity, with no connect step. Calls go
 * through a LocalInvokeHandle that looks up an already connected IApiService by API name, or
 * connects one from the class the router registered for that API, then delegates to that service's
 * ApiInterface. Services that do not implement IApiServiceImpl are adapted by a proxy that wraps
 * them in a SimpleApiInterface. Failures become ApiInvokeException codes returned as an
 * ApiResponse, or passed to the callback in the async path, and publishing goes to the
 * SubscribeManager for the publisher's host.
 */
package com.transsion.apiinvoke.channel;

import com.transsion.apiinvoke.IApiService;
import com.transsion.apiinvoke.common.router.APIClassEntity;
import com.transsion.apiinvoke.common.router.ApiRouterManager;
import com.transsion.apiinvoke.common.router.ChannelEntity;
import com.transsion.apiinvoke.invoke.ApiInvokeException;
import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.InvokeChain;
import com.transsion.apiinvoke.invoke.SimpleApiInterface;
import com.transsion.apiinvoke.invoke.api.ApiCallback;
import com.transsion.apiinvoke.invoke.api.ApiInterface;
import com.transsion.apiinvoke.invoke.api.ApiPublisher;
import com.transsion.apiinvoke.invoke.api.IApiServiceImpl;
import com.transsion.apiinvoke.invoke.api.InvokeChannel;
import com.transsion.apiinvoke.invoke.connect.ChannelServiceManager;
import com.transsion.apiinvoke.subscribe.Publisher;
import com.transsion.apiinvoke.subscribe.SubscribeManager;

import java.io.Serializable;

public class LocalChannel implements InvokeChannel {
    private final ChannelEntity mChannel;
    /**
     * This manager is a separate instance from the one LocalInvokeHandle creates for itself;
     * service lookups during invocation use the handle's instance, not this one.
     */
    private final ChannelServiceManager serviceManager;

    private final LocalInvokeHandle mApiInterface;

    public LocalChannel(ChannelEntity channel) {
        mChannel = channel;
        serviceManager = new ChannelServiceManager();

        // The same handle serves as both the ApiInterface and the ApiPublisher of this channel.
        mApiInterface = new LocalInvokeHandle(channel.channelName);
    }

    @Override
    public boolean isInChannel(String apiName) {
        return mChannel != null && mChannel.isInChannel(apiName);
    }

    /**
     * Nothing to open or close: the handle connects services on the first call for each API.
     */
    @Override
    public void connectChannel() {
    }

    @Override
    public void disconnectChannel() {
    }

    @Override
    public ApiInterface getApiInterface() {
        return mApiInterface;
    }

    @Override
    public ApiPublisher getApiPublisher(Publisher.Host host) {
        return mApiInterface;
    }

    public ChannelServiceManager getServiceManager() {
        return serviceManager;
    }

    /**
     * Delegates to the handle; the null branch answers with a channel-not-connected response
     * naming this channel.
     */
    @Override
    public ApiResponse invokeApi(ApiRequest apiRequest, InvokeChain chain) {
        ApiInterface apiInterface = getApiInterface();
        if (apiInterface == null) {
            return ApiResponse.channelNotConnect(mChannel.channelName);
        }
        return apiInterface.apiInvoke(
                apiRequest,
                chain
        );
    }

    @Override
    public void invokeApiAsync(ApiRequest apiRequest, InvokeChain chain, ApiCallback callback) {
        ApiInterface apiInterface = getApiInterface();
        if (apiInterface == null) {
            if (callback != null) {
                callback.response(ApiResponse.channelNotConnect(mChannel.channelName));
            }
            return;
        }
        apiInterface.apiInvokeAsync(
                apiRequest,
                chain,
                result -> {
                    if (callback != null) {
                        callback.response(result);
                    }
                }
        );
    }

    /**
     * Lets the handle report results and errors unconditionally, even when the caller supplied no
     * callback.
     */
    private static class ApiCallbackWrapper implements ApiCallback {
        private ApiRequest mRequest;
        private ApiCallback mCallback;

        ApiCallbackWrapper(ApiRequest request, ApiCallback callback) {
            mRequest = request;
            mCallback = callback;
        }

        @Override
        public void response(ApiResponse result) {
            if (mCallback != null) {
                mCallback.response(result);
            }
        }
    }

    /**
     * Publishing on a local channel goes to the SubscribeManager instance for the given host.
     */
    private static ApiPublisher<Serializable> getLocalApiPublisher(Publisher.Host host) {
        return SubscribeManager.getInstance(host);
    }

    /**
     * Adapts a plain IApiService to IApiServiceImpl by wrapping it in a SimpleApiInterface;
     * getApiServiceImpl builds a new proxy on each call that needs one.
     */
    private static class APIServiceImplProxy implements IApiServiceImpl {
        private IApiService mApiService;
        private SimpleApiInterface mInterface;

        private APIServiceImplProxy(IApiService apiService) {
            this.mApiService = apiService;
            this.mInterface = new SimpleApiInterface(apiService);
        }

        @Override
        public ApiInterface getApiInterface() {
            return mInterface;
        }

        @Override
        public ApiPublisher getApiPublisher(Publisher.Host host) {
            return getLocalApiPublisher(host);
        }
    }

    private static class LocalInvokeHandle implements ApiInterface, ApiPublisher {
        private ChannelServiceManager serviceManager;
        private String channel;

        private LocalInvokeHandle(String channel) {
            this.serviceManager = new ChannelServiceManager();
            this.channel = channel;
        }

        private IApiServiceImpl getApiServiceImpl(final IApiService service) {
            if (service instanceof IApiServiceImpl) {
                return (IApiServiceImpl) service;
            }
            return new APIServiceImplProxy(service);
        }

        /**
         * Errors become responses, not throws: 404 when the service gives no interface, 408 when
         * no service was obtained, and the 404, 405 or 406 raised by connectToApiService are
         * caught here too. Example: an API the router does not know throws 404 "api not
         * registered" from connectToApiService and comes back as ApiResponse.onException of it.
         */
        @Override
        public ApiResponse apiInvoke(ApiRequest request, InvokeChain chain) {
            try {
                String apiName = request.getApiName();
                // A service connected earlier for this API name is reused; otherwise it is
                // connected now.
                IApiService apiService = serviceManager.getConnectApi(apiName);
                if (apiService == null) {
                    apiService = connectToApiService(apiName);
                }
                if (apiService != null) {
                    // use api interface
                    ApiInterface apiInterface = getApiServiceImpl(apiService).getApiInterface();
                    if (apiInterface != null) {
                        return apiInterface.apiInvoke(
                                request,
                                chain
                        );
                    }
                    throw new ApiInvokeException(404, "service is NULL" + apiName);
                }
                throw new ApiInvokeException(408, "service is NULL" + apiName);
            } catch (ApiInvokeException e) {
                return ApiResponse.onException(e);
            }
        }

        /**
         * Mirrors apiInvoke, but every failure, including those from connecting, reaches the
         * caller through the wrapped callback on the calling thread; success results arrive
         * however the service's interface delivers them.
         */
        @Override
        public void apiInvokeAsync(ApiRequest request, InvokeChain chain, ApiCallback callback) {
            ApiCallbackWrapper callbackWrapper = new ApiCallbackWrapper(request, callback);
            try {
                String apiName = request.getApiName();
                IApiService apiService = serviceManager.getConnectApi(apiName);
                if (apiService == null) {
                    apiService = connectToApiService(apiName);
                }
                if (apiService != null) {
                    // use api interface
                    ApiInterface apiInterface = getApiServiceImpl(apiService).getApiInterface();
                    if (apiInterface != null) {
                        apiInterface.apiInvokeAsync(request, chain, callbackWrapper);
                        return;
                    }
                    throw new ApiInvokeException(404, "service is NULL" + apiName);
                }
                throw new ApiInvokeException(408, "service is NULL" + apiName);
            } catch (ApiInvokeException e) {
                callbackWrapper.response(ApiResponse.onException(e));
            }
        }

        /**
         * Checks run in order: an unregistered API throws 404 at once, a missing service class
         * 406, a class that is not an IApiService 405; the null check must come before
         * isAssignableFrom, which throws on a null argument.
         */
        protected IApiService connectToApiService(String apiName) {
            ApiInvokeException exception = null;
            APIClassEntity entity = ApiRouterManager.getApiEntity(apiName);
            if (entity == null) {
                throw new ApiInvokeException(404, "api not registered " + apiName);
            }
            if (entity.serviceClass == null) {
                exception = new ApiInvokeException(406, "not found entity.apiHandle");
            }
            if (exception == null) {
                if (!IApiService.class.isAssignableFrom(entity.serviceClass)) {
                    throw new ApiInvokeException(405, "not a valid IApiService");
                }
                return serviceManager.connect(entity.serviceClass);
            }
            throw exception;
        }

        @Override
        public void publishData(Publisher publisher, InvokeChain chain, Serializable data) {
            // A publisher without a host is dropped silently, with no error raised.
            Publisher.Host host = publisher.host;
            if (host == null) {
                return;
            }
            // Any exception from publishing, including an ApiInvokeException, is rethrown as a 413
            // ApiInvokeException with the message "publish error".
            try {
                ApiPublisher apiPublisher = getLocalApiPublisher(host);
                if (apiPublisher != null) {
                    apiPublisher.publishData(publisher, chain, data);
                }
            } catch (Exception e) {
                throw new ApiInvokeException(413, "publish error");
            }
        }
    }
}
