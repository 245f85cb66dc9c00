/*
 * Reads boolean and integer flags from android.provider.DeviceConfig through TranDoorMan
 * reflection, calling its static getters with a null receiver. The class is resolved once into a
 * static field, while each getter looks up its method on every call.
 */
package com.transsion.hubsdk.aosp.provider;

import com.transsion.hubsdk.common.reflect.TranDoorMan;
import com.transsion.hubsdk.interfaces.provider.ITranDeviceConfigAdapter;

import java.lang.reflect.Method;

public class TranAospDeviceConfig implements ITranDeviceConfigAdapter {
    private static final String TAG = "TranAospDeviceConfig";
    private static Class<?> sClassName = TranDoorMan
            .getClass("android.provider.DeviceConfig");

    @Override
    public boolean getBoolean(String namespace, String name, boolean defaultValue) {
        Method method = TranDoorMan.getMethod(sClassName, "getBoolean",
                String.class, String.class, boolean.class);
        Object result = TranDoorMan.invokeMethod(method, null, namespace, name, defaultValue);
        // A result that is not a Boolean falls back to the caller's default rather than false.
        return result instanceof Boolean ? (boolean) result : defaultValue;
    }

    @Override
    public int getInt(String namespace, String name, int defaultValue) {
        Method method = TranDoorMan.getMethod(sClassName, "getInt",
                String.class, String.class, int.class);
        Object result = TranDoorMan.invokeMethod(method, null, namespace, name, defaultValue);
        // Same fallback here: without an Integer result, defaultValue is returned.
        return result instanceof Integer ? (int) result : defaultValue;
    }
}
