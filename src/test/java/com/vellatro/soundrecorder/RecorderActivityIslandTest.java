/*
 * Checks the recording island that the app posts while it records with its main screen stopped.
 * setUp marks the app as a system app and installs a signed island package. Its bind intent is
 * routed to an in-process DynamicIslandService, whose static shown list records what the app
 * posted. record() starts a recording through ActionPresenter and builds RecordingService from the
 * start it sent. settle() drains the island manager's worker looper and the main looper, so
 * posting and cancelling finish before the asserts. tearDown discards the recording, waits for it
 * to stop being live, and destroys the service and the screen.
 */
package com.vellatro.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;


import com.transsion.dynamicbar.DynamicIslandService;
import com.transsion.island.sdk.IslandManager;
import com.transsion.island.sdk.bean.Island;
import com.transsion.island.sdk.constants.IslandType;
import com.transsion.soundrecorder.StoragePaths;
import com.transsion.soundrecorder.core.AmplitudeCache;
import com.vellatro.soundrecorder.service.MediaStoreStandIn;
import com.vellatro.soundrecorder.service.RecordingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

import recorder.ActionPresenter;

/** The recording island: shown while the main screen is in the background during a recording, cancelled on return, held back by its switch. */
@RunWith(RobolectricTestRunner.class)
public class RecorderActivityIslandTest {
    /**
     * Base64 certificate bytes used as the installed island package's only signature.
     */
    private static final String CERT = "MIIBOjCB4qADAgECAgkAvylkMxv6zjQwCgYIKoZIzj0EAwIwETEPMA0GA1UEAxMGaXNsYW5kMCAXDTI2MTIxMzEzMjEzNFoYDzIwODEwOTE1MTMyMTM0WjARMQ8wDQYDVQQDEwZpc2xhbmQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARKBFsKd67XsyMSvBWylTx81DyfcOc9KmumCAwOyt/vAaezlUgtrvlddzvfZYHsgBAi/aXY+ytdx9G60Jga/pckoyEwHzAdBgNVHQ4EFgQUjN41CB1ui55uk4iRUaWzGWULaLYwCgYIKoZIzj0EAwIDRwAwRAIgcTJe7lR4ZmtYuehBxsRVemR76YL3NJQ4GPbm8TPMj4wCIGuNxLZhv960qfxjiHud9aw1KiiEQxIsGVh/m2awaAzJ";

    private Application app;
    /**
     * Null until record() runs; tearDown stops a recording only when it is set.
     */
    private ServiceController<RecordingService> service;
    /**
     * Every test sets this, and tearDown destroys it without a null check.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IslandManager.instance = null; // one manager per app process
        // The recorder ships as a system app, next to the island service (com.transsion.dynamicbar, SDK 2.0).
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        // Registers the island package in the shadow package manager with a name, a long version
        // code and one signing certificate, so the app's lookups of that package find it.
        PackageInfo island = new PackageInfo();
        island.packageName = "com.transsion.dynamicbar";
        island.setLongVersionCode(20000001L);
        island.applicationInfo = new ApplicationInfo();
        island.applicationInfo.packageName = island.packageName;
        Signature cert = new Signature(Base64.decode(CERT, 0));
        island.signingInfo = new SigningInfo();
        shadowOf(island.signingInfo).setSignatures(new Signature[] {cert});
        shadowOf(app.getPackageManager()).installPackage(island);
        // Binding with this action and package returns the binder of an in-process
        // DynamicIslandService built by Robolectric.
        Intent bind = new Intent("com.transsion.island.action.ISLAND_SERVICE").setPackage(island.packageName);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(island.packageName, DynamicIslandService.class.getName()),
                Robolectric.setupService(DynamicIslandService.class).onBind(bind));
        // shown is static and outlives each test, so it is emptied first.
        DynamicIslandService.shown.clear();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowStatFs.registerStats(StoragePaths.getEmulatedStorageRoot(), 1_000_000, 500_000, 500_000);
        MainScreen.grantAll(app);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            // The recording is discarded, so the recorder's state is idle again for the next test.
            ActionPresenter.getInstance().stopRecording(false);
            // Hands the stop command the presenter sent to the same service; startId 2 follows the
            // 1 used in record().
            service.withIntent(nextRecorderCommand()).startCommand(0, 2);
            // Waits up to 250 rounds, each 100 ms of looper time plus a 20 ms real sleep, until
            // isRecordingLive is no longer true; a null value also ends the loop.
            for (int i = 0; i < 250 && Boolean.TRUE.equals(ActionPresenter.getInstance().isRecordingLive().getValue()); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            service.destroy();
        }
        // Gone screens leave no observers on the recorder's shared state.
        screen.destroy();
        ProcessState.reset();
    }

    private static void settle() {
        // Alternates the island worker looper and the main looper four times, so work one queues
        // for the other also runs, up to four hand-offs deep.
        for (int i = 0; i < 4; i++) {
            shadowOf(IslandManager.getInstance().handler.getLooper()).idle();
            ShadowLooper.idleMainLooper();
        }
    }

    /** The next command the presenter sent to the recording service. */
    private Intent nextRecorderCommand() {
        Intent intent;
        // Skips started-service intents for other components; if no RecordingService start is
        // queued, getNextStartedService returns null and getComponent throws, failing the test.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent.getComponent() == null || !RecordingService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** A recording started and running for three seconds; the service gets its start as the system hands it over. */
    private void record() {
        // The presenter only queues a start of RecordingService here; the test builds and starts
        // the service itself.
        ActionPresenter.getInstance().startRecord("audio/aac", -1L);
        Intent intent = nextRecorderCommand();
        // Built from that exact intent and started with startId 1.
        service = Robolectric.buildService(RecordingService.class, intent).create().startCommand(0, 1);
        // Three seconds of looper time give the recording an elapsed time for the island to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ActionPresenter.getInstance().isRecording());
    }

    @Test
    public void shownInTheBackgroundAndCancelledOnReturn() throws Exception {
        screen = MainScreen.launch(app);
        record();
        assertTrue(DynamicIslandService.shown.isEmpty());

        // Stopping the screen puts the app in the background, which is when the island is
        // expected.
        screen.pause().stop();
        // Read right after the stop and before settle lets the island post.
        long recorded = AmplitudeCache.getInstance().getPosition();
        settle();
        assertEquals(1, DynamicIslandService.shown.size());
        Island shown = DynamicIslandService.shown.get(0);
        assertEquals(app.getPackageName(), shown.getPkg());
        assertEquals(IslandType.SOURCE_TYPE_SOUND_RECORDING, shown.getSourceType());
        assertEquals(IslandType.TIME_STATE_STARTED, shown.getTimeState());
        // The island counts on from the time recorded so far, plus the half second the screen adds.
        assertEquals(recorded + 500L, SystemClock.elapsedRealtime() - shown.getStartActionTime());

        // Returning to the foreground must cancel the island and empty the list again.
        screen.restart().resume();
        settle();
        assertTrue(DynamicIslandService.shown.isEmpty());
    }

    @Test
    public void cancelledOnAReturnBeforeTheIslandServiceAnswers() throws Exception {
        screen = MainScreen.launch(app);
        record();
        ShadowLooper work = shadowOf(IslandManager.getInstance().handler.getLooper());
        // Holding the worker looper lets the screen return while the island still waits for the
        // service connection.
        work.pause();
        screen.pause().stop();
        work.runOneTask(); // the island waits for the service, whose connect is queued
        screen.restart().resume();
        // After unPause the queued island work runs, and it must see the return and post nothing.
        work.unPause();
        settle();
        assertTrue(DynamicIslandService.shown.isEmpty());
    }

    @Test
    public void recorderSwitchOffShowsNothing() throws Exception {
        // With this global switch at 0, stopping the screen posts no island.
        Settings.Global.putInt(app.getContentResolver(), "os_island_recorder_switch", 0);
        screen = MainScreen.launch(app);
        record();
        screen.pause().stop();
        settle();
        assertTrue(DynamicIslandService.shown.isEmpty());
    }
}
