/*
 * Collects @Version minimums from ExpandIsland's fields into a map at construction and offers two
 * checks. isInstalledFieldSupported compares any named entry with ConfigResult.installedVersion.
 * isRemoteVersionSupported compares only the "mediaStatus" entry with a version the caller passes
 * in. The static instance slot is not filled here.
 */
package com.transsion.island.sdk.version;

import android.util.Log;

import com.transsion.island.sdk.annotation.Version;
import com.transsion.island.sdk.bean.ExpandIsland;
import com.transsion.island.sdk.control.StringBuilderFactory;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class ExpandIslandVersionGate {

    public HashMap fieldVersions = new HashMap();

    public static volatile ExpandIslandVersionGate instance;

    public ExpandIslandVersionGate() {
        initVersions();
    }

    public void initVersions() {
        // Skips rescanning once the map holds entries; a class with no annotated fields is
        // rescanned on every call.
        if (!fieldVersions.isEmpty()) return;
        Field[] fields = ExpandIsland.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            Version version = field.getAnnotation(Version.class);
            if (version != null) {
                fieldVersions.put(version.name(), version.minVersion());
            }
        }
        Log.i("ExpandIslandVersion", StringBuilderFactory.newStringBuilder("initVersions mFieldsVersionMap ")
                .append(fieldVersions.toString())
                .toString());
    }

    public boolean isInstalledFieldSupported(String fieldName) {
        boolean result = false;
        if (fieldVersions.containsKey(fieldName)) {
            // Names absent from the map are unsupported; present ones pass only when their minimum
            // is at most installedVersion.
            result = (int) fieldVersions.get(fieldName) <= ConfigResult.installedVersion;
        }
        Log.i("ExpandIslandVersion", "isInstalledVersionSupport fieldName " + fieldName + " result " + result);
        return result;
    }

    /**
     * An absent "mediaStatus" entry returns false, and the 200010003 default then only shows in
     * the log. Example: an entry of 200010000 with remoteVersion 200010003 gives true, while
     * remoteVersion 200000000 gives false.
     */
    public boolean isRemoteVersionSupported(int remoteVersion) {
        boolean result = false;
        String fieldName = "mediaStatus";
        int version = 200010003;
        if (fieldVersions.containsKey(fieldName)) {
            version = (int) fieldVersions.get(fieldName);
            result = version <= remoteVersion;
        }
        Log.i("ExpandIslandVersion", "isRemoteVersionSupport fieldName " + fieldName + " result " + result + " version " + version + " remoteVersion " + remoteVersion);
        return result;
    }

}
