/*
 * Receives InvokeRecord events from Records: one call when a record starts and one when it
 * finishes.
 */
package com.transsion.apiinvoke.monitor;

public interface MonitorListener {

    void onRecordStarted(InvokeRecord mInvokeRecord);

    void onRecordFinished(InvokeRecord mInvokeRecord);
}
