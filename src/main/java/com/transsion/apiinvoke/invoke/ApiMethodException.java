/*
 * Specialises the API call exception with three factories, each pairing an RspCode constant with a
 * message built from the given names: a missing API class, a missing method, or an error while
 * invoking a method of a class.
 */
package com.transsion.apiinvoke.invoke;

public class ApiMethodException extends ApiInvokeException {

    public ApiMethodException(int code, String message) {
        super(code, message);
    }

    public static ApiMethodException onApiClassNotFound(String apiName) {
        return new ApiMethodException(RspCode.ERROR_SERVICE_CLASS_NOT_FOUND, "api class not found " + apiName);
    }

    public static ApiMethodException onMethodNotFound(String apiMethod) {
        return new ApiMethodException(RspCode.ERROR_NO_SUCH_METHOD, "method not found " + apiMethod);
    }

    public static ApiMethodException invokeMethodError(String apiName, String className) {
        return new ApiMethodException(RspCode.ERROR_INVOCATION_TARGET, "invoke error " + apiName + " in " + className);
    }
}
