/*
 * Implements the device-config adapter by passing each boolean or int lookup, with the caller's
 * default, straight to the matching static TranDeviceConfig method.
 */
package com.transsion.hubsdk.core.provider;

import com.transsion.hubsdk.interfaces.provider.ITranDeviceConfigAdapter;
import com.transsion.hubsdk.provider.TranDeviceConfig;

public class TranThubDeviceConfig implements ITranDeviceConfigAdapter {
    private static final String TAG = TranThubDeviceConfig.class.getSimpleName();

    @Override
    public boolean getBoolean(String namespace, String name, boolean defaultValue) {
        return TranDeviceConfig.getBoolean(namespace, name, defaultValue);
    }

    @Override
    public int getInt(String namespace, String name, int defaultValue) {
        return TranDeviceConfig.getInt(namespace, name, defaultValue);
    }
}
