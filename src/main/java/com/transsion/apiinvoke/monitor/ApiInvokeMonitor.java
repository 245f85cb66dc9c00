/*
 * Keeps a short-lived cache of in-flight invocation records and fans each start and end out to
 * registered InvokeMonitor instances. traceRequest or tracePublish builds a RecordItem, stores it
 * under the request's hash code and dispatches a start; traceEnd later takes that record out by
 * the same hash, fills in the response and timing, and dispatches an end. The singleton starts
 * with a DefaultTraceMonitor, which keeps recent in-progress and finished records in memory.
 */
package com.transsion.apiinvoke.monitor;

import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.api.ApiCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Traces api invocations and dispatches them to pluggable monitors.
 */
public class ApiInvokeMonitor {

    private static final int MAX_RECORD_TRACE = 30;
    private static final int MAX_TRACE = 100;
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile ApiInvokeMonitor instance;
    private List<InvokeMonitor> monitors;

    /**
     * Insertion-ordered map from request hash code to its pending record; removeEldestEntry evicts
     * the oldest once the size after a put reaches 30, so at most 29 records stay pending and an
     * end arriving for an evicted request is ignored.
     */
    private Map<Integer, RecordItem> cachedRecords = new LinkedHashMap<Integer, RecordItem>() {

        private static final long serialVersionUID = 1141621631228391789L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, RecordItem> eldest) {
            return size() >= MAX_RECORD_TRACE;
        }
    };

    private ApiInvokeMonitor() {
        // The list must exist before addMonitor runs, because addMonitor synchronizes on it.
        monitors = new ArrayList<>();
        addMonitor(new DefaultTraceMonitor());
    }

    private void dispatchEnd(RecordItem record, ApiCallback callback) {
        synchronized (monitors) {
            for (int i = 0; i < monitors.size(); i++) {
                monitors.get(i).onInvokeEnd(record, callback);
            }
        }
    }

    private void dispatchStart(RecordItem record) {
        synchronized (monitors) {
            for (int i = 0; i < monitors.size(); i++) {
                monitors.get(i).onInvokeStart(record);
            }
        }
    }

    public static ApiInvokeMonitor getInstance() {
        if (instance == null) {
            synchronized (ApiInvokeMonitor.class) {
                if (instance == null) {
                    instance = new ApiInvokeMonitor();
                }
            }
        }
        return instance;
    }

    public void addMonitor(InvokeMonitor monitor) {
        synchronized (monitors) {
            if (!monitors.contains(monitor)) {
                monitors.add(monitor);
            }
        }
    }

    public void removeMonitor(InvokeMonitor monitor) {
        synchronized (monitors) {
            monitors.remove(monitor);
        }
    }

    public void traceEnd(ApiRequest request, ApiResponse response, ApiCallback callback) {
        // Requests are matched only by hash code, so two live requests with equal hash codes share
        // one slot and the later put replaces the earlier record.
        int requestHashCode = Objects.hashCode(request);
        RecordItem record;
        synchronized (cachedRecords) {
            record = cachedRecords.remove(requestHashCode);
        }
        // Null when the request was never traced or its record was evicted, in which case no
        // monitor hears of the end.
        if (record != null) {
            long endTime = System.currentTimeMillis();
            record.setResult(response, endTime);
            dispatchEnd(record, callback);
        }
    }

    public void tracePublish(ApiRequest request, String subscriber, Serializable sendData) {
        RecordItem record = RecordItem.createPublish(request, subscriber, sendData,
                System.currentTimeMillis());
        synchronized (cachedRecords) {
            cachedRecords.put(Objects.hashCode(request), record);
        }
        dispatchStart(record);
    }

    public void traceRequest(ApiRequest request, boolean async) {
        RecordItem record = RecordItem.createRequest(request, System.currentTimeMillis(), async);
        synchronized (cachedRecords) {
            cachedRecords.put(Objects.hashCode(request), record);
        }
        dispatchStart(record);
    }

    /**
     * default implement of InvokeMonitor.
     */
    public static class DefaultTraceMonitor implements InvokeMonitor {

        protected List<RecordItem> recordProcessing;
        protected List<RecordItem> recordList;

        public DefaultTraceMonitor() {
            recordProcessing = new CopyOnWriteArrayList<>();
            recordList = new CopyOnWriteArrayList<>();
        }

        @Override
        public void onInvokeEnd(RecordItem recordItem, ApiCallback callback) {
            synchronized (recordList) {
                // Finished records grow to at most 101 entries, newest first; the next end clears
                // them all before adding, leaving one.
                if (recordList.size() > MAX_TRACE) {
                    recordList.clear();
                }
                recordList.add(0, recordItem);
            }
            synchronized (recordProcessing) {
                recordProcessing.remove(recordItem);
            }
        }

        @Override
        public void onInvokeStart(RecordItem recordItem) {
            synchronized (recordProcessing) {
                recordProcessing.add(0, recordItem);
                // Inserting at the front and then dropping index 99 caps in-progress records at
                // 99, discarding the oldest.
                if (recordProcessing.size() >= MAX_TRACE) {
                    recordProcessing.remove(MAX_TRACE - 1);
                }
            }
        }
    }
}
