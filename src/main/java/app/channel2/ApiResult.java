/*
 * Wraps the outcome of an API call as a numeric result code, a message and an optional typed
 * payload, and is Serializable so it can travel with the call. Static factories build each failure
 * kind with its own fixed code and a message naming the channel, API or method involved. ofData
 * builds the success case with code 0 and a payload. Callers test isSuccess and read the payload
 * through getData, which casts it to whatever type the caller expects.
 */
package app.channel2;

import java.io.Serializable;

/**
 * {@value resultCode} 错误码，0 表示成功
 */
public class ApiResult implements Serializable {

    private static final long serialVersionUID = 2204200404948651466L;

    public int resultCode;
    public String errorMsg;

    private TypedValue2 resultData;

    public ApiResult(int code) {
        // Defaults the message to "success" whatever code is given, so a failure code built
        // through this constructor still carries that text.
        this(code, "success");
    }

    public ApiResult(int code, String errMsg) {
        resultCode = code;
        errorMsg = errMsg;
    }

    public ApiResult(int code, String errMsg, TypedValue2 data) {
        resultCode = code;
        errorMsg = errMsg;
        resultData = data;
    }


    public static ApiResult channelConnectFault(String channelName) {
        return new ApiResult(413, "Api channel connect fault : channel " + channelName);
    }

    public static ApiResult channelNotConnected(String channelName) {
        return new ApiResult(301, "Api channel not connect : channel " + channelName);
    }

    public static ApiResult channelNotFound(String channelName, String apiName) {
        return new ApiResult(409, "Api channel not found : channel " + channelName + " apiName " + apiName);
    }

    public static ApiResult invokeTargetError(String apiName, Object[] args) {
        // Each argument is rendered with its toString and followed by ", ", so args {1, "a"} give
        // "1, a, "; a null array leaves the list empty.
        StringBuilder builder = new StringBuilder();
        if (args != null) {
            for (Object object : args) {
                builder.append(object);
                builder.append(", ");
            }
        }
        return new ApiResult(401, "Api invoke target error apiName : apiMethod : " + apiName + "\n args " + builder);
    }

    public static ApiResult remoteInvokeError(String apiName, String apiMethod) {
        return new ApiResult(407, "client invoke remote error : apiName " + apiName + " apiMethod " + apiMethod);
    }

    public static ApiResult knownError(String apiName, String apiMethod, Throwable e) {
        return new ApiResult(400, "know error for : apiName " + apiName
                + " apiMethod " + apiMethod + "\n" + e.getMessage());
    }

    public static ApiResult serviceClassNotFound(String apiMethod) {
        // A null method name prints as an empty string rather than "null".
        return new ApiResult(406, "Api service class not found : " + (apiMethod == null ? "" : apiMethod));
    }

    public static ApiResult fromException(InvokeException e) {
        return new ApiResult(e.getErrorCode(), e.getMessage());
    }

    public static ApiResult permissionDenied(String apiName, String apiMethod) {
        return new ApiResult(502, "request target permission denied : apiName " + apiName + " apiMethod " + apiMethod);
    }

    public static ApiResult methodNotFound(String apiMethod, String className) {
        return new ApiResult(402, apiMethod + " no such method for " + className);
    }

    public static ApiResult ofData(Object object) {
        ApiResult res = new ApiResult(0);
        // A null object still gets a non-null empty wrapper, so a result built here always has a
        // payload object, possibly holding null.
        if (null == object) {
            res.resultData = TypedValue2.empty();
        } else {
            res.resultData = TypedValue2.ofValue(object);
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        // The cast is unchecked: a wrong T only fails with ClassCastException where the caller
        // uses the value, and with no payload the result is null.
        T t = null;
        if (null != resultData) {
            t = (T) resultData.getValue();
        }
        return t;
    }

    public TypedValue2 getResultData() {
        return resultData;
    }

    public boolean isSuccess() {
        // Only code 0 counts as success; every factory failure uses a non-zero code.
        return resultCode == 0;
    }
}
