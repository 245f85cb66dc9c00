/*
 * Tracks API calls from start to finish and passes each event to listeners. The nested Records
 * singleton stores each in-flight InvokeRecord under the hash of its ApiRequest. startRecord and
 * startAsyncRecord create and store a record and notify listeners. finishRecord removes the record
 * by the same hash, stamps it with the result and elapsed time, and notifies again. A RecordCache
 * listener is registered at construction and keeps bounded pending and finished lists. Calls must
 * be paired start-then-finish with the same request, or one with an equal hash.
 */
package com.transsion.apiinvoke.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.api.ApiCallback;

/**
 * Told when a call starts and ends (ApiInvokeMonitor dispatches to it); Records keeps the recent
 * calls for MonitorListeners.
 */
public interface InvokeMonitor {
    void onInvokeStart(RecordItem requestItem);

    void onInvokeEnd(RecordItem requestItem, ApiCallback callback);

    final class Records {

    /**
     * volatile works with the double-checked locking in getInstance, so other threads see a fully
     * constructed instance.
     */
    private volatile static Records instance = null;
    private Map<Integer, InvokeRecord> records;
    private List<MonitorListener> listeners;

    private Records() {
        // removeEldestEntry runs after each put. Once the size reaches 30 the oldest entry is
        // dropped, so at most 29 in-flight records remain. An evicted record is never found by
        // finishRecord and gets no finish notification.
        this.records = Collections.synchronizedMap(new LinkedHashMap<Integer, InvokeRecord>() {
            private static final long serialVersionUID = 1141621631228391789L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, InvokeRecord> eldest) {
                return size() >= 30;
            }
        });
        // Plain ArrayList; every access method synchronizes on the list itself.
        this.listeners = new ArrayList<>();
        addListener(new RecordCache());
    }

    public static Records getInstance() {
        if (instance == null) {
            synchronized (Records.class) {
                if (instance == null) {
                    instance = new Records();
                }
            }
        }

        return instance;
    }


    /**
     * A listener already present, compared with equals, is not added a second time.
     */
    public void addListener(MonitorListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(MonitorListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Listeners are called on the caller's thread while the list lock is held, so adding or
     * removing listeners from another thread waits until notification ends.
     */
    private void notifyStarted(InvokeRecord record) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onRecordStarted(record);
            }
        }
    }

    private void notifyFinished(InvokeRecord record) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onRecordFinished(record);
            }
        }
    }


    /**
     * A null request hashes to key 0. If nothing is stored under the key because the record was
     * never started, is already finished or was evicted, no listener is notified. A null result
     * still records the elapsed time.
     */
    public void finishRecord(ApiRequest req, ApiResponse result, boolean async) {
        int key = Objects.hashCode(req);
        InvokeRecord record = records.remove(key);
        if (record != null) {
            record.complete(result, System.currentTimeMillis());
            notifyFinished(record);
        }
    }

    /**
     * A start with a request of the same hash replaces the earlier record in the map, and the
     * earlier record never gets a finish notification.
     */
    public void startAsyncRecord(ApiRequest req, String matcher, Serializable rawData) {
        InvokeRecord record = InvokeRecord.createAsyncRecord(req, matcher, rawData, System.currentTimeMillis());
        int key = Objects.hashCode(req);
        records.put(key, record);
        notifyStarted(record);
    }

    public void startRecord(ApiRequest req, boolean async) {
        InvokeRecord record = InvokeRecord.createRecord(req, System.currentTimeMillis(), async);
        int key = Objects.hashCode(req);
        records.put(key, record);
        notifyStarted(record);
    }

    /**
     * Default listener that keeps newest-first lists of pending and finished records for later
     * inspection.
     */
    public static class RecordCache implements MonitorListener {

        protected List<InvokeRecord> pending = new CopyOnWriteArrayList<>();
        protected List<InvokeRecord> finished = new CopyOnWriteArrayList<>();

        @Override
        public void onRecordStarted(InvokeRecord record) {
            // 最多保持一百条记录
            synchronized (pending) {
                // The newest record goes to index 0, and the lock makes adding and trimming one
                // step. Example: a size of 99 becomes 100 after the add, then remove(99) brings it
                // back to 99, so pending holds at most 99 records.
                pending.add(0, record);
                if (pending.size() >= 100) {
                    pending.remove(99);
                }
            }
        }

        @Override
        public void onRecordFinished(InvokeRecord record) {
            synchronized (finished) {
                // The list is emptied only when it already holds more than 100. Example: at 100
                // the add makes 101, and the next finish clears it and leaves 1.
                if (finished.size() > 100) {
                    finished.clear();
                }
                finished.add(0, record);
            }

            synchronized (pending) {
                // InvokeRecord does not override equals, so this removes the same record object
                // that onRecordStarted added.
                pending.remove(record);
            }
        }
    }
}
}
