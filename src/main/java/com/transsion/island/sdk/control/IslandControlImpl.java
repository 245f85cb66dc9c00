/*
 * Sends island notifications, cancellations and settings switches to a bound service through
 * IIslandProxy. The IslandControl methods hand their work to the handler, so binder calls and most
 * state changes run on its thread in post order. When proxy is null, each try method queues itself
 * in pendingActions and, if not bound, posts a bind. A failed or timed-out bind retries with
 * exponential backoff. activeIslands tracks islands of certain show types so that, for callers
 * other than com.android.systemui, checkUnbind drops the binding 10 s after the last one is gone.
 * com.android.systemui instead connects eagerly and disconnects only on request.
 */
package com.transsion.island.sdk.control;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.island.sdk.IIslandProxy;
import com.transsion.island.sdk.IslandServiceConnection;
import com.transsion.island.sdk.bean.Island;
import com.transsion.island.sdk.tuner.IslandEnableConfig;
import com.transsion.island.sdk.utils.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class IslandControlImpl implements IslandControl {

    private static final String TAG = "IslandControlImpl";

    public final Context context; // 用于上下文操作
    public final Handler handler;
    /**
     * Islands sent with show type 1, -100 or -200, at most one per package and id; while this is
     * non-empty, checkUnbind does not schedule a disconnect.
     */
    public final List<Island> activeIslands = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null means no usable service, so each try method queues instead of calling;
     * connectToCurrentUser and disconnectService reset it to null.
     */
    public IIslandProxy proxy = null;
    /**
     * Read once; it is sent to the service as the caller's package and picks the systemui-specific
     * connect and disconnect policy.
     */
    public String packageName;
    // 服务未连接时缓存的待执行操作
    public final List<Runnable> pendingActions = Collections.synchronizedList(new ArrayList<>());
    /**
     * Number of backoff steps taken so far; retryConnection doubles the delay per step and
     * onUserChanged resets it.
     */
    public volatile int retryCount = 0;
    /**
     * When set, binds use bindServiceAsUser for this user; null binds as the calling user.
     */
    public UserHandle currentUser = null;
    /**
     * Result of the last bind call; false after unbinding or after a bind that failed or threw,
     * and checked before starting another connection.
     */
    public volatile boolean bound;
    public final IslandEnableConfig enableConfig;

    public IslandControlImpl(Context context, Handler handler, IslandEnableConfig enableConfig) {
        this.context = context;
        this.enableConfig = enableConfig;
        this.packageName = this.context.getPackageName();
        this.handler = handler;
    }

    @Override
    public void cancel(int islandId) {
        handler.post(() -> cancelIslandLater(islandId));
    }

    @Override
    public void cancelAll() {
        handler.post(this::cancelAllLater);
    }

    @Override
    public void connect() {
        // Only com.android.systemui connects eagerly; any other package binds lazily, on its first
        // call that finds proxy null.
        if (TextUtils.equals("com.android.systemui", packageName)) {
            handler.post(this::startConnectIsland);
        }
    }

    @Override
    public void destroy() {
        Log.println(Log.INFO, TAG, StringBuilderFactory.newStringBuilder("onDestroy mIsBound ").append(bound).toString());
        // Queued actions and tracked islands are dropped before disconnecting, so work queued
        // while unbound is discarded and checkUnbind later sees an empty list.
        pendingActions.clear();
        activeIslands.clear();
        // Replaces any delayed disconnect from disconnect() with an immediate one, so only one
        // instance stays queued.
        handler.removeCallbacks(disconnectRunnable);
        handler.post(disconnectRunnable);
    }

    @Override
    public void disconnect() {
        Log.println(Log.INFO, TAG, StringBuilderFactory.newStringBuilder("disconnectIsland mPkg ").append(packageName).toString());
        // Other packages are disconnected by checkUnbind instead, so for them this call does
        // nothing.
        if (TextUtils.equals("com.android.systemui", packageName)) {
            handler.removeCallbacks(disconnectRunnable);
            // A connect() within the 10 s window removes this in startConnectIsland and keeps the
            // binding.
            handler.postDelayed(disconnectRunnable, 10_000L);
        }
    }

    @Override
    public void notifyIsland(Island island) {
        handler.post(() -> postNotifyIsland(island));

    }

    @Override
    public void notifySettingsSwitch(int type, boolean isTurnOn) {
        handler.post(() -> notifySettingsSwitchLater(type, isTurnOn));
    }

    @Override
    public void onUserChanged(UserHandle newUser) {
        Log.println(Log.INFO, TAG, "onUserChanged newUser " + newUser);
        // The new user applies to the next bind; the immediate disconnect drops the old user's
        // binding, and the next call that finds proxy null reconnects. Resetting retryCount makes
        // the first retry for the new user wait 1 s.
        currentUser = newUser;
        retryCount = 0;
        handler.removeCallbacks(disconnectRunnable);
        handler.post(disconnectRunnable);
    }

    private void cancelAllLater() {
        tryCancelAll(packageName);
    }

    private void cancelIslandLater(int id) {
        tryCancelIsland(this.packageName, id);
    }

    private void cancelAllDeferred(String packageName) {
        tryCancelAll(packageName);
    }

    private void cancelIslandDeferred(String packageName, int id) {
        tryCancelIsland(packageName, id);
    }

    /**
     * Tears down any current binding plus pending connect, timeout and disconnect callbacks, then
     * binds afresh. If the bind throws, bound stays false from unbindIfBound and the failure path
     * retries.
     */
    private void connectToCurrentUser() {
        Log.println(Log.INFO, TAG, "internalConnectToCurrentUser");
        unbindIfBound();
        proxy = null;
        handler.removeCallbacks(disconnectRunnable);
        handler.removeCallbacks(connectTimeoutRunnable);
        handler.removeCallbacks(connectRunnable);
        // Explicit intent by action and target package; the caller's package name travels as the
        // source extra.
        Intent intent = new Intent("com.transsion.island.action.ISLAND_SERVICE").setPackage("com.transsion.dynamicbar").putExtra("source", packageName);
        try {
            if (currentUser != null) {
                bound = context.bindServiceAsUser(intent, serviceConnection, Context.BIND_AUTO_CREATE, currentUser);
            } else {
                bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (SecurityException e) {
            Log.println(Log.ERROR, TAG, "Unable to bind because of security error " + e);
        } catch (Exception e) {
            Log.println(Log.WARN, TAG, "internalConnectToCurrentUser exception error: " + e);
        }
        Log.println(Log.INFO, TAG, StringBuilderFactory.newStringBuilder("internalConnectToCurrentUser mIsBound ").append(bound).toString());
        // A true result only means the bind was accepted; the 5 s timeout retries unless it is
        // removed before it fires.
        if (bound) {
            handler.postDelayed(connectTimeoutRunnable, 5_000L);
        } else {
            retryConnection();
        }
    }

    private void disconnectServiceLater() {
        disconnectService();
    }

    private void notifyIslandDeferred(Island island) {
        tryNotifyIsland(island);
    }

    /**
     * Unlike tryNotifyIsland, sends without updating activeIslands, so checkUnbind may schedule a
     * disconnect if the list is empty; with no proxy it queues a full tryNotifyIsland.
     */
    public void reTryNotifyIsland(Island island) {
        if (proxy != null) {
            try {
                proxy.notifyIsland(island);
                checkUnbind();
            } catch (Exception e) {
                Log.println(Log.WARN, TAG, "reTryNotifyIsland error: " + e);
            }
        } else {
            pendingActions.add(() -> notifyIslandLater(island));
            if (!bound) {
                startConnection();
            }
        }
    }

    private void notifySettingsSwitchDeferred(int type, boolean isTurnOn) {
        tryNotifySettingsSwitch(type, isTurnOn);
    }

    private void notifyIslandLater(Island island) {
        tryNotifyIsland(island);
    }

    private void notifySettingsSwitchLater(int type, boolean isTurnOn) {
        tryNotifySettingsSwitch(type, isTurnOn);
    }

    /**
     * Runnables are kept in fields so removeCallbacks and hasCallbacks match the same instance; a
     * fresh method reference would never match.
     */
    public final Runnable connectRunnable = this::connectToCurrentUser;

    public final Runnable disconnectRunnable = this::disconnectServiceLater;

    /**
     * One connection object for bind and unbind, since unbindService must receive the instance
     * that was bound.
     */
    public final IslandServiceConnection serviceConnection = new IslandServiceConnection(this);

    private void onConnectTimeout() {
        Log.println(Log.WARN, TAG, "Binder supposed established connection but actual  connection to service timed out, trying again");
        retryConnection();
    }

    /**
     * Posted 5 s after an accepted bind by connectToCurrentUser.
     */
    public final Runnable connectTimeoutRunnable = this::onConnectTimeout;

    private void postNotifyIsland(Island island) {
        tryNotifyIsland(island);
    }

    private void startConnectIsland() {
        Log.println(Log.INFO, TAG, StringBuilderFactory.newStringBuilder("startConnectIsland mIsBound ").append(bound).toString());
        handler.removeCallbacks(disconnectRunnable);
        // Skips when already bound or connected; the pending disconnect is cancelled first so an
        // eager connect is not undone.
        if (!bound && proxy == null) {
            startConnection();
        }
    }

    public void retryConnection() {
        Log.println(Log.INFO, TAG, "retryConnectionWithBackoff");
        // A pending connect means a retry is already scheduled; skipping keeps attempts from
        // stacking and retryCount from advancing twice.
        if (!handler.hasCallbacks(connectRunnable)) {
            // Delay is 1000 * 2^retryCount ms capped at 600000: 1000, 2000, 4000 up to 512000 at
            // count 9, then 600000 from count 10, where 1024000 exceeds the cap; very large counts
            // overflow to infinity and still clamp.
            long delay = (long) Math.min(Math.scalb(1000.0F, retryCount), 600_000.0F);
            handler.postDelayed(connectRunnable, delay);
            retryCount++;
            Log.println(Log.INFO, TAG, StringBuilderFactory.newStringBuilder("Failed to connect on attempt ").append(serviceConnection).append(" will try again in ").append(delay).append("ms").toString());
        }
    }

    /**
     * Drops matching tracked islands by package and id before the binder call; if that call
     * throws, the local removal stays and only a warning is logged. With no proxy the request is
     * queued with the package name captured now.
     */
    public void tryCancelIsland(String packageName, int id) {
        if (proxy != null) {
            try {
                Iterator<Island> iterator = activeIslands.iterator();
                while (iterator.hasNext()) {
                    Island island = iterator.next();
                    if (island != null) {
                        if (TextUtils.equals(island.getPkg(), packageName)) {
                            if (island.getId() == id) {
                                iterator.remove();
                            }
                        }
                    }
                }
                proxy.cancel(packageName, id);
                checkUnbind();
            } catch (Exception e) {
                Log.println(Log.WARN, TAG, "tryCancel error: " + e);
            }
        } else {
            pendingActions.add(() -> cancelIslandDeferred(packageName, id));
            if (!bound) {
                startConnection();
            }
        }
    }

    public void tryNotifyIsland(Island island) {
        Log.println(Log.INFO, TAG, StringBuilderFactory.newStringBuilder("tryNotifyIsland mIslandProxy not null: ").append(proxy != null).toString());
        if (proxy != null) {
            try {
                // Other show types are sent but never tracked, so they do not hold the connection
                // open in checkUnbind.
                if (island.getShowType() == 1 ||
                        island.getShowType() == -100 || island.getShowType() == -200) {
                    // replace legacy Island;
                    String pkg = island.getPkg();
                    int id = island.getId();
                    Iterator<Island> iterator = activeIslands.iterator();
                    while (iterator.hasNext()) {
                        Island curIsland = iterator.next();
                        if (curIsland != null) {
                            String curPkg = curIsland.getPkg();
                            if (TextUtils.equals(curPkg, pkg)) {
                                int curId = curIsland.getId();
                                if (curId == id) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                    // Sending package A, id 5 twice leaves one entry, the later island, at the end
                    // of the list.
                    activeIslands.add(island);
                }
                proxy.notifyIsland(island);
                checkUnbind();
            } catch (Exception e) {
                Log.println(Log.WARN, TAG, "tryNotifyIsland error: " + e);
            }
        } else {
            // Queues the same Island object; the queued action re-runs this method, which queues
            // again if proxy is still null.
            pendingActions.add(() -> notifyIslandDeferred(island));
            if (!bound) {
                startConnection();
            }
        }
    }

    public void tryNotifySettingsSwitch(int type, boolean isTurnOn) {
        if (proxy != null) {
            try {
                // Always uses this instance's package name; settings switches leave activeIslands
                // untouched.
                proxy.notifySettingsSwitch(packageName, type, isTurnOn);
                checkUnbind();
            } catch (Exception e) {
                Log.println(Log.WARN, TAG, "tryNotifySettingsSwitch error: " + e);
            }
        } else {
            pendingActions.add(() -> notifySettingsSwitchDeferred(type, isTurnOn));
            if (!bound) {
                startConnection();
            }
        }
    }

    public void tryCancelAll(String packageName) {
        if (proxy != null) {
            try {
                // Clears every tracked island, not only those of packageName, before asking the
                // service to cancel that package's islands.
                activeIslands.clear();
                proxy.cancelAll(packageName);
                checkUnbind();
            } catch (Exception e) {
                Log.println(Log.WARN, TAG, "tryCancelAll error: " + e);
            }
        } else {
            pendingActions.add(() -> cancelAllDeferred(packageName));
            if (!bound) {
                startConnection();
            }
        }
    }


    public void disconnectService() {
        Log.println(Log.INFO, TAG, StringBuilderFactory.newStringBuilder("disconnectIslandService mIsBound ").append(bound).append(" mPkg ").append(packageName).toString());
        unbindIfBound();
        // Passing null drops every pending runnable and message on this handler, including queued
        // notify, cancel, connect, retry and timeout posts.
        handler.removeCallbacksAndMessages(null);
        proxy = null;
    }

    private void unbindIfBound() {
        if (bound) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                Log.println(Log.WARN, TAG, "unbind service exception" + e);
            }
            // Cleared even if unbindService throws, so the next connect check sees the instance as
            // unbound.
            bound = false;
        }
    }

    public void startConnection() {
        Log.println(Log.INFO, TAG, StringBuilderFactory.newStringBuilder("startConnectionToCurrentUser callers  ").append(Debug.getCallers(3, "    ")).toString());
        // Posting instead of binding inline lets the bind run after work already queued on the
        // handler.
        handler.post(connectRunnable);
    }

    public void checkUnbind() {
        Log.println(Log.INFO, TAG, StringBuilderFactory.newStringBuilder("checkUnbindIsland mPkg ").append(packageName).toString());
        // For packages other than systemui, each successful call restarts a 10 s idle timer, armed
        // only when no tracked island remains, for example after cancelling the last one.
        if (!TextUtils.equals("com.android.systemui", packageName)) {
            handler.removeCallbacks(disconnectRunnable);
            if (activeIslands.isEmpty()) {
                handler.postDelayed(disconnectRunnable, 10_000L);
            }
        }
    }

}
