/*
 * Maps each @Version name on Action's fields to its minimum version. It then answers whether the
 * installed service meets the minimum stored under "version". The constructor fills the map at
 * once; instance is a shared slot that this class never fills itself.
 */
package com.transsion.island.sdk.version;

import android.util.Log;

import com.transsion.island.sdk.annotation.Version;
import com.transsion.island.sdk.bean.Action;
import com.transsion.island.sdk.control.StringBuilderFactory;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class ActionVersionSupport {
    public HashMap fieldVersions = new HashMap();
    public static volatile ActionVersionSupport instance;

    public ActionVersionSupport() {
        initVersions();
    }

    public void initVersions() {
        // A non-empty map means the scan already ran, so repeat calls do nothing.
        if (!fieldVersions.isEmpty()) return;
        Field[] fields = Action.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            Version version = field.getAnnotation(Version.class);
            if (version != null) {
                fieldVersions.put(version.name(), version.minVersion());
            }
        }
        Log.i("ActionVersion", StringBuilderFactory.newStringBuilder("initVersions mFieldsVersionMap ")
                .append(fieldVersions.toString())
                .toString());
    }

    public boolean isVersionSupported() {
        boolean result = false;
        if (fieldVersions.containsKey("version")) {
            // A missing key leaves the result false; otherwise the stored minimum must not exceed
            // ConfigResult.installedVersion.
            result = (int) fieldVersions.get("version") <= ConfigResult.installedVersion;
        }
        String fieldName = "version";
        Log.i("ActionVersion", "isInstalledVersionSupport fieldName " + fieldName + " result " + result);
        return result;
    }
}
