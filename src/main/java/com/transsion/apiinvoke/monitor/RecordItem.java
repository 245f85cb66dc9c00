/*
 * Serializable snapshot of one api request or publish, taken when tracing starts and completed
 * with response data when it ends. The factories copy the request into an ApiRequestItem, which
 * drops the parameters and leaves retry off unless every parameter is primitive or a map or list
 * type; retry queries and createRequest then work from that copy, rebuilding a non-retrying
 * ApiRequest. setResult fills timing and outcome from an ApiResponse.
 */
package com.transsion.apiinvoke.monitor;

import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.TypeValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * inner data item for record monitor
 */
public class RecordItem implements Serializable {

    private static final long serialVersionUID = -7834055377877863333L;
    public static int RECORD_TYPE_REQUEST = 0;
    public static int RECORD_TYPE_PUBLISH = 1;

    public boolean async;
    /**
     * Milliseconds between startTime and the endTime passed to setResult.
     */
    public long coastTime;
    public String errorMsg;

    public ApiRequestItem mOriginData;
    public PublishRecordItem publishItem;
    public int recordType;
    public String result;
    public int resultCode;
    public long startTime;
    public boolean success = false;

    /**
     * create a record for api publish.
     */
    public static RecordItem createPublish(ApiRequest request, String subscriber, Serializable sendData, long startTime) {
        RecordItem record = new RecordItem();
        record.mOriginData = new ApiRequestItem(request);
        record.publishItem = new PublishRecordItem(subscriber, sendData);
        // Publishes are always recorded as async, whatever the caller's mode.
        record.async = true;
        record.recordType = RECORD_TYPE_PUBLISH;
        record.startTime = startTime;
        return record;
    }

    /**
     * create a record for api request.
     */
    public static RecordItem createRequest(ApiRequest request, long startTime, boolean async) {
        RecordItem record = new RecordItem();
        record.mOriginData = new ApiRequestItem(request);
        record.async = async;
        record.recordType = RECORD_TYPE_REQUEST;
        record.startTime = startTime;
        return record;
    }

    /**
     * Null or empty parameter arrays count as primitive; otherwise every pair must be primitive or
     * have a value type accepted by isCommonType, and one failing pair makes the whole array fail.
     */
    private static boolean isAllPrimitiveParams(TypeValuePair[] parameters) {
        if (parameters == null || parameters.length == 0) {
            return true;
        }
        for (TypeValuePair pair : parameters) {
            if (!(pair.isPrimitive() || isCommonType(pair.getValueType()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when value is desc itself or a subtype of it; a null on either side gives false
     * rather than an exception.
     */
    private static boolean isAssignableFrom(Class<?> value, Class<?> desc) {
        if (value == null || desc == null) {
            return false;
        }
        return desc.isAssignableFrom(value);
    }

    /**
     * Accepts HashMap, LinkedHashMap, Hashtable, ArrayList and their subclasses, plus any List
     * implementation such as a LinkedList, because the last check is against the List interface.
     */
    private static boolean isCommonType(Class<?> type) {
        return isAssignableFrom(type, HashMap.class)
            || isAssignableFrom(type, LinkedHashMap.class)
            || isAssignableFrom(type, Hashtable.class)
            || isAssignableFrom(type, ArrayList.class)
            || isAssignableFrom(type, List.class);
    }

    public void clearRetryOnReConnect() {
        if (mOriginData == null) {
            return;
        }
        mOriginData.retryOnReConnect = false;
    }

    public String getChannelName() {
        return mOriginData == null ? "" : mOriginData.channel;
    }

    public TypeValuePair[] getRequestParameter() {
        // May still return null, since ApiRequestItem sets parameters to null when they were not
        // all primitive or common types.
        return mOriginData == null ? new TypeValuePair[0] : mOriginData.parameters;
    }

    public String getRouterUri() {
        if (mOriginData == null) {
            return "";
        }
        // For example, apiName "user" and apiMethod "get" give "user>get".
        return mOriginData.apiName + ">" + mOriginData.apiMethod;
    }

    void setResult(ApiResponse apiResponse, long endTime) {
        this.coastTime = endTime - startTime;
        // With a null response only coastTime is set; success stays false, so
        // shouldRetryOnReConnect can still return true.
        if (apiResponse != null) {
            this.resultCode = apiResponse.resultCode;
            this.errorMsg = apiResponse.errorMsg;
            Object content = apiResponse.content();
            // Null content becomes an empty string rather than "null".
            this.result = content != null ? content.toString() : "";
            this.success = apiResponse.isSuccess();
        }
    }

    public boolean shouldRetryOnReConnect() {
        // Unlike supportRetry, this also requires that the invocation did not succeed.
        return !success && mOriginData != null && mOriginData.retryOnReConnect;
    }

    public boolean supportRetry() {
        return mOriginData != null && mOriginData.retryOnReConnect;
    }

    @Override
    public String toString() {
        return "RecordItem{"
            + "recordType='" + recordType + '\''
            + ", mOriginData='" + mOriginData + '\''
            + ", resultCode=" + resultCode
            + ", errorMsg='" + errorMsg + '\''
            + ", success=" + success
            + ", startTime=" + startTime
            + ", coastTime=" + coastTime
            + '}';
    }

    /**
     * Expects mOriginData to be set, as both factories do; the rebuilt request has
     * retryOnReConnect false, so a record made from it reports no retry support.
     */
    public ApiRequest createRequest() {
        return new ApiRequest.Builder()
            .channel(this.mOriginData.channel)
            .apiName(this.mOriginData.apiName)
            .apiMethod(this.mOriginData.apiMethod)
            .setParameters(this.mOriginData.parameters)
            .retryOnReConnect(false)
            .build();
    }

    /**
     * sub item of origin apiRequest for record trace and retry.
     */
    public static class ApiRequestItem implements Serializable {

        private static final long serialVersionUID = -1538198447979700449L;

        public String channel;
        public String apiName;
        public String apiMethod;
        public String packageName;
        public TypeValuePair[] parameters;
        public boolean retryOnReConnect;

        @Override
        public String toString() {
            return "ApiRequestItem{"
                + "channel='" + channel + '\''
                + ", apiName='" + apiName + '\''
                + ", apiMethod='" + apiMethod + '\''
                + ", packageName='" + packageName + '\''
                + ", retryOnReConnect=" + retryOnReConnect
                + '}';
        }

        private ApiRequestItem(ApiRequest request) {
            this.channel = request.getChannelName();
            this.apiName = request.getApiName();
            this.apiMethod = request.getApiMethod();
            this.packageName = request.packageName();

            this.parameters = request.getRequestParameter();
            // retryOnReConnect is copied only when the parameters can be kept; otherwise
            // parameters become null and retryOnReConnect keeps its default false, so the record
            // never supports retry.
            if (isAllPrimitiveParams(this.parameters)) {
                this.retryOnReConnect = request.retryOnReConnect();
            } else {
                this.parameters = null;
            }
        }
    }

    /**
     * sub item for publish record
     */
    public static class PublishRecordItem implements Serializable {

        private static final long serialVersionUID = 979310069700442632L;

        public String matcher;
        public Serializable publishData;

        private PublishRecordItem(String subscriber, Serializable sendData) {
            this.matcher = subscriber;
            this.publishData = sendData;
        }
    }
}
