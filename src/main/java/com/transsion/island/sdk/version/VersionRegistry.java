/*
 * Holds the @Version name-to-minimum map for Element's fields, built once through a lazily created
 * singleton. Callers can check a named field either against ConfigResult.installedVersion or
 * against a remote version they pass in. Unlike the sibling gates, building the map here logs
 * nothing; only the checks log.
 */
package com.transsion.island.sdk.version;

import android.util.Log;

import com.transsion.island.sdk.annotation.Version;
import com.transsion.island.sdk.bean.Element;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class VersionRegistry {
    public HashMap fieldVersions = new HashMap();

    public static volatile VersionRegistry instance;

    public VersionRegistry() {
        initVersions();
    }

    /**
     * Double-checked locking on a volatile field, so concurrent first callers still share one
     * instance and see it fully built.
     */
    public static VersionRegistry getInstance() {
        if (instance == null) {
            synchronized (VersionRegistry.class) {
                if (instance == null) {
                    instance = new VersionRegistry();
                }
            }
        }

        return instance;
    }

    public void initVersions() {
        // Returns early when entries already exist; an empty scan result leaves the map empty, so
        // each later call repeats the scan.
        if (!fieldVersions.isEmpty()) return;
        Field[] fields = Element.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            Version version = field.getAnnotation(Version.class);
            if (version != null) {
                fieldVersions.put(version.name(), version.minVersion());
            }
        }
    }

    public boolean isInstalledFieldSupported(String fieldName) {
        boolean result = false;
        if (fieldVersions.containsKey(fieldName)) {
            // A name not in the map returns false; otherwise the minimum must be at most
            // installedVersion.
            result = (int) fieldVersions.get(fieldName) <= ConfigResult.installedVersion;
        }
        Log.i("ElementVersion", "isInstalledVersionSupport fieldName " + fieldName + " result " + result);
        return result;
    }

    /**
     * Example: a field with minimum 200010000 and remoteVersion 200010003 gives true. An unknown
     * name gives false and logs the 200010003 default.
     */
    public boolean isRemoteFieldSupported(String fieldName, int remoteVersion) {
        boolean result = false;
        int version = 200010003;
        if (fieldVersions.containsKey(fieldName)) {
            version = (int) fieldVersions.get(fieldName);
            result = version <= remoteVersion;
        }
        Log.i("ElementVersion", "isRemoteVersionSupport fieldName " + fieldName + " result " + result + " version " + version + " remoteVersion " + remoteVersion);
        return result;
    }

}
