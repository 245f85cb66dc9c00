/*
 * Scans FaceUnlockState's fields for @Version annotations when constructed, storing name to
 * minimum version. isVersionSupported reports whether the "version" minimum is within
 * ConfigResult.installedVersion. instance is a shared slot this class leaves unset.
 */
package com.transsion.island.sdk.version;

import android.util.Log;

import com.transsion.island.sdk.annotation.Version;
import com.transsion.island.sdk.bean.FaceUnlockState;
import com.transsion.island.sdk.control.StringBuilderFactory;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class FaceUnlockVersionGate {

    public HashMap fieldVersions = new HashMap();

    public static volatile FaceUnlockVersionGate instance;

    public FaceUnlockVersionGate() {
        initVersions();
    }

    public void initVersions() {
        // A filled map short-circuits the scan, so calling this again after construction is a
        // no-op.
        if (!fieldVersions.isEmpty()) return;
        Field[] fields = FaceUnlockState.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            Version version = field.getAnnotation(Version.class);
            if (version != null) {
                fieldVersions.put(version.name(), version.minVersion());
            }
        }
        Log.i("FaceUnlockStateVersion", StringBuilderFactory.newStringBuilder("initVersions mFieldsVersionMap ")
                .append(fieldVersions.toString())
                .toString());
    }

    public boolean isVersionSupported() {
        boolean result = false;
        if (fieldVersions.containsKey("version")) {
            // The raw map yields an Object, which is unboxed to int. A missing "version" key keeps
            // the result false.
            result = (int) fieldVersions.get("version") <= ConfigResult.installedVersion;
        }
        String fieldName = "version";
        Log.i("FaceUnlockStateVersion", "isInstalledVersionSupport fieldName " + fieldName + " result " + result);
        return result;
    }
}
