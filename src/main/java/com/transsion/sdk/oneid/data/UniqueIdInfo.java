/*
 * Gathers three identifiers in the constructor, each reconciled between a value cached in
 * OneIdStorage and a fresh source: tsid from OneIdUtils.getDeviceId (only when
 * OneIdUtils.isEnabled allows), opid from storage, a shared file, the boot id or a random UUID,
 * and oaid from OaidProvider. When a cached and a fresh value differ, IdChangeNotifier receives an
 * IdChangeInfo with the id name and both values. Each stage has its own try block, so a failure in
 * one does not stop the others.
 */
package com.transsion.sdk.oneid.data;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import oneid.IdChangeNotifier;
import oneid.OneIdPaths;
import oneid.OneIdUtils;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

import oneidsupport.OneIdStorage;
import oneidsupport.OaidProvider;

import org.json.JSONObject;

public class UniqueIdInfo extends OneBaseInfo implements Serializable {

    /**
     * Stays empty when the feature is disabled or no cached or usable device id exists.
     */
    public String tsid = "";

    public String opid = "";

    public String oaid = "";


    @SuppressLint("HardwareIds")
    public UniqueIdInfo(Context context, Handler.Callback mCallback) {
        // The cache read is skipped too when disabled, so tsid keeps "" whatever storage holds.
        if (OneIdUtils.isEnabled(context)) {
            OneIdStorage siShortId = OneIdStorage.getInstance(context);
            int oldTime = 0;
            try {
                tsid = siShortId.getString("oneid");
                // oneid_time holds epoch seconds; if this read fails oldTime stays 0, which forces
                // a refresh below.
                oldTime = siShortId.getInt("oneid_time");
            } catch (Exception e) {
                OneIdUtils.logger.error(Log.getStackTraceString(e));
            }
            int curTime = Long.valueOf(System.currentTimeMillis() / 1000).intValue();
            // 为空或超过一天时重新获取
            if (TextUtils.isEmpty(tsid) || Math.abs(curTime - oldTime) >= 86400L) {
                try {
                    String deviceId = OneIdUtils.getDeviceId(context, null);
                    // An empty or "UNKNOWN" id leaves tsid as cached.
                    if (!TextUtils.isEmpty(deviceId) && !TextUtils.equals(deviceId, "UNKNOWN")) {
                        // Only this first-fill path writes tsid and its time to storage.
                        if (TextUtils.isEmpty(tsid)) {
                            tsid = deviceId;
                            try {
                                siShortId.putString("oneid", tsid);
                                siShortId.putInt("oneid_time", curTime);
                            } catch (Exception e) {
                                OneIdUtils.logger.error(Log.getStackTraceString(e));
                            }
                        } else if (!TextUtils.equals(tsid, deviceId)) {
                            // The cached value is reported as old and the device id as new; the
                            // field then takes the device id without touching storage.
                            IdChangeNotifier.getInstance(context).notifyChange(new IdChangeInfo("tsid", tsid, deviceId));
                            tsid = deviceId;
                        }
                    }
                } catch (Exception e) {
                    OneIdUtils.logger.error(Log.getStackTraceString(e));
                    // A missing permission leads to a second call that passes mCallback; its
                    // return value is not used.
                    if (e instanceof SecurityException) {
                        try {
                            OneIdUtils.getDeviceId(context, mCallback);
                        } catch (Exception e1) {
                            OneIdUtils.logger.error(Log.getStackTraceString(e1));
                        }
                    }
                }
            }
        }
        try {
            //取opid
            opid = OneIdStorage.getInstance(context).getString("opid");
            if (TextUtils.isEmpty(opid)) {
                // C层文件:
                //	1.如果有读取权限并且C层文件存在, 则读取 C层文件中的opid
                //	2.如果仍未取到, 则读取boot_id, 为空时生成uuid, 编码后作为opid
                try {
                    // Step 1 needs only read permission; any failure here falls through to step 2.
                    if (context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        File opidFile = new File(OneIdPaths.getOpidFilePath());
                        if (opidFile.exists()) {
                            String opidData = OneIdUtils.readFile(opidFile);
                            if (opidData != null && opidData.length() > 0) {
                                JSONObject opidObject = new JSONObject(opidData);
                                opid = opidObject.optString("opid", "");
                            }
                        }
                    }
                } catch (Exception ignored) {
                }

                if (TextUtils.isEmpty(opid)) {
                    if (TextUtils.isEmpty(opid)) {
                        // 读取bootId
                        try {
                            // Only these fallbacks pass through OneIdUtils.encode; an opid taken
                            // from the shared file is kept as read.
                            File bootIdFile = new File("/proc/sys/kernel/random/boot_id");
                            opid = OneIdUtils.readFile(bootIdFile);
                        } catch (Exception e) {
                        }
                        if (TextUtils.isEmpty(opid)) {
                            opid = UUID.randomUUID().toString();
                        }
                        opid = OneIdUtils.encode(opid);
                    }
                }

                // Stored so that later constructions take opid straight from storage.
                OneIdStorage.getInstance(context).putString("opid", opid);
            }

            //获取C层文件中的opid
            String cOPID = "";
            // With both read and write permission, a non-empty value in the shared file wins over
            // the local opid. Example: local "a" and file "b" send a notice with old "b" and new
            // "a", then opid becomes "b"; with no file, cOPID stays "", a notice still goes out
            // and opid keeps "a".
            try {
                File opidFile = new File(OneIdPaths.getOpidFilePath());
                if (context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                ) {
                    if (opidFile.exists()) {
                        String opidData = OneIdUtils.readFile(opidFile);
                        if (opidData != null && opidData.length() > 0) {
                            OneIdUtils.logger.info("read opid success");
                            JSONObject opidObject = new JSONObject(opidData);
                            cOPID = opidObject.optString("opid", "");
                        }
                    }
                    if (!TextUtils.equals(cOPID, opid)) {
                        IdChangeNotifier.getInstance(context).notifyChange(new IdChangeInfo("opid", cOPID, opid));
                        if (!TextUtils.isEmpty(cOPID)) {
                            opid = cOPID;
                        }
                    }
                }
            } catch (Exception e) {
                // Logs only the message, not the stack trace.
                OneIdUtils.logger.error(e.getMessage());
            }
        } catch (Exception e) {
            OneIdUtils.logger.error(Log.getStackTraceString(e));
        }

        try {
            OneIdStorage oneIdStorage = OneIdStorage.getInstance(context);
            // Cached value, read with getStringValue rather than getString.
            oaid = oneIdStorage.getStringValue("oaid");

            String oaidTmp = "";
            try {
                oaidTmp = OaidProvider.getInstance(context).getOaid();
            } catch (Exception e) {
                OneIdUtils.logger.error(Log.getStackTraceString(e));
            }
            // An empty or failed provider result leaves the cached oaid in place.
            if (!TextUtils.isEmpty(oaidTmp)) {
                // Only the first value is persisted; a later different one is reported and kept in
                // the field alone.
                if (TextUtils.isEmpty(oaid)) {
                    oaid = oaidTmp;
                    oneIdStorage.putStringValue("oaid", oaid);
                } else if (!TextUtils.equals(oaid, oaidTmp)) {
                    IdChangeNotifier.getInstance(context).notifyChange(new IdChangeInfo("oaid", oaid, oaidTmp));
                    oaid = oaidTmp;
                }
            }
        } catch (Exception e) {
            OneIdUtils.logger.error(Log.getStackTraceString(e));
        }

    }


}
