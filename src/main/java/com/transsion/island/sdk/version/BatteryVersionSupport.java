/*
 * Reads @Version data from BatteryStatus's fields into a name-to-minimum map when constructed.
 * isVersionSupported then checks the "version" minimum against the installed service version. The
 * static instance slot is not filled by this class.
 */
package com.transsion.island.sdk.version;

import android.util.Log;

import com.transsion.island.sdk.annotation.Version;
import com.transsion.island.sdk.bean.BatteryStatus;
import com.transsion.island.sdk.control.StringBuilderFactory;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class BatteryVersionSupport {

    public HashMap fieldVersions = new HashMap();

    public static volatile BatteryVersionSupport instance;

    public BatteryVersionSupport() {
        initVersions();
    }

    public void initVersions() {
        if (!fieldVersions.isEmpty()) return;
        Field[] fields = BatteryStatus.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            Version version = field.getAnnotation(Version.class);
            if (version != null) {
                // Keys are the annotation's name value, not the Java field name. A repeated name
                // keeps whichever field the scan reaches last, and getDeclaredFields guarantees no
                // order.
                fieldVersions.put(version.name(), version.minVersion());
            }
        }
        Log.i("BatteryStatusVersion", StringBuilderFactory.newStringBuilder("initVersions mFieldsVersionMap ")
                .append(fieldVersions.toString())
                .toString());
    }

    public boolean isVersionSupported() {
        boolean result = false;
        if (fieldVersions.containsKey("version")) {
            // Example: a minimum of 200010000 against installedVersion 200000000 gives false,
            // since the minimum is larger.
            result = (int) fieldVersions.get("version") <= ConfigResult.installedVersion;
        }
        String fieldName = "version";
        Log.i("BatteryStatusVersion", "isInstalledVersionSupport fieldName " + fieldName + " result " + result);
        return result;
    }
}
