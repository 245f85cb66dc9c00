/*
 * Builds a name-to-minimum map from the @Version annotations on Island's fields at construction.
 * isInstalledFieldSupported checks any named entry against ConfigResult.installedVersion.
 * isRemoteVersionSupported checks only "forceDismissPendingIntent" against a caller-supplied
 * remote version. instance is a static slot that this class does not assign.
 */
package com.transsion.island.sdk.version;

import android.util.Log;

import com.transsion.island.sdk.annotation.Version;
import com.transsion.island.sdk.bean.Island;
import com.transsion.island.sdk.control.StringBuilderFactory;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class IslandVersionGate {

    public HashMap fieldVersions = new HashMap();

    public static volatile IslandVersionGate instance;

    public IslandVersionGate() {
        initVersions();
    }

    public void initVersions() {
        // Once any entry exists the scan is skipped. Keys come from the annotation's name value,
        // and a later duplicate overwrites an earlier one.
        if (!fieldVersions.isEmpty()) return;
        Field[] fields = Island.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            Version version = field.getAnnotation(Version.class);
            if (version != null) {
                fieldVersions.put(version.name(), version.minVersion());
            }
        }
        Log.i("IslandVersion", StringBuilderFactory.newStringBuilder("initVersions mFieldsVersionMap ")
                .append(fieldVersions.toString())
                .toString());
    }

    public boolean isInstalledFieldSupported(String fieldName) {
        boolean result = false;
        if (fieldVersions.containsKey(fieldName)) {
            // An unknown name is unsupported. A known one passes when its minimum is less than or
            // equal to installedVersion.
            result = (int) fieldVersions.get(fieldName) <= ConfigResult.installedVersion;
        }
        Log.i("IslandVersion", "isInstalledVersionSupport fieldName " + fieldName + " result " + result);
        return result;
    }

    /**
     * With no "forceDismissPendingIntent" entry the result is false and 200010003 appears only in
     * the log. Example: a minimum of 200010003 with remoteVersion 200010003 passes, since equality
     * counts as supported.
     */
    public boolean isRemoteVersionSupported(int remoteVersion) {
        boolean result = false;
        String fieldName = "forceDismissPendingIntent";
        int version = 200010003;
        if (fieldVersions.containsKey(fieldName)) {
            version = (int) fieldVersions.get(fieldName);
            result = version <= remoteVersion;
        }
        Log.i("IslandVersion", "isRemoteVersionSupport fieldName " + fieldName + " result " + result + " version " + version + " remoteVersion " + remoteVersion);
        return result;
    }

}
