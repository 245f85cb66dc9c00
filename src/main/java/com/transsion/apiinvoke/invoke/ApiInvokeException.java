/*
 * Runtime exception for failed API calls that keeps a numeric response code beside its message.
 */
package com.transsion.apiinvoke.invoke;

public class ApiInvokeException extends RuntimeException{

    private int code;

    public ApiInvokeException(int apiCode , String msg) {
        super("InvokeException code "+apiCode+ " errorMsg "+msg);
        code = apiCode;
    }

    public int getCode() {
        return code;
    }
}
