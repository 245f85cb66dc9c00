/*
 * Single-method callback through which ResponseData results are handed to the caller.
 */
package com.transsion.aicore.llmclient;

public interface ResponseCallback {
    void onResult(ResponseData responseData);
}
