/*
 * Process-wide entry point that turns an app's island requests into calls on an IslandControl,
 * picked once in init as either RalrarixControlImpl or IslandControlImpl. Most public operations
 * first check isBootCompleted. While it is false the call is wrapped in a Runnable and parked in
 * pendingTasks. bootCompleted(true) later posts those Runnables to the single worker handler,
 * where they re-enter the same public method and all checks run again. Cancels are gated by a
 * permission result cached in SharedPreferences, which open only once the user is unlocked, so
 * both init and isIslandPermissionGranted try to open them.
 */
package com.transsion.island.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.island.sdk.bean.Island;
import com.transsion.island.sdk.control.IslandControl;
import com.transsion.island.sdk.control.IslandControlImpl;
import com.transsion.island.sdk.control.RalrarixControlImpl;
import com.transsion.island.sdk.control.StringBuilderFactory;
import com.transsion.island.sdk.tuner.IslandEnableConfig;
import com.transsion.island.sdk.utils.ConfigsUtils;
import com.transsion.island.sdk.utils.PermissionHelper;
import com.transsion.island.sdk.utils.VersionsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class IslandManager {

    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * partly constructed manager.
     */
    public static volatile IslandManager instance;
    public Context context;
    public UserManager userManager;
    public SharedPreferences preferences;
    public IslandEnableConfig enableConfig;
    public IslandControl islandControl;
    /**
     * Bound to the Looper of a dedicated "IslandSDK-work" thread and passed to both control
     * implementations; replayed calls run here one at a time, in posting order.
     */
    public final Handler handler;
    public static final String SYSTEMUI_PACKAGE_NAME = "com.android.systemui";
    /**
     * Set only by the first init call; it selects the control implementation and is echoed in the
     * log lines.
     */
    public boolean isRalraRix = false;
    /**
     * Starts true, so calls go straight through unless bootCompleted(false) has been called; every
     * write happens under the pendingTasks lock.
     */
    public volatile boolean isBootCompleted = true;
    /**
     * Holds Runnables only. Callers add from any thread and bootCompleted drains it, both while
     * holding its lock.
     */
    public final List pendingTasks = Collections.synchronizedList(new ArrayList());

    /**
     * Each construction starts its own worker thread, so getInstance is the way to share a single
     * manager.
     */
    public IslandManager() {
        HandlerThread handlerThread = new HandlerThread("IslandSDK-work");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * The unlocked read avoids taking the lock after creation; the second read inside the lock
     * stops two racing threads from both creating an instance.
     */
    public static IslandManager getInstance() {
        if (instance == null) {
            synchronized (IslandManager.class) {
                if (instance == null) {
                    instance = new IslandManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first call takes effect; later calls, even with a different isRalraRix, are
     * ignored once context is set.
     */
    public void init(Context context, boolean isRalraRix) {
        if (this.context != null) {
            return;
        }
        // The application context is kept rather than the caller's, because the static singleton
        // holds it for the life of the process.
        this.context = context.getApplicationContext();
        VersionsUtil.updateInstalledVersion(this.context);
        this.userManager = this.context.getSystemService(UserManager.class);
        this.enableConfig = new IslandEnableConfig(this.context);
        this.isRalraRix = isRalraRix;
        // The choice is permanent, since any later init call returns at the context check.
        if (isRalraRix) {
            this.islandControl = new RalrarixControlImpl(this.context, this.handler);
        } else {
            this.islandControl = new IslandControlImpl(this.context, this.handler, this.enableConfig);
        }
        // Before the user is unlocked, preferences stay null, and isIslandPermissionGranted tries
        // again to open them on each call.
        if (this.preferences == null && isUserUnlocked()) {
            this.preferences = this.context.getSharedPreferences("island_config", 0);
        }
    }

    public void notifyIsland(Island island) {
        // Before boot completes the island is only queued, so the validity and permission checks
        // below run when the task is replayed and their exceptions are thrown on the worker
        // thread, not to the caller.
        if (!isBootCompleted) {
            enqueuePending(() -> notifyIslandNow(island));
            Log.println(Log.WARN, "IslandManager", "notifyIsland mIsBootCompleted false " + island.getDesc());
            return;
        }

        if (!island.checkTypeValidity()) {
            throw new IllegalArgumentException("showType os SourceType Invalid values for island");
        }
        // Passes when the show type is neither -100 nor -200, when the caller is a system app, or
        // when the type is -100 and checkCallTypePersiion agrees. So -200 always needs a system
        // app: a non-system app with type -100 and that permission passes, but the same app with
        // type -200 throws.
        if (!(island.getShowType() != -100 && island.getShowType() != -200
                || PermissionHelper.getInstance().isSysApp(this.context)
                || (island.getShowType() == -100
                ? PermissionHelper.getInstance().checkCallTypePersiion(this.context)
                : false))) {
            throw new IllegalArgumentException("No permission to set type call");
        }
        // A disabled config only logs; nothing is sent and no exception is raised.
        if (!ConfigsUtils.checkConfigEnable(this.enableConfig, island)) {
            Log.println(Log.WARN, "IslandManager", StringBuilderFactory.newStringBuilder("notifyIsLand checkConfigEnable false ").append(island.getDesc()).toString());
        } else if (this.islandControl != null) {
            // An empty or null package defaults to the caller's own package.
            if (TextUtils.isEmpty(island.getPkg())) {
                island.setPkg(this.context.getPackageName());
            }
            island.setCreateTime(SystemClock.elapsedRealtime());
            // An expiry of 0 or less on any show type other than 1, -100 or -200 becomes 60000;
            // those three types keep a non-positive expiry as given.
            if (island.getExpiredTime() <= 0 && island.getShowType() != 1 && island.getShowType() != -100 && island.getShowType() != -200) {
                island.setExpiredTime(60000);
            }
            Log.println(Log.INFO, "IslandManager", StringBuilderFactory.newStringBuilder("notifyIsland pkg ").append(island.getPkg()).append(" id ").append(island.getId()).append(" mIsRalrarix ").append(this.isRalraRix).toString());
            Log.println(Log.INFO, "IslandManager", "notifySysUIDataChanged");
            // SystemUI is told about the change by broadcast before the control receives the
            // island.
            Intent intent = new Intent("com.transsion.dynamicbar.ACTION_ISLAND_DATA_CHANGED");
            intent.setPackage("com.android.systemui");
            this.context.sendBroadcast(intent);
            this.islandControl.notifyIsland(island);
        } else {
            Log.println(Log.WARN, "IslandManager", StringBuilderFactory.newStringBuilder("notifyIsLand  mIslandControl is null ").append(island.getDesc()).toString());
        }
    }

    private void notifyIslandNow(Island island) {
        notifyIsland(island);
    }

    public void cancelAll() {
        if (!isBootCompleted) {
            enqueuePending(() -> cancelAllNow());
            Log.println(Log.WARN, "IslandManager", "cancelAll mIsBootCompleted false");
            return;
        }

        // This returns false whenever the version-2 island check fails, so cancelAll then does
        // nothing at all.
        if (!isIslandPermissionGranted(this.context)) {
            return;
        }
        Log.println(Log.INFO, "IslandManager", StringBuilderFactory.newStringBuilder("cancelAll pkg ").append(this.context.getPackageName()).append(" mIsRalrarix ").append(this.isRalraRix).toString());
        // The field is copied to a local so the null check and the call use the same reference.
        IslandControl islandControl = this.islandControl;
        if (islandControl != null) {
            islandControl.cancelAll();
        } else {
            Log.println(Log.WARN, "IslandManager", "cancelAll  mIslandControl is null ");
        }
    }

    private void cancelAllNow() {
        cancelAll();
    }

    public void disconnectIsland() {
        // Without version 2 the call does nothing and is not even queued.
        if (VersionsUtil.isInstalledIslandVersion2(this.context)) {
            if (!isBootCompleted) {
                enqueuePending(() -> disconnectIslandNow());
                Log.println(Log.WARN, "IslandManager", "disconnectIsland mIsBootCompleted false");
                return;
            }

            IslandControl islandControl = this.islandControl;
            if (islandControl != null) {
                islandControl.disconnect();
            }
        }
    }

    private void disconnectIslandNow() {
        disconnectIsland();
    }

    public void startConnectIsland() {
        if (VersionsUtil.isInstalledIslandVersion2(this.context)) {
            if (!isBootCompleted) {
                enqueuePending(() -> startConnectIslandNow());
                Log.println(Log.WARN, "IslandManager", "startConnectIsland mIsBootCompleted false");
                return;
            }

            IslandControl islandControl = this.islandControl;
            if (islandControl != null) {
                islandControl.connect();
            }
        }
    }

    private void startConnectIslandNow() {
        startConnectIsland();
    }

    public void cancel(int islandId) {
        if (!isBootCompleted) {
            enqueuePending(() -> cancelNow(islandId));
            Log.println(Log.WARN, "IslandManager", "cancel mIsBootCompleted false islandId " + islandId);
            return;
        }
        // The same permission gate as cancelAll; the queued form replays with the captured
        // islandId.
        if (!isIslandPermissionGranted(this.context)) {
            return;
        }
        Log.println(Log.INFO, "IslandManager", StringBuilderFactory.newStringBuilder("cancel pkg ").append(this.context.getPackageName()).append(" id ").append(islandId).append(" mIsRalrarix ").append(this.isRalraRix).toString());
        IslandControl islandControl = this.islandControl;
        if (islandControl != null) {
            islandControl.cancel(islandId);
        } else {
            Log.println(Log.WARN, "IslandManager", "cancel  mIslandControl is null islandId " + islandId);
        }
    }

    private void cancelNow(int islandId) {
        cancel(islandId);
    }

    public void onUserChanged(UserHandle newUser) {
        if (!isBootCompleted) {
            enqueuePending(() -> onUserChangedNow(newUser));
            Log.println(Log.WARN, "IslandManager", "onUserChanged mIsBootCompleted false newUser " + newUser);
            return;
        }

        // No permission check here, unlike cancel and cancelAll.
        IslandControl islandControl = this.islandControl;
        if (islandControl != null) {
            islandControl.onUserChanged(newUser);
        }
    }

    private void onUserChangedNow(UserHandle newUser) {
        onUserChanged(newUser);
    }

    public void notifySettingsSwitch(int type, boolean isTurnOn) {
        // Checked before the boot flag, so with no control yet the call is dropped rather than
        // queued; after boot only system apps reach the control.
        if (this.islandControl != null) {
            if (!isBootCompleted) {
                enqueuePending(() -> notifySettingsSwitchNow(type, isTurnOn));
                Log.println(Log.WARN, "IslandManager", "notifySettingsSwitch mIsBootCompleted false type " + type + " isTurnOn " + isTurnOn);
                return;
            }

            if (PermissionHelper.getInstance().isSysApp(this.context)) {
                this.islandControl.notifySettingsSwitch(type, isTurnOn);
            }
        }
    }

    private void notifySettingsSwitchNow(int type, boolean isTurnOn) {
        notifySettingsSwitch(type, isTurnOn);
    }

    public void onDestroy() {
        // Pending tasks are dropped only in this branch; otherwise queued calls stay and run at
        // the next bootCompleted(true).
        if (VersionsUtil.isInstalledIslandVersion2(this.context)) {
            IslandControl islandControl = this.islandControl;
            if (islandControl != null) {
                islandControl.destroy();
            }
            pendingTasks.clear();
        }
    }

    /**
     * Returns true at once for a cached 1; otherwise it asks PermissionHelper and caches 1 or 0.
     * For example, the first call reads -1, the helper grants, and 1 is stored, so later calls
     * skip the helper. A denial stores 0, so the helper is asked again on every call. While
     * preferences are null nothing is cached.
     */
    public final boolean isIslandPermissionGranted(Context context) {
        boolean isGranted = false;
        if (!VersionsUtil.isInstalledIslandVersion2(context)) {
            return false;
        }

        if (this.preferences == null) {
            if (isUserUnlocked()) {
                this.preferences = context.getSharedPreferences("island_config", 0);
            }
        }

        // Cached grant state: 1 granted, -1 unknown, 0 when preferences are unavailable
        int result = this.preferences != null ? this.preferences.getInt("island_permission_granted", -1) : 0;
        if (result == 1) {
            isGranted = true;
        }

        if (!isGranted) {
            isGranted = PermissionHelper.getInstance().checkIslandPermission(context);
            SharedPreferences sharedPreferences = this.preferences;
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putInt("island_permission_granted", isGranted ? 1 : 0);
                edit.apply();
            }
        }
        Log.println(Log.INFO, "IslandManager", "checkIslandPerssion result " + isGranted + " granted " + result);
        return isGranted;
    }

    /**
     * Treats SystemUI itself and a missing UserManager as unlocked. Otherwise it asks, through
     * reflection on hidden methods, whether the context's user is unlocking or unlocked, and
     * returns false if that reflective call fails.
     */
    public final boolean isUserUnlocked() {
        if (TextUtils.equals(SYSTEMUI_PACKAGE_NAME, this.context.getPackageName())) {
            return true;
        }

        if (this.userManager != null) {
            int userId;
            try {
                userId = (Integer) Context.class.getMethod("getUserId").invoke(this.context);
            } catch (Exception e) {
                // Fall back to user 0 when the hidden API is unavailable
                e.printStackTrace();
                userId = 0;
            }
            try {
                boolean result = (Boolean) UserManager.class.getMethod("isUserUnlockingOrUnlocked", int.class).invoke(this.userManager, userId);
                Log.println(Log.INFO, "IslandManager", "isUserUnlockingOrUnlocked result " + result);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Runs entirely under the pendingTasks lock, the same lock enqueuePending uses, so a call
     * racing with boot completion is either queued before the drain or posted directly, never
     * stranded. Tasks are posted in insertion order and removed as they go. Passing false only
     * pauses replay and leaves the queue as it is.
     */
    public void bootCompleted(boolean bootCompleted) {
        synchronized (pendingTasks) {
            this.isBootCompleted = bootCompleted;
            if (!this.isBootCompleted) {
                return;
            }

            // Replay calls that were queued before boot completed
            if (!pendingTasks.isEmpty()) {
                Iterator iterator = pendingTasks.iterator();
                while (iterator.hasNext()) {
                    handler.post((Runnable) iterator.next());
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The flag is checked again under the lock to close the gap after the caller's unlocked check:
     * if boot completed in between, the task is posted instead of parked.
     */
    private void enqueuePending(Runnable task) {
        synchronized (pendingTasks) {
            if (isBootCompleted) {
                handler.post(task);
            } else {
                pendingTasks.add(task);
            }
        }
    }
}
