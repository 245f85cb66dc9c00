/*
 * Declares the operations callers use to show, cancel and configure islands, and to manage the
 * service link across connect, disconnect, destroy and user change.
 */
package com.transsion.island.sdk.control;

import android.os.UserHandle;

import com.transsion.island.sdk.bean.Island;

public interface IslandControl {

    void cancel(int id);

    void cancelAll();

    void connect();

    void destroy();

    void disconnect();

    void notifyIsland(Island island);

    void notifySettingsSwitch(int type, boolean isTurnOn);

    void onUserChanged(UserHandle newUser);
}
