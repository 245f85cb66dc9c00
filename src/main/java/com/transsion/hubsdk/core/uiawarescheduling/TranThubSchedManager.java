/*
 * Bridges UI-aware scheduling calls to a binder service registered as "TranSchedService". Through
 * it, callers can set, read and cancel UX tags on a thread id, and set or read a scheduling scene
 * and read a state. The proxy is looked up once in the constructor and kept for the object's life.
 * Each method wraps its remote call in TranTimeOutOrExceptionExecute under the service name and
 * substitutes 0 or false when the proxy is null. After the call returns, it logs only the method
 * name at info level, never the result.
 */
package com.transsion.hubsdk.core.uiawarescheduling;

import com.transsion.hubsdk.TranServiceManager;
import com.transsion.hubsdk.common.bp.TranTimeOutOrExceptionExecute;
import com.transsion.hubsdk.common.util.TranSdkLog;
import com.transsion.hubsdk.interfaces.uiawarescheduling.ITranSchedManagerAdapter;
import com.transsion.hubsdk.uiawarescheduling.ITranSchedManager;

public class TranThubSchedManager implements ITranSchedManagerAdapter {
    private static final String TAG = TranThubSchedManager.class.getSimpleName();
    private ITranSchedManager mService;

    public TranThubSchedManager() {
        mService = ITranSchedManager.Stub.asInterface(TranServiceManager.getServiceIBinder("TranSchedService"));
    }

    @Override
    public long getTranSchedUxTags(int tid) {
        // The executor's boxed Long is unboxed into a primitive long here, so a null result would
        // throw NullPointerException; the same holds for the Boolean and Integer results below.
        long ret =  new TranTimeOutOrExceptionExecute<Long>().timeOutAndExceptionRun(() -> {
            if (mService != null) {
                return mService.getTranSchedUxTags(tid);
            }
            // Long zero stands in for the tags when no proxy was obtained.
            return 0l;
        }, "TranSchedService");
        TranSdkLog.i(TAG, "getTranSchedUxTags");
        return ret;
    }

    @Override
    public boolean setTranSchedUxTagsByName(int tid, String nameTag) {
        // The thread is picked by tid and the tag by its name string; false comes back when no
        // proxy exists.
        boolean ret = new TranTimeOutOrExceptionExecute<Boolean>().timeOutAndExceptionRun(() -> {
            if (mService != null) {
                return mService.setTranSchedUxTagsByName(tid, nameTag);
            }
            return false;
        }, "TranSchedService");
        TranSdkLog.i(TAG, "setTranSchedUxTagsByName");
        return ret;
    }

    @Override
    public boolean cancelTranSchedUxTags(int tid) {
        boolean ret = new TranTimeOutOrExceptionExecute<Boolean>().timeOutAndExceptionRun(() -> {
            if (mService != null) {
                return mService.cancelTranSchedUxTags(tid);
            }
            return false;
        }, "TranSchedService");
        TranSdkLog.i(TAG, "cancelTranSchedUxTags");
        return ret;
    }

    @Override
    public boolean setTranSchedScene(int scene) {
        boolean ret =  new TranTimeOutOrExceptionExecute<Boolean>().timeOutAndExceptionRun(() -> {
            if (mService != null) {
                return mService.setTranSchedScene(scene);
            }
            return false;
        }, "TranSchedService");
        TranSdkLog.i(TAG, "setTranSchedScene");
        return ret;
    }

    @Override
    public int getTranSchedState() {
        // State and scene both fall back to 0 without a proxy, so callers cannot tell that case
        // from a real value of 0.
        int ret =  new TranTimeOutOrExceptionExecute<Integer>().timeOutAndExceptionRun(() -> {
            if (mService != null) {
                return mService.getTranSchedState();
            }
            return 0;
        }, "TranSchedService");
        TranSdkLog.i(TAG, "getTranSchedState");
        return ret;
    }

    @Override
    public int getTranSchedScene() {
        int ret =  new TranTimeOutOrExceptionExecute<Integer>().timeOutAndExceptionRun(() -> {
            if (mService != null) {
                return mService.getTranSchedScene();
            }
            return 0;
        }, "TranSchedService");
        TranSdkLog.i(TAG, "getTranSchedScene");
        return ret;
    }
}
