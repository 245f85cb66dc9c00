/*
 * Integer result codes stored in ApiResponse.resultCode. 0 is the only value
 * ApiResponse.isSuccess() accepts, 200 marks a completed connection, and the 3xx to 5xx values
 * name failures in connection, registration, lookup, invocation and publishing.
 */
package com.transsion.apiinvoke.invoke;

public class RspCode {
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_CONNECT_SUCCESS = 200;

    public static final int ERROR_CONNECT_FAULT = 403;
    public static final int ERROR_CHANNEL_CONNECT_FAULT = 413;
    public static final int ERROR_CHANNEL_NOT_CONNECT = 301;
    public static final int ERROR_SERVICE_NOT_REGISTER  = 404;//服务没有注册
    public static final int ERROR_CHANNEL_NOT_REGISTER = 409;
    public static final int ERROR_UNKNOWN = 400;
    public static final int ERROR_INVOCATION_TARGET = 401;
    public static final int ERROR_NO_SUCH_METHOD = 402;

    public static final int ERROR_SERVICE_NOT_VALID = 405;
    public static final int ERROR_SERVICE_CLASS_NOT_FOUND = 406;
    public static final int ERROR_CLIENT_INVOKE_REMOTE_ERROR = 407;
    public static final int ERROR_SERVICE_CREATE = 408;

    // server publish error
    public static final int ERROR_SERVICE_PUBLISH_REMOTE = 410;
    public static final int ERROR_SERVICE_REMOTE_NOT_FOUND = 411;
    public static final int ERROR_INVALID_PUBLISH_TO_REMOTE = 412;

    public static final int ERROR_INVALID_PUBLISH_TO_LOCAL = 413;

    /**
     * Codes 500 to 503 report calls refused by permission checks, by remote prevention or by an
     * interceptor.
     */
    public static final int ERROR_REQUEST_PERMISSION_DENIED = 500;
    public static final int ERROR_PUBLISH_PERMISSION_DENIED = 501;
    public static final int ERROR_REMOTE_REQUEST_PREVENT = 502;

    public static final int ERROR_INTERCEPTOR_DINED = 503;

}
