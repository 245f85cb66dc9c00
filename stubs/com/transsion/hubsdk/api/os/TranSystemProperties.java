// Replaces the OS SDK's system-property reader (com.transsion.hubsdk, not available): reads android.os.SystemProperties.
package com.transsion.hubsdk.api.os;

import java.lang.reflect.Method;

public class TranSystemProperties {
    public static String get(String key, String def) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return def;
        }
    }
}
