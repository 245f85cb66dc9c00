/*
 * Plays one short sound clip through a process-wide SoundPool, loading it from a path that the
 * recording file utilities supply. queryDeleteSoundFile must run before play: soundId stays 0
 * until a load is issued, and play does nothing while it is 0. play also checks a global system
 * setting each time. release frees the pool for good, because the singleton never rebuilds it.
 */
package com.transsion.soundrecorder.utils

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.provider.Settings
import android.util.Log
import app.recording.RecordingFileUtils
import com.vellatro.soundrecorder.RecorderApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * desc   : SoundPool 封装类
 */
class SoundPoolUtils private constructor() {

    companion object {
        /**
         * SYNCHRONIZED lazy ensures that only one instance, and so only one SoundPool, is created
         * across threads.
         */
        private val instanceLazy by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SoundPoolUtils() }
        @JvmStatic
        fun getInstance() = instanceLazy
    }

    private var soundPool: SoundPool? = null

    init {
        Log.d("SoundPoolUtils", "init")
        val attributes = AudioAttributes.Builder()
            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
            .build()
        soundPool = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(attributes)
            .build()

    }

    private fun isDeleteSoundEnabled(): Boolean {
        val enable = Settings.Global.getInt(
            RecorderApplication.getAppContext().contentResolver,
            "tran_delete_sound_enable", 1
        )
        // A missing setting reads as 1, so the sound plays unless the setting holds some other
        // value.
        return enable == 1
    }

    private var soundId = 0
    private fun loadSound(path: String) {
        soundPool?.let {
            // SoundPool loads asynchronously, so a play right after this may be silent until
            // decoding finishes.
            soundId = it.load(path, 1)
        }
    }

    fun release() {
        soundPool?.release()
        soundId = 0
        soundPool = null
    }

    suspend fun queryDeleteSoundFile() {
        withContext(Dispatchers.IO) {
            val soundPath = RecordingFileUtils.queryDeleteSoundFilePath(RecorderApplication.getAppContext())
            loadSound(soundPath)
        }
    }

    fun play() {
        soundPool?.let { pool ->
            if (soundId != 0) {
                if (!isDeleteSoundEnabled()) {
                    Log.d("SoundPoolUtils", "settings is disable")
                } else {
                    pool.play(
                        soundId,
                        1.0f, 1.0f, 1, 0, 1.0f
                    )
                }
            }
        }

    }

}
