package config;

import android.content.Context;
import android.media.AudioManager;

import app.util.ConfigStub;
import com.vellatro.soundrecorder.RecorderApplication;

/**
 * Recording state that the list observers consult.
 */
public interface RecorderConfig {

    static RecorderConfig get() {
        // The holder class is initialised on the first get(), once and thread-safely.
        return Holder.INSTANCE;
    }

    /** True while this app holds an active recording (the system reports only the caller's own). */
    default boolean isStarted() {
        AudioManager am = (AudioManager) RecorderApplication.getAppContext()
                .getSystemService(Context.AUDIO_SERVICE);
        // A missing audio service reads as not started.
        return am != null && !am.getActiveRecordingConfigurations().isEmpty();
    }

    final class Holder {
        static final RecorderConfig INSTANCE = new ConfigStub();
    }
}
