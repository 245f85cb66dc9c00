package com.transsion.apiinvoke.invoke;

public class ApiInvokeException extends RuntimeException {
    private final int code;

    public ApiInvokeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
