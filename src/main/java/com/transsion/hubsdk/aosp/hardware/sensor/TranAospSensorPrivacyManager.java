/*
 * Adapts the platform SensorPrivacyManager to the hub SDK's sensor-privacy interface by calling
 * its methods through TranDoorMan reflection. The manager is fetched once in the constructor from
 * the SDK-wide Context, so TranHubSdkManager must already hold a context when this is built.
 */
package com.transsion.hubsdk.aosp.hardware.sensor;

import android.content.Context;
import android.hardware.SensorPrivacyManager;

import com.transsion.hubsdk.TranHubSdkManager;
import com.transsion.hubsdk.common.reflect.TranDoorMan;
import com.transsion.hubsdk.interfaces.hardware.sensor.ITranSensorPrivacyManagerAdapter;

import java.lang.reflect.Method;

public class TranAospSensorPrivacyManager implements ITranSensorPrivacyManagerAdapter {
    private static final String TAG = "TranAospSensorPrivacyManager";
    private SensorPrivacyManager mSensorPrivacyManager;
    private Context mContext;

    public TranAospSensorPrivacyManager() {
        mContext = TranHubSdkManager.getContext();
        mSensorPrivacyManager = mContext.getSystemService(SensorPrivacyManager.class);
    }

    @Override
    public boolean isSensorPrivacyEnabled(int sensor, int userId) {
        // The method is looked up by name and (int, int) signature again on every call.
        Method method = TranDoorMan.getMethod(mSensorPrivacyManager.getClass(),
                "isSensorPrivacyEnabled", int.class, int.class);
        Object result = TranDoorMan.invokeMethod(method, mSensorPrivacyManager, sensor, userId);
        // Any result that is not a Boolean, such as null, is reported as privacy disabled.
        return result instanceof Boolean ? (boolean) result : false;
    }

    @Override
    public void setSensorPrivacy(int sensor, boolean enable) {
        Method method = TranDoorMan.getMethod(mSensorPrivacyManager.getClass(),
                "setSensorPrivacy", int.class, boolean.class);
        // The result is discarded, so callers get no signal whether the change took effect.
        TranDoorMan.invokeMethod(method, mSensorPrivacyManager, sensor, enable);
    }
}
