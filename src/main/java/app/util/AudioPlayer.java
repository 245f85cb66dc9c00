/*
 * Drives one MediaPlayer at a time: load discards any previous player, builds a new one and
 * prepares it asynchronously, and onPrepared marks it ready, starts it at full volume and then
 * notifies the listener. The prepared flag gates playback, volume, seeking and the position
 * queries, so before preparation or after release they do nothing or report 0 or false. Setup
 * failures and playback errors both end in onError, which releases the player before reporting.
 */
package app.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import app.recording.RecorderItem;

/**
 * Plays one recording with a MediaPlayer: load prepares it and starts playback once prepared.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private static final String TAG = "AudioPlayer";

    public interface AudioPlayerListener {
        void onPrepared();

        void onStopped();

        void onError();
    }

    private MediaPlayer mediaPlayer;
    private AudioPlayerListener listener;
    private boolean prepared;

    public AudioPlayer(Context context) {
    }

    public void setListener(AudioPlayerListener listener) {
        this.listener = listener;
    }

    public void load(RecorderItem item) {
        // The earlier player is released first, so only one MediaPlayer is held at a time.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(item.getData());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "load " + item.getData() + ": " + e);
            // A synchronous failure takes the same path as a playback error, so the listener gets
            // one onError either way.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        startPlayback();
        if (listener != null) {
            listener.onPrepared();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            listener.onStopped();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "onError what=" + what + " extra=" + extra);
        releasePlayer();
        if (listener != null) {
            listener.onError();
        }
        // True marks the error handled, so MediaPlayer does not go on to call onCompletion and the
        // listener gets onError alone.
        return true;
    }

    public void startPlayback() {
        if (prepared) {
            // Also restores full volume after duck.
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.start();
        }
    }

    public void pausePlayback() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /** Lowers the volume while another app holds transient focus. */
    public void duck() {
        if (prepared) {
            mediaPlayer.setVolume(0.2f, 0.2f);
        }
    }

    public void seekTo(long position, int mode) {
        if (prepared) {
            // mode is one of MediaPlayer's SEEK_ constants; position is in milliseconds.
            mediaPlayer.seekTo(position, mode);
        }
    }

    public void releasePlayer() {
        // Cleared first; every method that touches mediaPlayer checks this flag, which keeps them
        // off the nulled reference.
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** True while nothing is loaded or the loaded item is still preparing. */
    public boolean isIdle() {
        return !prepared;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public int getDuration() {
        // Milliseconds; 0 while nothing is prepared.
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }
}
