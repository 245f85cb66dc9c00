/*
 * Forwards sensor-privacy queries and updates to a binder service looked up under
 * Context.SENSOR_SERVICE. Each call runs through TranTimeOutOrExceptionExecute keyed by that same
 * service name. The proxy is resolved once in the constructor and can be replaced through
 * setService. While it is null, the query's lambda yields false and the update skips the remote
 * call.
 */
package com.transsion.hubsdk.core.hardware.sensor;

import android.content.Context;

import com.transsion.hubsdk.TranServiceManager;
import com.transsion.hubsdk.common.bp.TranTimeOutOrExceptionExecute;
import com.transsion.hubsdk.common.util.TranSdkLog;
import com.transsion.hubsdk.hardware.sensor.ITranSensorPrivacyManager;
import com.transsion.hubsdk.interfaces.hardware.sensor.ITranSensorPrivacyManagerAdapter;

public class TranThubSensorPrivacyManager implements ITranSensorPrivacyManagerAdapter {
    private static final String TAG = TranThubSensorPrivacyManager.class.getSimpleName();
    private ITranSensorPrivacyManager mService;

    public TranThubSensorPrivacyManager() {
        mService = ITranSensorPrivacyManager.Stub.asInterface(TranServiceManager.getServiceIBinder(Context.SENSOR_SERVICE));
    }

    @Override
    public boolean isSensorPrivacyEnabled(int sensor, int userId) {
        return new TranTimeOutOrExceptionExecute<Boolean>().timeOutAndExceptionRun(() -> {
            if (mService != null) {
                return mService.isSensorPrivacyEnabled(sensor, userId);
            }
            return false;
        }, Context.SENSOR_SERVICE);
    }

    @Override
    public void setSensorPrivacy(int sensor, boolean enable) {
        // The Boolean result is discarded; the lambda returns false only so it fits the generic
        // callable type.
        new TranTimeOutOrExceptionExecute<Boolean>().timeOutAndExceptionRun(() -> {
            if (mService != null) {
                mService.setSensorPrivacy(sensor, enable);
            }
            return false;
        }, Context.SENSOR_SERVICE);
        TranSdkLog.d(TAG, "setSensorPrivacy");
    }

    /**
     * Replaces the proxy resolved in the constructor for all later calls; passing null makes both
     * methods skip the remote call.
     */
    protected void setService(ITranSensorPrivacyManager service) {
        mService = service;
    }
}
