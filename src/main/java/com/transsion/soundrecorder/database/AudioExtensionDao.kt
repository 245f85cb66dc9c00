/*
 * Room queries on t_audio_ext. The companion forwards each call to the DAO of
 * AudioExtensionDB.instance, which it fetches anew on every call.
 */
package com.transsion.soundrecorder.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** Implemented by the generated app.audioext.AudioExtensionDaoImpl; callers use the companion. */
@Dao
interface AudioExtensionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(audioExtension: AudioExtension)

    /**
     * The LiveData emits null while no row exists for audioId, and emits again when the table
     * changes.
     */
    @Query("SELECT * FROM t_audio_ext WHERE audio_id = ?")
    fun observeExtension(audioId: Long): LiveData<AudioExtension>

    @Query("SELECT * FROM t_audio_ext")
    fun observeAllExtensions(): LiveData<List<AudioExtension>>

    /**
     * This is not a suspend function, and the database builder does not allow main-thread queries,
     * so callers must run it off the main thread. It returns 0 or 1, because audio_id is the key.
     */
    @Query("DELETE FROM t_audio_ext WHERE audio_id = (?)")
    fun delete(audioId: Long): Int

    @Query("UPDATE t_audio_ext SET  translation_language = :translationLanguage WHERE audio_id = (:audioId)")
    suspend fun updateTranslationLanguage(audioId: Long, translationLanguage: String?): Int

    companion object {
        private val dao get() = AudioExtensionDB.instance.getAudioExtensionDao()

        fun queryExtension(audioId: Long) = dao.observeExtension(audioId)

        fun getAllLive() = dao.observeAllExtensions()

        suspend fun insert(item: AudioExtension) = dao.insert(item)

        fun delete(audioId: Long) = dao.delete(audioId)
    }
}
