/*
 * Forwards user-scoped Context operations (binding services, creating package contexts,
 * registering receivers, sending broadcasts, starting activities, reading the display id) to an
 * ITranContextAdapter. Each public method passes a fixed core version string to getService.
 * getService asks TranVersion whether that version is integrated and returns either a
 * TranThubContext or a TranAospContext. Both adapters are built lazily and then reused, so one
 * instance can serve calls taking different paths. Only createPackageContextAsUser checks its
 * arguments before delegating.
 */
package com.transsion.hubsdk.api.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;

import com.transsion.hubsdk.aosp.content.TranAospContext;
import com.transsion.hubsdk.api.content.pm.TranPackageManager;
import com.transsion.hubsdk.common.version.TranVersion;
import com.transsion.hubsdk.core.content.TranThubContext;
import com.transsion.hubsdk.interfaces.content.ITranContextAdapter;

public class TranContextExt {
    private static final String TAG = TranPackageManager.class.getSimpleName();
    /**
     * Built on the first getService call whose version is integrated; null until then.
     */
    private ITranContextAdapter mThubService;
    /**
     * Built on the first getService call whose version is not integrated; kept apart from
     * mThubService so both can exist at once.
     */
    private ITranContextAdapter mAospService;

    public boolean bindServiceAsUser(Context context, Intent service, ServiceConnection conn,
            int flags, UserHandle user) {
        return getService(TranVersion.Core.VERSION_33171).bindServiceAsUser(context, service, conn, flags, user);
    }

    public Context createPackageContextAsUser(Context context, String packageName, int flags, UserHandle user) throws PackageManager.NameNotFoundException {
        if (packageName == null) {
            throw new NullPointerException("package name should not be null");
        }
        // Rejects negative flags and exactly Integer.MAX_VALUE, the only value the upper test can
        // catch; for example -1 throws here, while 0 reaches the adapter.
        if (flags < 0 || flags >= Integer.MAX_VALUE) {
            throw new IllegalArgumentException("input flag wrong");
        }
        return getService(TranVersion.Core.VERSION_33161).createPackageContextAsUser(context, packageName, flags, user);
    }

    public int getDisplayId(Context context) {
        return getService(TranVersion.Core.VERSION_33151).getDisplayId(context);
    }

    /**
     * Picks the adapter from the version string the caller passes, so two methods on the same
     * object can reach different adapters; each branch builds its adapter only while the field is
     * null and returns the cached one after that.
     */
    protected ITranContextAdapter getService(String thubVersion) {
        if (TranVersion.isIntegratedThubCore(thubVersion)){
            if (mThubService == null){
                mThubService = new TranThubContext();
            }
            return mThubService;
        } else {
            if (mAospService == null){
                mAospService = new TranAospContext();
            }
            return mAospService;
        }
    }

    public Intent registerReceiverAsUser(Context context, BroadcastReceiver receiver,
            UserHandle user, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return getService(TranVersion.Core.VERSION_33141).registerReceiverAsUser(context, receiver,
                user, filter, broadcastPermission, scheduler);
    }

    public void sendBroadcastAsUser(Context context, Intent intent, UserHandle user) {
        getService(TranVersion.Core.VERSION_33171).sendBroadcastAsUser(context, intent, user);
    }

    public void startActivityAsUser(Context context, Intent intent, UserHandle user) {
        getService(TranVersion.Core.VERSION_33131).startActivityAsUser(context, intent, user);
    }

    public void startActivityAsUser(Context context, Intent intent, Bundle options,
            UserHandle userId) {
        getService(TranVersion.Core.VERSION_33141).startActivityAsUser(context, intent, options, userId);
    }
}
