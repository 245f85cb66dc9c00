package com.transsion.soundrecorder.service.excerpt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;


import app.recording.RecorderItem;
import com.transsion.aicore.llm.AICoreLLMService;
import com.transsion.aicore.speech.RecordSummaryService;
import com.transsion.apiinvoke.channel.ApiChannel;
import com.transsion.kolun.ralrarix.RalraRixProvider;
import com.transsion.kolun.ralrarix.common.KolunRalraRixRegister;
import com.transsion.notes.SummaryApiService;
import com.vellatro.soundrecorder.RecorderApplication;

import extras.IntentUtils;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;


import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * ExcerptService started as Android would, with the bus host, the speech channel, the on-device
 * model and the notes app played by their stand-ins. Each test class runs in a process of its own
 * (pom.xml: bus-test), as the bus client is process-wide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RecorderApplication.class, shadows = ExcerptServiceCase.ScanningShadow.class)
public abstract class ExcerptServiceCase {
    /**
     * Returned by the recognizer for every recording, whatever the audio holds.
     */
    protected static final String TRANSCRIPT = "Today we planned the spring release of the recorder. "
            + "The release needs the summary feature finished by March. "
            + "Anna will test the summary feature on three phones. "
            + "Ben asked about the weather at the team trip. "
            + "The summary feature must work without a network on the phones. "
            + "We meet again on Friday.";

    /** The system's media scanner: reports each path as scanned. */
    @Implements(MediaScannerConnection.class)
    public static class ScanningShadow {
        @Implementation
        public static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                    MediaScannerConnection.OnScanCompletedListener callback) {
            // Calls back once per path, with a null URI; with no callback, nothing happens.
            for (String path : paths) {
                if (callback != null) {
                    callback.onScanCompleted(path, null);
                }
            }
        }
    }

    protected Application app;
    /**
     * A one-element array, so the recognizer lambda can record the header of the last audio it
     * got.
     */
    protected final String[] heard = new String[1];

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before anything reads it.
        ShadowSystemProperties.override("ro.aicore.offline_llm_support", "1");
        // the device's codecs (bytes pass through)
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AMR_WB,
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        // the bus host program and its binder provider
        ProviderInfo provider = new ProviderInfo();
        // The provider belongs to another package, which is installed first, so the authority
        // resolves to the provider created below.
        provider.authority = "com.transsion.kolun.ralrarix2.serviceBinder";
        provider.packageName = "com.transsion.kolun.aiservice";
        provider.name = RalraRixProvider.class.getName();
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.packageName = provider.packageName;
        PackageInfo host = new PackageInfo();
        host.packageName = provider.packageName;
        host.applicationInfo = provider.applicationInfo;
        host.providers = new ProviderInfo[]{provider};
        shadowOf(app.getPackageManager()).installPackage(host);
        Robolectric.buildContentProvider(RalraRixProvider.class).create(provider);
        // the notes app may read the summary file
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The app's own package info lists READ_EXTERNAL_STORAGE as requested and granted.
        self.requestedPermissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE};
        self.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        // the model and notes programs: started, their channels registered with the bus
        bind(new Intent().setComponent(new ComponentName(app, RecordSummaryService.class)),
                Robolectric.buildService(RecordSummaryService.class).create().get().onBind(new Intent()));
        bind(new Intent().setComponent(new ComponentName(app, SummaryApiService.class)),
                Robolectric.buildService(SummaryApiService.class).create().get().onBind(new Intent()));
        bind(new Intent("com.transsion.aicore.llm.action.local.service")
                        .setClassName("com.transsion.aicore.llm", "com.transsion.aicore.llm.AICoreLLMService"),
                Robolectric.buildService(AICoreLLMService.class).create().get().onBind(new Intent()));
        // Records the audio's header and answers with TRANSCRIPT.
        RecordSummaryService.recognizer = (audio, language) -> {
            heard[0] = header(audio);
            return TRANSCRIPT;
        };
        // the app's start-up connection to the bus, now that the bus host runs
        KolunRalraRixRegister.initClient(app);
        // The speech channel appears only once registration has gone through the bus.
        waitFor(() -> ApiChannel.getInstance().getChannel("RecordSummaryChannel") != null);
    }

    protected void bind(Intent intent, android.os.IBinder binder) {
        // Binding this intent yields this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    protected static String header(ParcelFileDescriptor audio) {
        // A single read of 9 bytes. Fewer bytes, or a read error, gives an empty string; trim
        // drops surrounding spaces.
        byte[] head = new byte[9];
        try (FileInputStream in = new FileInputStream(audio.getFileDescriptor())) {
            return in.read(head) == 9 ? new String(head).trim() : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Waits for the event (the bus, model and notes stand-ins answer on their own threads). The
     * looper clock moves on by no more than the real time that passes, so delayed work on the
     * framework's work looper (connect retries, host polls) runs as it would on a device; the wait
     * gives up only once that clock is past the service's own two-minute watchdog, however slow the
     * machine.
     */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Three minutes of looper uptime, past the two-minute watchdog.
        long deadline = SystemClock.uptimeMillis() + TimeUnit.MINUTES.toMillis(3);
        while (!done.getAsBoolean() && SystemClock.uptimeMillis() < deadline) {
            // Each round moves the looper clock on by 20 ms and sleeps 20 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Checked again after the loop, so a timeout fails the test.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A stereo 44.1 kHz recording of a quarter second, as the extractor reads it. */
    protected RecorderItem recording(long id, String name) throws IOException {
        // Defaults: 44,100 Hz, two channels.
        return recording(id, name, 44100, 2);
    }

    /** A 16-bit recording of a quarter second at the given rate and channels, as the extractor reads it. */
    protected RecorderItem recording(long id, String name, int rate, int channels) throws IOException {
        File dir = new File(app.getFilesDir(), "Recordings");
        dir.mkdirs();
        File file = new File(dir, name + ".wav");
        // The file exists but stays empty; its audio comes from the extractor track.
        file.createNewFile();
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
        // 250,000 µs, a quarter second.
        format.setLong(MediaFormat.KEY_DURATION, 250_000L);
        // 2 bytes per sample per channel for a quarter second is rate * channels / 2 bytes: 44,100
        // * 2 / 2 = 44,100.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, new byte[rate * channels / 2]);
        RecorderItem item = new RecorderItem();
        item.setId(id);
        item.setData(file.getAbsolutePath());
        item.setTitle(name);
        item.setDateAdded(1765630000L);
        return item;
    }

    protected void start(RecorderItem item) {
        ExcerptInfo info = new ExcerptInfo(item, item.getData(), false, "en", 101);
        Intent intent = new Intent(app, ExcerptService.class).putExtra(IntentUtils.EXTRA_EXCERPT_INFO, info);
        // Start flags 0, start id 1.
        Robolectric.buildService(ExcerptService.class, intent).create().startCommand(0, 1);
    }

    protected String resultText() {
        // Notification id 5; null until it is posted.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    protected static JSONObject note(long audioId) {
        for (JSONObject note : SummaryApiService.notes()) {
            // optLong gives 0 when audioId is missing, so id 0 would match a note without one.
            if (note.optLong("audioId") == audioId) {
                return note;
            }
        }
        return null;
    }
}
