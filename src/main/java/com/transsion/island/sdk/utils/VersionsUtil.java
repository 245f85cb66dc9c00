/*
 * Reads the installed island app's version in two ways. One is the integer islandSDKCode
 * meta-data, which updateInstalledVersion stores in ConfigResult.installedVersion. The other is
 * the package's long version code, cached in currentVersion and compared with VERSION_2 to tell a
 * 2.0 island from a 1.0 one.
 */
package com.transsion.island.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.transsion.island.sdk.version.ConfigResult;
import com.transsion.island.sdk.constants.IslandConstant;
import com.transsion.island.sdk.crypto.LogUtils;

public class VersionsUtil {
    /**
     * Threshold for the long version code: 20000000 counts as 2.0, and 19999999 as 1.0.
     */
    public static final Long VERSION_2 = 20000000L;
    /**
     * -1 means not read yet. Only a positive cached value skips the package lookup.
     */
    public static Long currentVersion = -1L;


    /**
     * Reads the "islandSDKCode" meta-data. On any failure the result stays 200000000, and a
     * missing key makes getInt return 0. ApplicationInfoFlags needs API 33, so older devices keep
     * the default too.
     */
    public static int getSdkVersion(Context mContext) {
        int version = 200000000;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return version;
            }
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(
                    IslandConstant.ISLAND_PACKAGE_NAME, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            Bundle bundle = ai.metaData;
            version =
                    bundle.getInt("islandSDKCode");
            LogUtils.logInfo("VersionsUtils", " getVersion version " + version + " pkg " + IslandConstant.ISLAND_PACKAGE_NAME);
        } catch (Exception e) {
            LogUtils.logWarning(" getVersion pkg " + IslandConstant.ISLAND_PACKAGE_NAME + " e " + e);
        }
        return version;
    }

    /**
     * island sdk 2.0 返回 true
     * island sdk 1.0 返回 false
     */
    public static boolean isInstalledIslandVersion2(Context context) {
        Long version;
        // Once a positive version code is cached, later calls do not query the package manager
        // again.
        if (currentVersion > 0) {
            Log.println(Log.INFO, "VersionsUtils", " getVersion mCurrentVersion " + currentVersion);
            version = currentVersion;
        } else {
            try {
                // A non-positive result is still stored, but because only positive values count as
                // cached, the next call asks again.
                version = context.getPackageManager().getPackageInfo(IslandConstant.ISLAND_PACKAGE_NAME, 0).getLongVersionCode();
                Log.println(Log.INFO, "VersionsUtils", " getVersion version " + version);
                currentVersion = version;
            } catch (Exception e) {
                Log.println(Log.WARN, "VersionsUtils", " getVersion island  e " + e);
                version = currentVersion;
            }
        }
        // Both Long values are unboxed and compared numerically.
        if (version >= VERSION_2) {
            return true;
        }
        return false;
    }

    /**
     * Stores the island app's SDK code in ConfigResult.installedVersion for later checks.
     */
    public static void updateInstalledVersion(Context mContext ){
        ConfigResult.installedVersion = getSdkVersion(mContext);
    }
}
