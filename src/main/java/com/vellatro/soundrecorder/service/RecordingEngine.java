/*
 * Runs one MediaRecorder session for the recording service. startRecording checks that the
 * microphone is free, that no call is active and that storage has room, then picks a timestamped
 * name, sets the ringer to vibrate, and starts recording into a pending media-store Uri. Pause and
 * resume move finished time into elapsedDuration and clear or reset startTime, so reported
 * durations leave out paused spans. stopRecording or finishRecording publishes or deletes the
 * media item, and release tears down the recorder, focus, callbacks and per-session fields. Audio
 * focus, recorder info, recording-config and phone-state events can end a session through the
 * service.
 */
package com.vellatro.soundrecorder.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import framework.FrameworkProvider;

import com.vellatro.soundrecorder.R;
import com.vellatro.soundrecorder.RecorderApplication;
import com.vellatro.soundrecorder.widget.RecorderWidgetProvider;
import com.transsion.soundrecorder.RecordFormatUtils;
import com.transsion.soundrecorder.StoragePaths;
import com.transsion.soundrecorder.core.AmplitudeCache;
import com.transsion.soundrecorder.core.AmplitudeConverter;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.ui.WidgetPrefs;

import app.util.ThreadRunner;
import app.util.RecorderUtils;

import app.recording.RecordingFileUtils;

/**
 * Acts as the amplitude cache's position provider; prepareRecorder registers this instance after a
 * successful start and release unregisters it.
 */
public class RecordingEngine implements AmplitudeCache.PositionProvider {
    private static final String TAG = "a";
    private Context context;
    private AudioManager audioManager;
    private MediaRecorder recorder;
    private RecordingService service;
    private File file;
    private Uri uri;
    private String mimeType = "audio/aac";

    /**
     * fileName is the base name without extension and directoryPath is the save folder; release
     * empties both, and an empty fileName after name generation is how a failure is detected.
     */
    private String fileName = "", tempName = "", directoryPath = "";
    /**
     * A value of -1 means no limit; prepareRecorder only passes a limit to the recorder when it is
     * not -1, and release sets both limits back to -1.
     */
    private long maxFileSize = -1;
    private int maxDuration;
    private long startTime;//keep track of elapsed time in the case of pause/resume
    /**
     * Milliseconds recorded before the current running segment; pauseRecording adds each finished
     * segment, and stopRecording overwrites it with the duration read from the media Uri.
     */
    private long elapsedDuration;
    private boolean pendingSave = false;
    private long lastUpdateTime = 0;

    /**
     * muted is true between muteRinger and restoreRingerMode; savedRingerMode holds the mode to
     * put back, with -1 meaning nothing is saved.
     */
    private boolean muted;
    private int savedRingerMode = -1;
    private int ringVolume;
    /**
     * Last phone state seen by onPhoneStateChanged, starting idle; resumeAllowed decides whether
     * resumeRecording may proceed while a call is detected.
     */
    private String phoneState = TelephonyManager.EXTRA_STATE_IDLE;
    private boolean resumeAllowed = false;

    /**
     * Status codes returned by start, stop, pause and resume, and passed to the service when a
     * background save finishes.
     */
    public enum RecordingResult {
        NO_ERROR,
        SDCARD_ACCESS_ERROR,
        INTERNAL_ERROR,
        NO_SDCARD,
        PATH_NOT_EXIST,
        INTERNAL_NO_ENOUGH_SPACE,
        NO_ENOUGH_SPACE,
        MIC_IS_USING,
        IS_IN_CALLING,
        NOT_SUPPORT_TYPE,
        NO_INIT,
        DURATION_TOO_SHORT,
        OTHER_ERROR
    }

    /**
     * Any focus gain shows the paused-by-other-app toast only if the user paused actively and a
     * recording exists, then clears that flag so it shows once.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange focusChange: " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN://get the focus
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE: {
                    boolean isActivePause = service.isActivePause();
                    Log.d(TAG, "AUDIOFOCUS_GAIN,isActivePause = " + isActivePause);
                    if (isActivePause && service.hasRecording()) {//only need to show the tips when "Active pause"
                        RecorderUtils.showToast(context, context
                                        .getString(R.string.recording_paused_by_other_app),
                                RecorderUtils.displayMode);
                        service.setActivePause(false);
                    }
                    break;
                }
                // A transient loss during a call returns early; otherwise it falls through to the
                // full-loss case, which interrupts only an active recording.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (RecorderUtils.isInCall(service)) {
                        return;
                    }
                    // fall through
                case AudioManager.AUDIOFOCUS_LOSS:            //lose the focus
                    if (service.isRecording()) {
                        service.interruptRecording();
                    }
                    break;
            }
        }
    };

    /**
     * When the recorder reports a size or duration limit, a file outside /storage/emulated is
     * finished and saved directly, while one under that path is interrupted through the service
     * instead.
     */
    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        public void onInfo(android.media.MediaRecorder mediaRecorder, int what, int extra) {
            if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what
                    || MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED == what) {
                Log.d(TAG, "MediaRecorder info:" + what);
                if (!getFilePath().startsWith("/storage/emulated")) {
                    service.finishRecording(true);
                } else {
                    service.interruptRecording();
                }
            }
        }
    };

    /**
     * Keeps the application context, which is used for toasts, the content resolver and the
     * AudioManager lookup.
     */
    public RecordingEngine(RecordingService service) {
        this.service = service;
        context = service.getApplicationContext();
        audioManager = (AudioManager) this.service.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Checks run in order: framework flags or any active recording configuration give
     * MIC_IS_USING, then an ongoing call, then free space at the chosen save path. Only when all
     * pass does it create the folder, store directoryPath and generate this.file and fileName; an
     * empty name afterwards gives PATH_NOT_EXIST.
     */
    private RecordingResult checkRecordEnvironment2() {
        boolean blocked = FrameworkProvider.getInstance().isSupported(1)
                || FrameworkProvider.getInstance().isSupported(5)
                || FrameworkProvider.getInstance().isSupported(6);
        // The active-config query is skipped when a framework flag already blocks or there is no
        // AudioManager, so configs is null in those cases.
        List<AudioRecordingConfiguration> configs = blocked || audioManager == null ?
                null : audioManager.getActiveRecordingConfigurations();
        if (blocked || (configs != null && !configs.isEmpty())) {
            RecorderUtils.logAudioConfigurations(configs);
            return RecordingResult.MIC_IS_USING;
        } else if (RecorderUtils.isInCall(service)) {
            return RecordingResult.IS_IN_CALLING;
        }
        String selectPath = RecordFormatUtils.getSavePath(service);
        Log.d(TAG, "checkRecordEnvironment() selectPath" + selectPath);
        if (!StoragePaths.hasSpaceForRecording(context, selectPath)) {
            return RecordingResult.NO_ENOUGH_SPACE;
        }
        File file = new File(selectPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        file.mkdir();
        directoryPath = selectPath;
        // Sets this.file and fileName as side effects; nothing is returned.
        generateFileName(file, mimeType);
        if ("".equals(fileName)) {
            Log.d(TAG, "checkRecordEnvironment() mFileName is empty");
            return RecordingResult.PATH_NOT_EXIST;
        }
        return RecordingResult.NO_ERROR;
    }

    /**
     * Outcome carried from compute to onResult; uri is null when publishing failed.
     */
    private static class SaveResult {
        private RecordingResult status = null;
        private Uri uri = null;
    }

    /**
     * Holds the engine only weakly, so a queued save does not keep it alive. compute publishes the
     * media item on the ThreadRunner and onResult hands the outcome to the service. Its values
     * come from setParams, so a later release of the engine's fields does not change what gets
     * saved.
     */
    private static class SaveTask extends ThreadRunner.BackgroundCallback<SaveResult> {
        private final WeakReference<RecordingEngine> engineRef;
        private File file;
        private String fileName;
        private Uri uri;
        private long duration;
        private String mimeType;
        private int recordingType;

        public SaveTask(RecordingEngine recordingEngine) {
            engineRef = new WeakReference<RecordingEngine>(recordingEngine);
        }

        @Override
        public SaveResult compute() {
            // With the engine gone or without a context, null is returned and onResult then does
            // nothing, so the service gets no callback.
            if (engineRef.get() == null || engineRef.get().context == null) {
                return null;
            }
            Context context = engineRef.get().context;
            SaveResult result = new SaveResult();
            result.uri = uri;
            // If publishing throws, the pending item is deleted (a delete error is only logged)
            // and the result carries OTHER_ERROR with a null uri.
            try {
                RecordingFileUtils.updateMediaItem(context, fileName, uri, recordingType);
            } catch (Exception e) {
                Log.d(TAG, "onBackground save: " + e);
                try {
                    RecordingFileUtils.deleteMediaItem(context, uri);
                } catch (Exception e2) {
                    Log.d(TAG, "onBackground delete: " + e2);
                }
                result.uri = null;
                result.status = RecordingResult.OTHER_ERROR;
                return result;
            }
            result.status = RecordingResult.NO_ERROR;
            return result;
        }

        @Override
        public void onResult(SaveResult cookie) {
            if (cookie == null || engineRef.get() == null || engineRef.get().service == null) {
                return;
            }
            RecordingService s = engineRef.get().service;
            s.onRecordingSaved(cookie.status, cookie.uri);
        }

        /**
         * Must be called before the task is executed, since compute reads the fields set here.
         */
        public void setParams(File file,String fileName,Uri uri,long duration,String mimeType,int recordingType){
            this.file = file;
            this.fileName = fileName;
            this.uri = uri;
            this.duration = duration;
            this.mimeType = mimeType;
            this.recordingType = recordingType;
        }
    }

    /**
     * Needs this.file from generateFileName, otherwise NO_INIT. Sets the mic source, two channels,
     * and the format, encoder, sample rate and bit rate looked up by mimeType. Output goes to a
     * write descriptor on a pending media-store Uri named after file, not to the file path.
     */
    private RecordingResult prepareRecorder(String mimeType) {
        try {
            if (file == null) {
                return RecordingResult.NO_INIT;
            }
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // A mimeType missing from the tables makes get return null, and unboxing it throws;
            // the catch below turns that into INTERNAL_ERROR.
            recorder.setOutputFormat(OUTPUT_FORMATS.get(mimeType));
            recorder.setAudioEncoder(AUDIO_ENCODERS.get(mimeType));
            recorder.setAudioSamplingRate(SAMPLING_RATES.get(mimeType));
            recorder.setAudioEncodingBitRate(BIT_RATES.get(mimeType));
            recorder.setAudioChannels(2);
            uri = RecordingFileUtils.createPendingUri(context, file.getName());
            ParcelFileDescriptor pfd = this.context.getContentResolver().openFileDescriptor(uri,"w",null);
            FileDescriptor fd = pfd.getFileDescriptor();
            recorder.setOutputFile(fd);
            if (maxFileSize != -1) {
                recorder.setMaxFileSize(maxFileSize);
            }
            if (maxDuration != -1) {
                recorder.setMaxDuration(maxDuration);
            }
            recorder.setOnInfoListener(infoListener);
            recorder.prepare();
            // Focus is requested and the recording callback registered only after prepare
            // succeeds; release abandons and unregisters both.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            audioManager.registerAudioRecordingCallback(recordingCallback, null);

            // If music is playing, waits half a second before starting; an interrupt during this
            // wait fails the start through the catch.
            if (audioManager.isMusicActive()) {
                Thread.sleep(500);
            }
            recorder.start();
            // A nonzero startTime marks a running segment; getCurrentDuration and pauseRecording
            // measure from it.
            startTime = SystemClock.elapsedRealtime();

        } catch (Exception e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // before cleanup.
            if(e instanceof InterruptedException){
                Thread.currentThread().interrupt();
            }
            e.printStackTrace();
            // Frees the recorder and deletes the pending media item, then reports the failure.
            release(true);
            return RecordingResult.INTERNAL_ERROR;
        }
        AmplitudeCache.getInstance().setPositionProvider(this);
        return RecordingResult.NO_ERROR;
    }

    /**
     * Counts active configurations whose client source is MIC or VOICE_COMMUNICATION, skipping
     * null entries. More than one match interrupts the session; for example, this MIC recording
     * plus a voice-communication capture gives 2, while a single matching entry is tolerated.
     */
    private final android.media.AudioManager.AudioRecordingCallback recordingCallback =
            new android.media.AudioManager.AudioRecordingCallback() {

                public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                    super.onRecordingConfigChanged(configs);
                    int recorderCount = 0;
                    for (AudioRecordingConfiguration config : configs) {
                        if (config == null) {
                            continue;
                        }
                        int source = config.getClientAudioSource();
                        if (source != MediaRecorder.AudioSource.MIC
                                && source != MediaRecorder.AudioSource.VOICE_COMMUNICATION){
                            continue;
                        }

                        recorderCount++;
                    }
                    if (recorderCount > 1) {
                        Log.d(TAG, "stop by onRecordingConfigChanged");
                        service.interruptRecording();
                    }
                }
            };

    /**
     * Accepts the same four mime types that key the format, encoder, rate and extension tables
     * below.
     */
    public static boolean isSupportedMimeType(String mimeType) {
        return "audio/aac".equals(mimeType)
                || "audio/3gpp".equals(mimeType)
                || "audio/amr".equals(mimeType)
                || "audio/mp3".equals(mimeType)
                ;
    }

    /**
     * Runs on the ThreadRunner when release deletes the pending item.
     */
    private static void deleteUri(final Context context, final Uri uri) {
        RecordingFileUtils.deleteMediaItem(context, uri);
    }

    /**
     * File extension per mime type, used when naming the file and when rebuilding the path in
     * getFilePath.
     */
    private static final HashMap<String, String> MIME_EXTENSIONS = new HashMap<String, String>() {{
        put("audio/amr", ".amr");
        put("audio/3gpp", ".3gpp");
        put("audio/mp3", ".mp3");
        put("audio/aac", ".aac");
    }};

    /**
     * The four tables must share the same keys, because prepareRecorder unboxes each lookup and a
     * missing entry fails the start.
     */
    private static final HashMap<String, Integer> OUTPUT_FORMATS = new HashMap<String, Integer>() {{
        put("audio/amr", MediaRecorder.OutputFormat.AMR_WB);
        put("audio/3gpp", MediaRecorder.OutputFormat.THREE_GPP);
        put("audio/mp3", 10);
        put("audio/aac", MediaRecorder.OutputFormat.AAC_ADTS);
    }};

    private static final HashMap<String, Integer> AUDIO_ENCODERS = new HashMap<String, Integer>() {{
        put("audio/amr", MediaRecorder.AudioEncoder.AMR_WB);
        put("audio/3gpp", MediaRecorder.AudioEncoder.AAC);
        put("audio/mp3", 7);
        put("audio/aac", MediaRecorder.AudioEncoder.AAC);
    }};

    /**
     * Bit rates in bits per second and sampling rates in Hz; for example "audio/aac" records at
     * 96000 bps and 44100 Hz.
     */
    private static final HashMap<String, Integer> BIT_RATES = new HashMap<String, Integer>() {{
        put("audio/amr", 16000);
        put("audio/3gpp", 96000);
        put("audio/mp3", 320000);
        put("audio/aac", 96000);
    }};

    private static final HashMap<String, Integer> SAMPLING_RATES = new HashMap<String, Integer>() {{
        put("audio/amr", 16000);
        put("audio/3gpp", 44100);
        put("audio/mp3", 44100);
        put("audio/aac", 44100);
    }};

    /**
     * Builds the base name from the current local time in the yyyyMMdd_HHmmss pattern, then
     * appends [1], [2] and so on until no regular file with that name and extension exists in the
     * folder. For example, if "<stamp>.aac" exists, the second try is "<stamp>[1].aac". On an
     * exception fileName is emptied, which checkRecordEnvironment2 reports as PATH_NOT_EXIST.
     */
    private void generateFileName(File file, String mimeType) {
        int count = 0;
        Date currentTime = new Date();
        String format = "yyyyMMdd_HHmmss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        String timeStamp = dateFormat.format(currentTime);
        try {
            do {
                fileName = timeStamp + (count == 0 ? "" : ("[" + count + "]"));
                this.file = new File(file.getPath() + File.separator + fileName + MIME_EXTENSIONS
                        .get(mimeType));
                count++;
            } while (this.file.isFile() && this.file.exists());
        } catch (Exception e) {
            e.printStackTrace();
            fileName = "";
        }
    }

    /**
     * Puts back the mode saved by muteRinger only when one was saved and neither the saved nor the
     * current mode is silent, so a user who switched to silent mid-recording keeps it.
     */
    private void restoreRingerMode() {
        muted = false;
        int curRingerMode = audioManager.getRingerMode();

        Log.d(TAG, "restoreRingMode, mRingMode = "
                + savedRingerMode + ", curRingerMode = " + curRingerMode);

        if (savedRingerMode != -1 && savedRingerMode != AudioManager.RINGER_MODE_SILENT
                && curRingerMode != AudioManager.RINGER_MODE_SILENT) {
            try {
                audioManager.setRingerMode(savedRingerMode);
            } catch (Exception e) {
                Log.e(TAG, "restoreRingMode, e = " + e.getMessage());
            }
        }
        // Cleared afterwards, so a second restore does nothing until muteRinger saves a mode
        // again.
        savedRingerMode = -1;
    }

    /**
     * Saves the current ring volume and ringer mode, then switches to vibrate unless the phone is
     * already silent. startRecording passes true to show the toast, while resumeRecording passes
     * false.
     */
    private void muteRinger(boolean showToast) {
        Log.d(TAG, "ringMute");
        muted = true;
        ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        savedRingerMode = audioManager.getRingerMode();
        Log.d(TAG, "setSoundRecorderMute, mRingMode = "
                + savedRingerMode + ", mRingVolume = " + ringVolume);

        if (savedRingerMode != AudioManager.RINGER_MODE_SILENT) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            if (showToast) {
                RecorderUtils.showToast(context, context
                                .getString(R.string.ringer_vibrate_while_recording),
                        RecorderUtils.displayMode);
            }
        }
    }

    /**
     * Stores mimeType first so the generated name gets the matching extension, then checks the
     * environment, mutes the ringer and prepares the recorder. Any failure releases the session,
     * deleting a pending item, and puts the ringer back if it was changed.
     */
    public RecordingResult startRecording(String mimeType) {
        Log.d(TAG, "startRecording:" + mimeType);
        this.mimeType = mimeType;
        RecordingResult result = checkRecordEnvironment2();
        if (result == RecordingResult.NO_ERROR) {
            if (isSupportedMimeType(mimeType)) {
                muteRinger(true);
                result = prepareRecorder(mimeType);
            } else {
                result = RecordingResult.NOT_SUPPORT_TYPE;
            }
        }

        if (result != RecordingResult.NO_ERROR) {
            release(true);
            if (muted) {
                restoreRingerMode();
            }
        }
        return result;
    }

    /**
     * The ringer is restored first. A normal stop reads the real media duration from the Uri;
     * under 1000 ms it returns DURATION_TOO_SHORT without stopping the recorder. A cancel stops,
     * deletes the pending item and returns OTHER_ERROR; otherwise the item is published at once
     * under fileName. Only an exception releases the recorder here.
     */
    public RecordingResult stopRecording(boolean isCancel) {
        if (muted) {
            restoreRingerMode();
        }

        if (recorder == null) {
            return RecordingResult.NO_INIT;
        } else if (!isCancel) {
            elapsedDuration = RecorderUtils.getMediaDuration(uri);
            if (elapsedDuration < 1000) {//ignore the recording file less than 1s
                return RecordingResult.DURATION_TOO_SHORT;
            }

        }

        try {
            recorder.stop();
            if (isCancel) {
                RecordingFileUtils.deleteMediaItem(this.context,uri);
                uri = null;
                return RecordingResult.OTHER_ERROR;
            } else {
                RecordingFileUtils.updateMediaItem(this.context,fileName,uri,service.getRecordingType());
            }
        } catch (Exception e) {
            e.printStackTrace();
            release(true);
            return RecordingResult.INTERNAL_ERROR;
        }
        return RecordingResult.NO_ERROR;
    }

    /**
     * Total time is the banked time plus the running segment; for example 800 ms before a pause
     * plus 150 ms since resume gives 950, which returns DURATION_TOO_SHORT with the recorder still
     * going. Otherwise it restores the ringer, stops, and leaves publishing to a SaveTask, whose
     * outcome reaches the service through onRecordingSaved, so null is returned here instead of a
     * status.
     */
    public RecordingResult finishRecording() {
        if (recorder == null) {
            return RecordingResult.NO_INIT;
        }

        long totalDuration = elapsedDuration;
        if (startTime > 0) {
            totalDuration += SystemClock.elapsedRealtime() - startTime;
        }

        if (totalDuration < 1000) {
            return RecordingResult.DURATION_TOO_SHORT;
        }
        if (muted) {
            restoreRingerMode();
        }

        try {
            recorder.stop();
        } catch (Exception e) {
            return RecordingResult.INTERNAL_ERROR;
        }

        SaveTask saveTask = new SaveTask(this);
        saveTask.setParams(file,fileName,uri,totalDuration,mimeType,service.getRecordingType());
        ThreadRunner.getInstance().execute(saveTask);

        return null;
    }

    /**
     * Gives the amplitude cache the recorded time in milliseconds, with paused spans left out.
     */
    @Override
    public long getPosition() {
        return getCurrentDuration(SystemClock.elapsedRealtime());
    }

    /**
     * Reconciles fileName with the base name of file: an empty fileName takes that base name, and
     * a different one is kept unless a regular file with that name and the same extension already
     * exists, in which case it reverts. For example, with "<stamp>.aac" and fileName "memo", it
     * reverts only if "memo.aac" exists. A name without a dot makes substring throw, which is only
     * logged.
     */
    public void refreshFileName() {
        if (file == null) {
            return;
        }
        String file_name_all = file.getName();
        try {
            String mimeType = file_name_all.substring(file_name_all.lastIndexOf("."));
            String fileName_noMimeType = file_name_all.substring(0, file_name_all.lastIndexOf("."));
            if (TextUtils.isEmpty(fileName)) {
                fileName = fileName_noMimeType;
            } else if (!fileName.equals(fileName_noMimeType)) {
                File newFile = new File(file.getParent() + File.separator + fileName + mimeType);
                if (newFile.exists() && newFile.isFile()) {
                    fileName = fileName_noMimeType;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Samples the recorder's peak amplitude at most once every 40 ms and passes the converted
     * level, with the current duration, to the service and the amplitude cache. For example, with
     * the last sample at 1000 ms, a call at 1025 skips sampling and a call at 1045 samples.
     * Exceptions are only logged.
     */
    public float getAmplitude() {
        float amplitude = 0.0f;
        if (recorder != null) {
            try {
                long currentTime = SystemClock.elapsedRealtime();
                long duration = getCurrentDuration(currentTime);
                if ((currentTime - lastUpdateTime) >= 40) {
                    lastUpdateTime = currentTime;
                    amplitude = AmplitudeConverter.toLevel((short) recorder.getMaxAmplitude());
                    if (service != null) {
                        service.onAmplitudeUpdate(amplitude,duration);
                    }
                    AmplitudeCache.getInstance().recordAmplitude(amplitude, duration);
                }
                // The widget time is checked on every call, not only when the amplitude is
                // sampled, as the seconds the widget reads back; the widget redraws when it changes.
                long seconds = duration / 1000;
                if (RecorderWidgetProvider.enabled && seconds != WidgetPrefs.INSTANCE.getPreference("widget_time_key", 0L)) {
                    WidgetPrefs.INSTANCE.putPreference("widget_time_key", seconds);
                    RecorderApplication.refreshWidget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0.0f;
    }

    /**
     * Banked time plus the running segment; for example 5000 ms banked, a start at 20000 and a
     * current time of 23500 give 8500. While paused, startTime is 0, so only the banked time is
     * returned.
     */
    public long getCurrentDuration(long currentTime) {
        long duration = elapsedDuration;
        if (startTime > 0) {
            duration += currentTime - startTime;
        }
        return duration;
    }

    /**
     * Rebuilt from directoryPath, fileName and the mime type's extension rather than from file's
     * own path, so it follows a changed fileName. It is null once release clears file, and the
     * info listener uses the prefix to choose between finishing and interrupting.
     */
    public String getFilePath() {
        if (file != null) {
            return directoryPath + File.separator + fileName + MIME_EXTENSIONS.get(mimeType);
        }
        return null;
    }

    public String getFileName() {
        return fileName;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isPendingSave() {
        return pendingSave;
    }

    /**
     * resumeAllowed becomes true only on idle to ringing. Answering, dialing or going idle clears
     * it, so resume during a call is allowed only while an incoming call still rings. Any off-hook
     * state interrupts an active recording.
     */
    public void onPhoneStateChanged(String newState) {
        Log.d(TAG, "setSoundRecorderMute, mPhoneState --> state : " + phoneState + " --> " + newState);

        if(phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)
                && TelephonyManager.EXTRA_STATE_OFFHOOK.equals(newState)){
            resumeAllowed = false;//set false when user click dialing
        }else if(phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)
                && TelephonyManager.EXTRA_STATE_RINGING.equals(newState)){
            resumeAllowed = true;//set true when incoming call
        }else if(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)
                && TelephonyManager.EXTRA_STATE_OFFHOOK.equals(newState)){
            resumeAllowed = false;//set false when user answers the call
        }
        phoneState = newState;

        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(newState)) {
            if (service.isRecording()) {
                service.interruptRecording();
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(newState)) {
            resumeAllowed = false;//set false when the call ends
        }
    }

    /**
     * Pauses the recorder, adds the running segment to elapsedDuration, zeroes startTime and
     * restores the ringer. A failure releases the session and deletes the pending item.
     */
    public RecordingResult pauseRecording() {
        if (recorder == null) {
            return RecordingResult.NO_INIT;
        }
        try {
            recorder.pause();
            elapsedDuration += SystemClock.elapsedRealtime() - startTime;
            startTime = 0;
        } catch (Exception e) {
            e.printStackTrace();
            release(true);
            return RecordingResult.INTERNAL_ERROR;
        }
        RecordingEngine.this.restoreRingerMode();
        return RecordingResult.NO_ERROR;
    }

    /**
     * Resets the recorder, focus, callback and every per-session field so the next startRecording
     * begins fresh. Focus is abandoned and the callback unregistered even if they were never set
     * up.
     */
    public void release(boolean deleteFile) {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }

        if (deleteFile && file != null) {
            // Copies are taken because the deletion runs later on the ThreadRunner, after this.uri
            // is set to null at the end of this method.
            final Context context = this.context;
            final Uri uri = this.uri;
            ThreadRunner.getInstance().execute(() -> deleteUri(context, uri));
        }
        file = null;

        audioManager.abandonAudioFocus(audioFocusListener);
        audioManager.unregisterAudioRecordingCallback(recordingCallback);

        maxFileSize = -1;
        maxDuration = -1;
        startTime = 0;
        elapsedDuration = 0;
        mimeType = "audio/aac";
        fileName = "";
        directoryPath = "";
        uri = null;
        AmplitudeCache.getInstance().setPositionProvider(null);
    }

    /**
     * Makes the same focus request and callback registration as prepareRecorder, for callers that
     * need them again without preparing a new recorder.
     */
    public void requestAudioFocus() {
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.registerAudioRecordingCallback(recordingCallback, null);
    }

    /**
     * During a call, resume is refused unless resumeAllowed is set. The ringer is set to vibrate
     * again without a toast, and a fresh startTime opens the next segment. A failure releases the
     * session and deletes the pending item.
     */
    public RecordingResult resumeRecording() {
        if (recorder == null) {
            return RecordingResult.NO_INIT;
        }
        if (RecorderUtils.isInCall(service) && !resumeAllowed) {
            return RecordingResult.IS_IN_CALLING;
        }
        muteRinger(false);
        try {
            recorder.resume();
            startTime = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            e.printStackTrace();
            release(true);
            return RecordingResult.INTERNAL_ERROR;
        }
        return RecordingResult.NO_ERROR;
    }

    /**
     * Applied by the next prepareRecorder call; -1 means no limit, and release resets it to -1.
     */
    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * A flag kept for callers; nothing in this class acts on it beyond isPendingSave.
     */
    public void setPendingSave(boolean pendingSave) {
        this.pendingSave = pendingSave;
    }
}
