/*
 * Carries the outcome of an API call as a numeric result code, a message and an optional typed
 * payload, and is Serializable so it can cross a process boundary. The static factories pair each
 * failure case with a code from RspCode and a message built from the channel, API and method names
 * they receive. success and connectSuccess wrap a value in a TypeValuePair instead. Callers test
 * isSuccess(), which is true only for code 0, and read the payload through content().
 */
package com.transsion.apiinvoke.invoke;

import java.io.Serializable;

public class ApiResponse implements Serializable {
    /**
     * Fixed serialVersionUID: changing it makes instances serialized with the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 2204200404948651466L;
    /**
     * Holds "success" when built through the one-argument constructor, otherwise the text the
     * factory composed; applyMsg appends to it.
     */
    public String errorMsg;
    public int resultCode;

    /**
     * Stays null for responses built with the two-argument constructor, in which case content()
     * returns null.
     */
    private TypeValuePair resultData;

    public static ApiResponse channelConnectFault(String channel) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_CHANNEL_CONNECT_FAULT,
                "Api channel connect fault : channel " + channel);
    }

    public static ApiResponse channelNameIsNull(String apiName) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_CHANNEL_NOT_REGISTER, "Api channel name is null "
                + " apiName" + apiName);
    }

    public static ApiResponse channelNotConnect(String channelName) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_CHANNEL_NOT_CONNECT, "Api channel not connect : channel " + channelName);
    }

    public static ApiResponse channelNotFound(String channel, String apiName) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_CHANNEL_NOT_REGISTER,
                "Api channel not found : channel " + channel + " apiName " + apiName);
    }

    /**
     * The name goes through createNoNull, which calls getClass() on it, so a null name throws
     * NullPointerException. Code 200 is not 0, so isSuccess() returns false for this response.
     */
    public static ApiResponse connectSuccess(String name) {
        ApiResponse response = new ApiResponse(RspCode.CODE_CONNECT_SUCCESS);
        response.resultData = TypeValuePair.createNoNull(name);
        return response;
    }

    public static ApiResponse empty(int resultCode) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_CONNECT_FAULT);
    }

    public static ApiResponse invalidPublishToRemote(String apiName) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_INVALID_PUBLISH_TO_REMOTE, "Api channel name is null "
                + " apiName" + apiName);
    }

    /**
     * Each argument is followed by ", ", so args {1, "a"} produce "1, a, ", and null args leave
     * the list empty; TypeValuePair arguments print through their own toString.
     */
    public static ApiResponse invokeError(String apiName, Object[] args) {
        StringBuilder builder = new StringBuilder();
        if (args != null) {
            for (Object arg : args) {
                builder.append(arg);
                builder.append(", ");
            }
        }
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_INVOCATION_TARGET, "Api invoke target error apiName : apiMethod : " + apiName + "\n args " +
                builder.toString());
    }

    public static ApiResponse invokeRemoteError(String channelName, String apiMethod) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_CLIENT_INVOKE_REMOTE_ERROR, "client invoke remote error : apiName " + channelName + " apiMethod " + apiMethod);
    }

    public static ApiResponse knowError(String apiName, String apiMethod) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_UNKNOWN, "know error for : apiName " + apiName + " apiMethod " + apiMethod);
    }

    /**
     * The exception must be non-null; a null getMessage() is appended as the text "null".
     */
    public static ApiResponse knowError(String apiName, String apiMethod, Throwable e) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_UNKNOWN, "know error for : apiName " + apiName + " apiMethod " + apiMethod
                + "\n" + e.getMessage());
    }

    public static ApiResponse onClassNotFound(String apiName) {
        // A null apiName is shown as an empty string rather than "null".
        return new ApiResponse(RspCode.ERROR_SERVICE_CLASS_NOT_FOUND, "Api service class not found : " + (apiName == null ? "" : apiName));
    }

    public static ApiResponse onError(int resultCode, String data) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_CONNECT_FAULT, data);
    }

    /**
     * Code and message are copied from the exception, so its code must be one the caller
     * understands.
     */
    public static ApiResponse onException(ApiInvokeException exception) {
        return new ApiResponse(exception.getCode(), exception.getMessage());
    }

    public static ApiResponse onInterceptorDined(String path) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_INTERCEPTOR_DINED, "interceptor dined for " + path);
    }

    public static ApiResponse onPublishPermissionDenied(String apiName, String apiMethod) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_PUBLISH_PERMISSION_DENIED, "publish target permission denied : apiName " + apiName + " apiMethod " + apiMethod);
    }

    public static ApiResponse onRequestPermissionDenied(String apiName, String apiMethod) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_REQUEST_PERMISSION_DENIED, "request target permission denied : apiName " + apiName + " apiMethod " + apiMethod);
    }

    public static ApiResponse onRequestRemotePrevent(String apiName, String apiMethod) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_REMOTE_REQUEST_PREVENT, "request target permission denied : apiName " + apiName + " apiMethod " + apiMethod);
    }

    public static ApiResponse onServiceMethodNotFound(String apiName, String apiMethod) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_NO_SUCH_METHOD, apiName + " no such method for " + apiMethod);
    }

    public static ApiResponse onServiceNotValid(String apiName) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_SERVICE_NOT_VALID, apiName + " is not a service handle");
    }

    public static ApiResponse publishRemoteChannelNotFount(String channel, String apiName) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_SERVICE_REMOTE_NOT_FOUND, "publish remote error : channel " + channel + " apiName " + apiName);
    }

    public static ApiResponse publishRemoteError(String channel, String apiName) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_SERVICE_PUBLISH_REMOTE, "publish remote error : channel " + channel + " apiName " + apiName);
    }

    public static ApiResponse serviceConnectFault(String apiName) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_CONNECT_FAULT, "Api service connect fault : " + apiName);
    }

    public static ApiResponse serviceNotFound(String apiName) {
        return new ApiResponse(com.transsion.apiinvoke.invoke.RspCode.ERROR_SERVICE_NOT_REGISTER, "Api service not Registered : " + apiName);
    }

    /**
     * A null result becomes an empty pair, so getResultData() is non-null while content() returns
     * null. A non-null value records its runtime class, and a value that is already a
     * TypeValuePair is stored as it is, because create returns such pairs unchanged.
     */
    public static ApiResponse success(Object name) {
        ApiResponse response = new ApiResponse(RspCode.CODE_SUCCESS);
        if (name == null) {
            response.resultData = TypeValuePair.empty();
        } else {
            response.resultData = TypeValuePair.createNoNull(name);
        }
        return response;
    }

    /**
     * Mutates this response and returns it for chaining, e.g. "success" followed by applyMsg("x")
     * gives "success\nx". A null errorMsg makes the StringBuilder constructor throw
     * NullPointerException.
     */
    public com.transsion.apiinvoke.invoke.ApiResponse applyMsg(String msg) {
        errorMsg = new StringBuilder(errorMsg).append("\n").append(msg).toString();
        return this;
    }

    /**
     * Unchecked cast: a wrong target type throws ClassCastException at the caller's assignment,
     * not here.
     */
    public <T> T content() {
        return resultData != null ? (T) resultData.getValue() : null;
    }

    public TypeValuePair getResultData() {
        return resultData;
    }

    /**
     * Only CODE_SUCCESS (0) counts; CODE_CONNECT_SUCCESS (200) and every error code give false.
     */
    public boolean isSuccess() {
        return 0 == resultCode;
    }

    /**
     * The message defaults to "success" whatever code is passed.
     */
    public ApiResponse(int resultCode) {
        this(resultCode, "success");
    }

    public ApiResponse(int resultCode, String errorMsg) {
        this.resultCode = resultCode;
        this.errorMsg = errorMsg;
    }

    public ApiResponse(int resultCode, String errorMsg, TypeValuePair data) {
        this.resultCode = resultCode;
        this.errorMsg = errorMsg;
        this.resultData = data;
    }
}
