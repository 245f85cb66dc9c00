/*
 * Collects package and device identifiers when constructed: package name, version, installer,
 * install and update times, a signing-certificate digest, a SHA-256 hash of a media DRM device ID,
 * and the Android ID. Fields start as empty strings and most lookups are guarded, so a failure
 * leaves the field empty. sdkv is fixed, and the inherited toString renders everything as JSON.
 */
package com.transsion.sdk.oneid.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;

import oneid.OneIdUtils;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.UUID;

public class PackageInfo extends OneBaseInfo implements Serializable {

    public String pkg = "";
    public String vn = "";
    public String vc = "";
    public String ins = "";
    public String ins_f = "";
    public String ins_u = "";
    public String signatures = "";
    public String drm = "";
    public String ssaid = "";

    public String sdkv = "1.0.0.6";

    /**
     * Get package information
     */
    @SuppressLint("PackageManagerGetSignatures")
    public PackageInfo(Context cxt) {
        pkg = cxt.getPackageName();
        try {
            PackageManager pm = cxt.getPackageManager();
            // getInstallSourceInfo exists only from API 30. On older devices ins stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ins = pm.getInstallSourceInfo(pkg).getInstallingPackageName();
            }
            // The installer name can be null, for example for sideloaded apps; it is normalized to
            // empty.
            if (ins == null) {
                ins = "";
            }
            android.content.pm.PackageInfo pi = pm.getPackageInfo(pkg, 0);
            if (pi != null) {
                vn = pi.versionName;
                // Stored as decimal strings; the two times are epoch milliseconds.
                vc = pi.versionCode + "";
                ins_f = pi.firstInstallTime + "";
                ins_u = pi.lastUpdateTime + "";
            }
        } catch (Exception e) {

        }

        signatures = OneIdUtils.getSignatureDigest(cxt, "SHA-256");

        try {
            MediaDrm mediaDrm = new MediaDrm(new UUID(-1301668207276963122L, -6645017420763422227L));
            byte[] propertyByteArray = mediaDrm.getPropertyByteArray("deviceUniqueId");
            // The session is closed before hashing, once the raw ID is in hand.
            mediaDrm.close();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(propertyByteArray);
            byte[] sha256Bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : sha256Bytes) {
                // OR-ing 0x100 forces three hex digits, and the substring keeps the last two. For
                // example, 0x0A becomes "10a" and then "0a".
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            drm = sb.toString().toLowerCase();
        } catch (UnsatisfiedLinkError | NoClassDefFoundError error) {
            drm ="";
        } catch (Exception ignored) {
        }
        try {
            ssaid = Settings.Secure.getString(cxt.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }
        // ANDROID_ID can be null; it is normalized to empty.
        if (ssaid == null) {
            ssaid = "";
        }
    }
}
