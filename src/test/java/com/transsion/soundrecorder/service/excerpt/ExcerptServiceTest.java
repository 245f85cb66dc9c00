package com.transsion.soundrecorder.service.excerpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.recording.RecorderItem;
import com.transsion.aicore.speech.RecordSummaryService;
import com.transsion.notes.SummaryApiService;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** A recording's transcript summarised into a note, through the stand-ins. */
public class ExcerptServiceTest extends ExcerptServiceCase {
    @Test
    public void summarisesTheTranscriptIntoANote() throws Exception {
        RecorderItem item = recording(71, "meeting");
        start(item);
        // The note position and the result text arrive separately, so the wait needs both.
        waitFor(() -> RecordingNotes.get().getNotesState(71).getSecond() > 0 && resultText() != null);

        // the speech channel got the compressed copy
        assertEquals("#!AMR-WB", heard[0]);
        JSONObject note = note(71);
        assertEquals(TRANSCRIPT, note.getString("asr"));
        assertEquals("recorder", note.getString("from"));
        String summary = note.getString("summary");
        assertFalse(summary.isEmpty());
        // The summary's first sentence must come from the transcript, and the whole must be
        // shorter than it.
        assertTrue(TRANSCRIPT.contains(summary.split("\\. ")[0]));
        assertTrue(summary.length() < TRANSCRIPT.length());
        // the recording is renamed after the AI title, with its creation time
        String title = note.getString("title");
        // Letters and spaces, then an underscore and 8 digits, then an underscore and 6 digits.
        assertTrue(title, title.matches("[\\p{L} ]+_\\d{8}_\\d{6}"));
        waitFor(() -> new File(new File(item.getData()).getParent(), title + ".wav").exists());
        // The notes state holds the note's position in the notes list, counted from 1.
        assertEquals(SummaryApiService.notes().indexOf(note) + 1, (int) RecordingNotes.get().getNotesState(71).getSecond());
        assertEquals(app.getString(com.transsion.soundrecorder.R.string.excerpt_done, "meeting"), resultText());
        assertFalse(RecordingNotes.get().isExcerpt());
    }

    @Test
    public void sendsA16kHzRecordingAtItsOwnRate() throws Exception {
        // An array so the recognizer lambda can write the count back.
        int[] heardBytes = {0};
        RecordSummaryService.recognizer = (audio, language) -> {
            try (FileInputStream in = new FileInputStream(audio.getFileDescriptor())) {
                heardBytes[0] = in.readAllBytes().length;
            } catch (IOException e) {
                return null;
            }
            return TRANSCRIPT;
        };
        // the app records AMR at 16 kHz mono
        start(recording(74, "memo", 16000, 1));
        waitFor(() -> resultText() != null);
        // the whole quarter second, as 16 kHz 16-bit mono after the 9-byte header (give or take a sample)
        assertEquals(8000, heardBytes[0] - 9, 2);
    }
}
