/*
 * Decides whether an app may use the island, either by its system-app flags or by matching its
 * signing-certificate SHA-1 against an allow list. The list is a string array resource in the
 * island package. loadIslandEnableList decrypts each entry with a key made from the island
 * package's own certificate SHA-1, then fills appSha1Map and trustedPackages on the shared
 * singleton. Every public check loads the list first and then consults these collections. Loading
 * is skipped once appSha1Map holds entries and is retried while it stays empty.
 */
package com.transsion.island.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.island.sdk.constants.IslandConstant;
import com.transsion.island.sdk.crypto.AesCipher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PermissionHelper {

    /**
     * Package to comma-separated uppercase hex SHA-1 values. Whether it is empty decides if
     * loadIslandEnableList runs again.
     */
    public final HashMap appSha1Map = new HashMap<String, String>();
    /**
     * Packages whose entry carried a third field of "1". Only checkCallTypePersiion reads it.
     */
    public final ArrayList trustedPackages = new ArrayList<String>();
    public static volatile PermissionHelper instance;

    /**
     * Double-checked locking. The volatile field lets other threads see the instance only once it
     * is fully constructed.
     */
    public static PermissionHelper getInstance() {
        if (instance == null) {
            synchronized (PermissionHelper.class) {
                if (instance == null) {
                    instance = new PermissionHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true only when the calling app's own package is in trustedPackages. Unlike
     * checkIslandPermission, system apps get no exemption here.
     */
    public boolean checkCallTypePersiion(Context context) {
        if (context == null) {
            return false;
        }
        loadIslandEnableList(context);
        if (trustedPackages.contains(context.getPackageName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the app the context belongs to. System or updated system apps pass without a
     * signature check, and other apps need a listed certificate hash.
     */
    public boolean checkIslandPermission(Context context) {
        if (context == null) {
            return false;
        }
        loadIslandEnableList(context);
        if (isSystemApp(context.getApplicationInfo())) {
            return true;
        }
        return verifySignature(context, context.getPackageName());
    }

    public boolean isSysApp(Context context) {
        return isSystemApp(context.getApplicationInfo());
    }

    /**
     * Worked example: with "A1,B2" stored for pkg and a certificate hash of "B2", the split gives
     * [A1, B2] and the method returns true. A package with no entry returns false.
     */
    public final boolean verifySignature(Context context, String pkg) {
        String checkAppSha = getSignatureSha1(context, pkg);
        if (TextUtils.isEmpty(checkAppSha)) {
            Log.println(Log.WARN, "PermissionHelper", "checkAppSha is empty");
            return false;
        }
        String sha1Str = (String) appSha1Map.get(pkg);
        // The comparison is an exact string match, so stored hashes must be uppercase hex with no
        // spaces around the commas.
        List<String> sha1List = sha1Str == null ? null : Arrays.asList(sha1Str.split(","));
        if (sha1List == null) {
            Log.println(Log.INFO, "PermissionHelper", "sha1List is null verify false");
            return false;
        }
        if (sha1List.contains(checkAppSha)) {
            return true;
        }
        Log.println(Log.INFO, "PermissionHelper", "verify false");
        return false;
    }

    /**
     * Checks some other package. An uninstalled package makes getPackageInfo throw, and that
     * exception is caught and ends in false.
     */
    public boolean checkIslandPermission(Context context, String pkg) {
        if (context == null || TextUtils.isEmpty(pkg)) {
            return false;
        }
        loadIslandEnableList(context);
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(pkg, 0);
            if (isSystemApp(packageInfo.applicationInfo)) {
                return true;
            }
            return verifySignature(context, pkg);
        } catch (Exception e) {
            Log.println(Log.WARN, "PermissionHelper",
                    "checkIslandPermission e " + e.toString());
        }
        return false;
    }

    public static boolean isSystemApp(ApplicationInfo appInfo) {
        // The result is true if either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is set.
        boolean isSysApp =
                (appInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) > 0;
        Log.println(Log.INFO, "PermissionHelper", "isSysApp result " + isSysApp);
        return isSysApp;
    }

    /**
     * Returns null when the package info cannot be read, the factory is unavailable or the
     * certificate does not parse. Returns null as well when hashing fails.
     */
    public static String getSignatureSha1(Context context, String pkg) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkg,
                    PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (Exception e) {
            Log.println(Log.INFO, "PermissionHelper",
                    "getPackageInfo e " + e.toString());
        }
        if (packageInfo == null) {
            return null;
        }
        // Only the first signer is hashed.
        Signature signature =
                packageInfo.signingInfo.getApkContentsSigners()[0];
        byte[] cert = signature.toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        String sha1 = null;
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("x509");
        } catch (CertificateException e) {
            Log.println(Log.WARN, "PermissionHelper",
                    "CertificateFactory " + e.toString());
            return null;
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            Log.println(Log.WARN, "PermissionHelper",
                    "generateCertificate " + e.toString());
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // The digest covers the whole encoded certificate.
            byte[] publicKey = md.digest(c.getEncoded());
            sha1 = bytesToHex(publicKey);
        } catch (NoSuchAlgorithmException e) {
            Log.println(Log.WARN, "PermissionHelper",
                    "NoSuchAlgorithmException " + e);
        } catch (CertificateEncodingException e) {
            Log.println(Log.WARN, "PermissionHelper",
                    "CertificateEncodingException " + e);
        }
        return sha1;
    }


    public static String bytesToHex(byte[] bytes) {
        StringBuffer md5str = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // toHexString sign-extends a negative byte, so -1 becomes "ffffffff" and its last two
            // characters "ff" are kept. 10 becomes "a" and is padded to "0a", giving two uppercase
            // characters per byte.
            String hexstr = Integer.toHexString(bytes[i]);
            int length = hexstr.length();
            if (length == 1) {
                hexstr = "0" + hexstr;
            } else if (length > 2) {
                hexstr = hexstr.substring(length - 2, length);
            }
            md5str.append(hexstr.toUpperCase());
        }
        return md5str.toString();
    }

    /**
     * Synchronized so that concurrent checks do not load or fill the collections twice.
     */
    public final synchronized void loadIslandEnableList(Context context) {
        // The early return means entries are read at most once while loading succeeds. If nothing
        // is stored, the next call tries again.
        if (!appSha1Map.isEmpty()) {
            return;
        }
        List<String> list = null;
        try {
            if (IslandConstant.ISLAND_PACKAGE_NAME.equals(context)) {
                int id = context.getResources().getIdentifier("config_island_enable_list", "array", IslandConstant.ISLAND_PACKAGE_NAME);
                list = Arrays.asList(context.getResources().getStringArray(id));
            } else {
                // Resources are read through the island package's own context, so the identifier
                // and the array resolve against that package.
                Context mIslandContext = context.createPackageContext(IslandConstant.ISLAND_PACKAGE_NAME, 0);
                int id = mIslandContext.getResources().getIdentifier("config_island_enable_list", "array", IslandConstant.ISLAND_PACKAGE_NAME);
                list = Arrays.asList(mIslandContext.getResources().getStringArray(id));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.println(Log.WARN, "PermissionHelper",
                    "createPackageContext NameNotFoundException " + e);
        } catch (Resources.NotFoundException e) {
            Log.println(Log.WARN, "PermissionHelper",
                    "createPackageContext NotFoundException " + e);
        }
        if (list == null) {
            return;
        }
        // The decryption key is the island package's certificate SHA-1 in hex. It is null when
        // that package's info cannot be read.
        String signatureSha1 = getSignatureSha1(context, IslandConstant.ISLAND_PACKAGE_NAME);
        AesCipher aesCipher = new AesCipher(signatureSha1);
        for (String content : list) {
            String realStr = aesCipher.decrypt(content);
            if (TextUtils.isEmpty(realStr)) {
                continue;
            }
            // A decrypted entry is package:hashes or package:hashes:flag. Entries with any other
            // number of fields are ignored, and a later entry for the same package overwrites the
            // hashes.
            String[] arr = realStr.split(":");
            if (arr.length == 2) {
                appSha1Map.put(arr[0], arr[1]);
            } else if (arr.length == 3) {
                appSha1Map.put(arr[0], arr[1]);
                if (arr[2].equals("1")) {
                    trustedPackages.add(arr[0]);
                }
            }
        }
    }

}
