// Stand-in for the system island service (package com.transsion.dynamicbar, action
// com.transsion.island.action.ISLAND_SERVICE): takes the SDK's binder calls and keeps the islands shown, per package.
package com.transsion.dynamicbar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.transsion.island.sdk.IIslandProxy;
import com.transsion.island.sdk.bean.Island;

import java.util.ArrayList;
import java.util.List;

public class DynamicIslandService extends Service {
    /** Islands on show now, oldest first; one per package and id. */
    public static final List<Island> shown = new ArrayList<>();

    private final IIslandProxy.Stub binder = new IIslandProxy.Stub() {
        @Override
        public void notifyIsland(Island island) {
            synchronized (shown) {
                remove(island.getPkg(), island.getId());
                shown.add(island);
            }
        }

        @Override
        public void cancel(String pkg, int id) {
            synchronized (shown) {
                remove(pkg, id);
            }
        }

        @Override
        public void cancelAll(String pkg) {
            synchronized (shown) {
                shown.removeIf(island -> TextUtils.equals(island.getPkg(), pkg));
            }
        }

        @Override
        public void notifySettingsSwitch(String pkg, int type, boolean isTurnOn) {
        }
    };

    private static void remove(String pkg, int id) {
        shown.removeIf(island -> TextUtils.equals(island.getPkg(), pkg) && island.getId() == id);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
