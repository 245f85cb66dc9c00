package com.transsion.soundrecorder.service.excerpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.transsion.aicore.speech.RecordSummaryService;
import com.transsion.kolun.ralrarix.RalraRixService;
import com.transsion.notes.SummaryApiService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/** The summary fails, and says so, when the notes, the model or the speech program is absent. */
public class ExcerptServiceFailureTest extends ExcerptServiceCase {
    @Test
    public void failsWhenTheModelServiceIsAbsent() throws Exception {
        // the notes program cannot be started: the summary ends failed instead of waiting on
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SummaryApiService.class));
        // Each case uses its own recording id and name, so one case's failure text cannot satisfy
        // the wait of the next.
        start(recording(74, "nonotes"));
        // The expected text is the failed message for this name with -1, and the wait passes only
        // on an exact match.
        String noNotes = app.getString(com.transsion.soundrecorder.R.string.excerpt_failed, "nonotes", -1);
        waitFor(() -> noNotes.equals(resultText()));

        // the on-device model is not installed: the transcript is not summarised
        shadowOf(app).declareComponentUnbindable(
                new ComponentName("com.transsion.aicore.llm", "com.transsion.aicore.llm.AICoreLLMService"));
        start(recording(73, "nomodel"));
        String noModel = app.getString(com.transsion.soundrecorder.R.string.excerpt_failed, "nomodel", -1);
        waitFor(() -> noModel.equals(resultText()));
        assertEquals(null, note(73));

        // the speech model program is gone from the bus
        RalraRixService.getRalraRixServer(app).unRegisterService(RecordSummaryService.CHANNEL);
        start(recording(72, "absent"));
        String absent = app.getString(com.transsion.soundrecorder.R.string.excerpt_failed, "absent", -1);
        waitFor(() -> absent.equals(resultText()));
        assertEquals(null, note(72));
        // The notes state's second value stays 0, so no note position was stored for the
        // recording.
        assertEquals(0, (int) RecordingNotes.get().getNotesState(72).getSecond());
        assertFalse(RecordingNotes.get().isExcerpt());
        // the compressed copy is not left behind (it goes when the channel's reply comes)
        File compressed = new File(com.transsion.soundrecorder.utils.FileUtils.INSTANCE.getCompressedPath(
                new File(app.getFilesDir(), "Recordings/absent.wav").getAbsolutePath(), true));
        // The copy goes only after the channel replies, so this waits for it to vanish instead of
        // checking once.
        waitFor(() -> !compressed.exists());
    }

    @Test
    public void aServiceWithNoTaskOutlivesALostNetwork() {
        // restarted with no task, the service hears the network go away
        Robolectric.buildService(ExcerptService.class).create().startCommand(0, 1);
        // With no active network, the broadcast below reports a lost connection to a service that
        // holds no task.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast before the check; a service with no task must post no result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, resultText());
    }
}
