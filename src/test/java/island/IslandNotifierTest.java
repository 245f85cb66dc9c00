package island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.transsion.dynamicbar.DynamicIslandService;
import com.transsion.island.sdk.IslandManager;
import com.transsion.island.sdk.bean.Island;
import com.transsion.island.sdk.constants.IslandType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The recording island: shown through the island SDK and its service, cancelled again, and held back by its switch. */
@RunWith(RobolectricTestRunner.class)
public class IslandNotifierTest {
    private static final String CERT = "MIIBOjCB4qADAgECAgkAvylkMxv6zjQwCgYIKoZIzj0EAwIwETEPMA0GA1UEAxMGaXNsYW5kMCAXDTI2MTIxMzEzMjEzNFoYDzIwODEwOTE1MTMyMTM0WjARMQ8wDQYDVQQDEwZpc2xhbmQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARKBFsKd67XsyMSvBWylTx81DyfcOc9KmumCAwOyt/vAaezlUgtrvlddzvfZYHsgBAi/aXY+ytdx9G60Jga/pckoyEwHzAdBgNVHQ4EFgQUjN41CB1ui55uk4iRUaWzGWULaLYwCgYIKoZIzj0EAwIDRwAwRAIgcTJe7lR4ZmtYuehBxsRVemR76YL3NJQ4GPbm8TPMj4wCIGuNxLZhv960qfxjiHud9aw1KiiEQxIsGVh/m2awaAzJ";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IslandManager.instance = null; // one manager per app process
        // The recorder ships as a system app, next to the island service (com.transsion.dynamicbar, SDK 2.0).
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        PackageInfo island = new PackageInfo();
        island.packageName = "com.transsion.dynamicbar";
        island.setLongVersionCode(20000001L);
        island.applicationInfo = new ApplicationInfo();
        island.applicationInfo.packageName = island.packageName;
        Signature cert = new Signature(Base64.decode(CERT, 0));
        island.signingInfo = new SigningInfo();
        shadowOf(island.signingInfo).setSignatures(new Signature[] {cert});
        shadowOf(app.getPackageManager()).installPackage(island);
        Intent bind = new Intent("com.transsion.island.action.ISLAND_SERVICE").setPackage(island.packageName);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(island.packageName, DynamicIslandService.class.getName()),
                Robolectric.setupService(DynamicIslandService.class).onBind(bind));
        DynamicIslandService.shown.clear();
    }

    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(IslandManager.getInstance().handler.getLooper()).idle();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void showsTheRunningTimeAndCancelsIt() {
        IslandNotifier.INSTANCE.show(65_500L, true);
        settle();
        assertEquals(1, DynamicIslandService.shown.size());
        Island shown = DynamicIslandService.shown.get(0);
        assertEquals(app.getPackageName(), shown.getPkg());
        assertEquals(IslandType.SOURCE_TYPE_SOUND_RECORDING, shown.getSourceType());
        assertEquals(IslandType.TIME_STATE_STARTED, shown.getTimeState());
        // The island counts on from the time already recorded.
        long started = android.os.SystemClock.elapsedRealtime() - shown.getStartActionTime();
        assertTrue(started >= 65_500L && started < 66_500L);

        IslandNotifier.INSTANCE.cancel();
        settle();
        assertTrue(DynamicIslandService.shown.isEmpty());
    }

    @Test
    public void recorderSwitchOffShowsNothing() {
        Settings.Global.putInt(app.getContentResolver(), "os_island_recorder_switch", 0);
        IslandNotifier.INSTANCE.show(3_000L, true);
        settle();
        assertTrue(DynamicIslandService.shown.isEmpty());
    }
}
