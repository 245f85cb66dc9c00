/*
 * Bridges Android service-binding callbacks to an IslandControlImpl, reading and writing its
 * fields directly. Each callback only posts work to the control's handler, so proxy, bound,
 * retryCount and the queues change on that one thread. On connect it resets retry state and wraps
 * the binder. It then resends enabled active islands, or cancels all when none is enabled, and
 * flushes queued actions. On a null or dead binding it destroys the control or retries, depending
 * on whether any active island is still enabled; a plain disconnect only clears state.
 */
package com.transsion.island.sdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.transsion.island.sdk.bean.Island;
import com.transsion.island.sdk.control.IslandControlImpl;
import com.transsion.island.sdk.utils.ConfigsUtils;

import java.util.Iterator;

public final class IslandServiceConnection implements ServiceConnection {

    public final IslandControlImpl control;

    public IslandServiceConnection(IslandControlImpl control) {
        this.control = control;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Posted rather than handled inline, so it is ordered with the control's other handler
        // work.
        control.handler.post(() -> handleServiceConnected(name, service));
    }

    @Override
    public final void onNullBinding(ComponentName name) {
        control.handler.post(() -> handleNullBinding(name));
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        control.handler.post(() -> handleServiceDisconnected(name));
    }

    @Override
    public final void onBindingDied(ComponentName name) {
        control.handler.post(() -> handleBindingDied(name));
    }

    private void handleServiceConnected(ComponentName name, IBinder service) {
        Log.println(Log.INFO, "IslandControlImpl", "onServiceConnected: name " + name);

        // Removing the timeout runnable stops it from running against a connection that has just
        // succeeded.
        control.retryCount = 0;
        control.handler.removeCallbacks(control.connectTimeoutRunnable);
        // asInterface turns the raw binder into the IIslandProxy used for later calls.
        control.proxy = IIslandProxy.Stub.asInterface(service);

        if (!control.activeIslands.isEmpty()) {
            Log.println(Log.INFO, "IslandControlImpl", "reTryNotifyIsland");

            // Enabled islands are resent; all islands are cancelled only when none is enabled.
            boolean enable = false;
            for (Island island : control.activeIslands) {
                if (ConfigsUtils.checkConfigEnable(control.enableConfig, island)) {
                    enable = true;
                    control.reTryNotifyIsland(island);
                }
            }
            if (!enable) {
                // No active island is enabled any longer, so every island is cancelled instead of
                // resent.
                control.cancelAll();
            }
        }

        // Run actions that were queued while the service was not connected
        if (!control.pendingActions.isEmpty()) {
            Iterator iterator = control.pendingActions.iterator();
            while (iterator.hasNext()) {
                // Each action is posted rather than run inline, so it runs after this message
                // finishes, with the proxy already set; it is removed from the queue as it is
                // posted.
                control.handler.post((Runnable) iterator.next());
                iterator.remove();
            }
        }
    }

    private void handleNullBinding(ComponentName name) {
        Log.println(Log.INFO, "IslandControlImpl", "onNullBinding: name " + name);

        // With no active islands nothing happens: the control is neither destroyed nor retried.
        if (!control.activeIslands.isEmpty()) {
            boolean enable = false;
            // Any enabled island keeps the retry; destroy only when none is enabled.
            for (Island island : control.activeIslands) {
                enable |= ConfigsUtils.checkConfigEnable(control.enableConfig, island);
            }

            Log.println(Log.INFO, "IslandControlImpl", "onNullBinding: name " + name + " enable " + enable);
            if (!enable) {
                control.destroy();
            } else {
                control.retryConnection();
            }
        }
    }

    private void handleServiceDisconnected(ComponentName name) {
        Log.println(Log.INFO, "IslandControlImpl", "onServiceDisconnected: name " + name);

        // Only clears state; unlike a dead or null binding, it neither retries nor destroys the
        // control.
        control.bound = false;
        control.proxy = null;
        control.retryCount = 0;
    }

    private void handleBindingDied(ComponentName name) {
        Log.println(Log.INFO, "IslandControlImpl", "onBindingDied: name " + name);

        if (!control.activeIslands.isEmpty()) {
            // Follows the same rule as onNullBinding: one enabled island is enough to retry the
            // connection.
            boolean enable = false;
            for (Island island : control.activeIslands) {
                enable |= ConfigsUtils.checkConfigEnable(control.enableConfig, island);
            }

            Log.println(Log.INFO, "IslandControlImpl", "onBindingDied: name " + name + " enable " + enable);
            if (!enable) {
                control.destroy();
            } else {
                control.retryConnection();
            }
        }
    }
}
