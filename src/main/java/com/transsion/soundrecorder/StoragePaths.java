/*
 * Works out where recordings are stored and whether there is room for them. The removable root
 * comes from scanning per-app external directories and taking the first that the platform reports
 * as removable; the internal root is derived from the process uid. hasSpaceForRecording uses
 * isOnRemovableStorage to pick one of these roots for a given path and compares its free bytes
 * with a fixed threshold. isOnRemovableStorage treats a path as removable only when a removable
 * volume is mounted and the path starts with the removable root.
 */
package com.transsion.soundrecorder;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;

import app.util.RecorderUtils;
import framework.FrameworkProvider;

/**
 * For get disk info
 */

public class StoragePaths {

    private static final String TAG = "f";

    public static String getRecordDirOnStorage(Context context) {
        File file = findRemovableStorageRoot(context);
        Log.d(TAG, "getExternalStorageDefaultPath path" + file.getPath());
        // Recordings go under Music/SoundRecorder beneath whatever root was found, including the
        // fallback path.
        return file.getPath() + "/Music/SoundRecorder";
    }

    public static String getStorageRootPath(Context context) {
        return findRemovableStorageRoot(context).getAbsolutePath();
    }

    public static File findRemovableStorageRoot(Context context) {
        int i = 0;
        boolean bool = false;
        // "storage" is the system service name for StorageManager.
        StorageManager localStorageManager = (StorageManager) context.getApplicationContext().getSystemService("storage");
        if (localStorageManager != null) {
            File[] tesetFiles = RecorderUtils.buildExternalAppDirs("com.transsion.soundrecorder");
            // Candidates are tried in order; the first one reported as removable is returned.
            while (i < tesetFiles.length)
            {
                Log.d(TAG, "tesetFiles[i] Path" + tesetFiles[i].getPath());
                Log.d(TAG, "tesetFiles[i] AbsolutePath" + tesetFiles[i].getAbsolutePath());

                try {
                    // If the check throws, bool keeps its earlier value, which is false here
                    // because a true value would already have returned, so that directory counts
                    // as not removable.
                    bool = Environment.isExternalStorageRemovable(tesetFiles[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "isRemoved " + bool);
                if (bool) {
                   return tesetFiles[i];
                }

                ++i;

            }


        }
        // Returned when there is no StorageManager or no candidate is removable, so callers never
        // receive null.
        return new File("/storage/sdcard0");

    }

    public static String getDefaultRecordDir() {
        File file = getEmulatedStorageRoot();
        if (file != null)
            return file.getPath() + "/Music/SoundRecorder";
        return null;
    }

    public static String getDefaultRecordPath() {
        File file = getEmulatedStorageRoot();
        if (file != null)
            return file.getPath() + "/Music/SoundRecorder";
        return null;
    }

    public static File getEmulatedStorageRoot() {
        // Android user ids are the uid divided by 100000; for example uid 1010123 gives user 10
        // and the root /storage/emulated/10.
        int userId = android.os.Process.myUid() / 100000;
        return new File("/storage/emulated/" + userId);
    }

    public static boolean hasSpaceForRecording(Context paramContext, String paramString) {
        boolean bool = true;
        long st_blk_count = 0L, st_blk_size = 0L;
        File file;

        // The root is chosen from the path, so a path on removable media is measured against that
        // volume's free space.
        if (isOnRemovableStorage(paramContext, paramString)) {
            file = findRemovableStorageRoot(paramContext);
        } else {
            file = getEmulatedStorageRoot();
        }
        if (file != null) {
            try {
                // StatFs throws IllegalArgumentException for a path it cannot stat, which is
                // reported as no space.
                StatFs state = new StatFs(file.getPath());
                st_blk_size = (long) state.getBlockSize();
                st_blk_count = state.getAvailableBlocks();
            } catch (IllegalArgumentException e) {
                return false;
            }
            // Free space is available blocks times block size; for example 50000 blocks of 4096
            // bytes is 204,800,000 bytes, below the threshold, so false.
            if (st_blk_count * st_blk_size < 209766400L) {
                return false;
            }

        }
        return bool;
    }

    public static boolean hasRemovableVolumeMounted(Context paramContext) {
        StorageManager localStorageManager = (StorageManager) paramContext.getApplicationContext().getSystemService("storage");
        // Scans every volume; "mounted" is the state string for a mounted volume.
        if (localStorageManager != null)
            for (StorageVolume localStorageVolume : (localStorageManager).getVolumeList())
                if (localStorageVolume.isRemovable())
                    if ("mounted".equals(localStorageVolume.getState()))
                        return true;
        return false;
    }

    public static boolean isOnRemovableStorage(Context paramContext, String paramString) {
        if (paramString == null)
            return false;
        // A plain string prefix test against the removable root path, done only when a removable
        // volume is mounted.
        if ((hasRemovableVolumeMounted(paramContext)) && (paramString.startsWith(getStorageRootPath(paramContext))))
            return true;
        return false;
    }

    public static boolean hasNandStorage() {
        // True only when the value returned for this key, with "0" passed as the default, is
        // exactly "1".
        String p = FrameworkProvider.getInstance().mapString("ro.device.support.nand", "0");
        return "1".equals(p);
    }

}
