/*
 * Serializable snapshot of one API call. One of two factory methods creates it at the start, and
 * complete fills it in when the call ends. createRecord marks it TYPE_SYNC and keeps the caller's
 * async flag, while createAsyncRecord always sets async and TYPE_ASYNC and attaches a PublishItem
 * holding the matcher and published data. isRetryable combines the outcome with the request's own
 * retry setting.
 */
package com.transsion.apiinvoke.monitor;

import java.io.Serializable;

import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;

public class InvokeRecord implements Serializable {

    private static final long serialVersionUID = -7834055377877863333L;
    public static int TYPE_SYNC = 0;
    public static int TYPE_ASYNC = 1;

    public boolean async;
    public boolean success = false;
    public int recordType;

    public ApiRequest mOriginData;

    public int resultCode;
    public String errorMsg;
    public String result;

    public long startTime;
    /**
     * Elapsed milliseconds from startTime to the end time passed to complete.
     */
    public long coastTime;
    public PublishItem publishItem;

    public InvokeRecord() {
    }

    public static InvokeRecord createAsyncRecord(ApiRequest originData, String matcher, Serializable publishData, long startTime) {
        InvokeRecord item = new InvokeRecord();
        item.mOriginData = originData;
        item.publishItem = new PublishItem(matcher, publishData);
        item.async = true;
        item.recordType = TYPE_ASYNC;
        item.startTime = startTime;
        return item;
    }

    public static InvokeRecord createRecord(ApiRequest originData, long startTime, boolean async) {
        InvokeRecord item = new InvokeRecord();
        item.mOriginData = originData;
        item.async = async;
        item.recordType = TYPE_SYNC;
        item.startTime = startTime;

        return item;
    }

    void complete(ApiResponse result, long endTime) {
        // Example: a start of 1000 and an end of 1250 give 250. The time is computed even for a
        // null result, in which case success stays false and resultCode stays 0.
        coastTime = endTime - startTime;

        if (result != null) {
            resultCode = result.resultCode;
            errorMsg = result.errorMsg;
            Object data = result.content();
            // Null content becomes an empty string, so after a non-null response this field is
            // never null.
            this.result = data != null ? data.toString() : "";
            success = result.isSuccess();
        }
    }

    public boolean isRetryable() {
        // True only for a call that failed or never completed, whose request exists and asks to
        // retry on reconnect.
        return !success && mOriginData != null && mOriginData.retryOnReConnect();
    }

    /**
     * Publish details are set only on async records; the private constructor means only
     * createAsyncRecord builds one.
     */
    public static class PublishItem implements Serializable {
        public String matcher;
        public Serializable publishData;

        private PublishItem(String matcher, Serializable publishData) {
            this.matcher = matcher;
            this.publishData = publishData;
        }
    }

    @Override
    public String toString() {
        return "RecordItem{" +
                "recordType='" + recordType + '\'' +
                ", mOriginData='" + mOriginData + '\'' +
                ", resultCode=" + resultCode +
                ", errorMsg='" + errorMsg + '\'' +
                ", success=" + success +
                ", startTime=" + startTime +
                ", coastTime=" + coastTime +
                '}';
    }

}
