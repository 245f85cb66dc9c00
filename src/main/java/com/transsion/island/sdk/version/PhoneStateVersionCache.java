/*
 * Records PhoneState's @Version names and minimums in a map when constructed. isVersionSupported
 * tells whether the "version" minimum fits the installed service. PhoneState.writeToParcel fills
 * the static instance lazily and asks it whether to append the version int.
 */
package com.transsion.island.sdk.version;

import android.util.Log;

import com.transsion.island.sdk.annotation.Version;
import com.transsion.island.sdk.bean.PhoneState;
import com.transsion.island.sdk.control.StringBuilderFactory;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class PhoneStateVersionCache {

    public HashMap fieldVersions = new HashMap();

    public static volatile PhoneStateVersionCache instance;

    public PhoneStateVersionCache() {
        initVersions();
    }

    public void initVersions() {
        // A non-empty map means the reflective scan already happened, so it is not repeated.
        if (!fieldVersions.isEmpty()) return;
        Field[] fields = PhoneState.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            Version version = field.getAnnotation(Version.class);
            if (version != null) {
                fieldVersions.put(version.name(), version.minVersion());
            }
        }
        Log.i("PhoneStateVersion", StringBuilderFactory.newStringBuilder("initVersions mFieldsVersionMap ")
                .append(fieldVersions.toString())
                .toString());
    }

    public boolean isVersionSupported() {
        boolean result = false;
        if (fieldVersions.containsKey("version")) {
            // PhoneState's "version" minimum is 200000009. Against installedVersion 200000000 that
            // gives false; once installedVersion reaches 200000009 or more it gives true.
            result = (int) fieldVersions.get("version") <= ConfigResult.installedVersion;
        }
        String fieldName = "version";
        Log.i("PhoneStateVersion", "isInstalledVersionSupport fieldName " + fieldName + " result " + result);
        return result;
    }
}
