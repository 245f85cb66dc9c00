/*
 * A Room database at version 1 that holds the AudioExtension table and is reached through the
 * lazily built instance.
 */
package com.transsion.soundrecorder.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.vellatro.soundrecorder.RecorderApplication

/** The Room database of t_audio_ext; AudioExtensionDB_Impl is its generated code. */
@Database(entities = [AudioExtension::class], version = 1)
abstract class AudioExtensionDB : RoomDatabase() {
    abstract fun getAudioExtensionDao(): AudioExtensionDao

    /**
     * Deletes every row of t_audio_ext in one transaction and leaves the table itself in place.
     */
    override fun clearAllTables() = runInTransaction {
        openHelper.writableDatabase.execSQL("DELETE FROM `t_audio_ext`")
    }

    companion object {
        /**
         * Built once per process on first access; by lazy synchronizes that first build.
         */
        val instance: AudioExtensionDB by lazy {
            Room.databaseBuilder(RecorderApplication.app(), AudioExtensionDB::class.java, "audio_extension.db").build()
        }
    }
}
