// Replaces the OS SDK's environment helper (com.transsion.hubsdk, not available): app data dirs on shared storage.
package com.transsion.hubsdk.api.os;

import android.os.Environment;

import java.io.File;

public class TranEnvironment {
    /** Android/data/PACKAGE on the primary shared storage. */
    public static File[] buildExternalStorageAppDataDirs(String packageName) {
        File data = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        return new File[] {new File(data, packageName)};
    }
}
