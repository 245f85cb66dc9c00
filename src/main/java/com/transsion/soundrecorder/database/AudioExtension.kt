/*
 * A Room entity for t_audio_ext with audio_id as the primary key, so each recording has at most
 * one row.
 */
package com.transsion.soundrecorder.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Per-recording data: transcript file and the source/target languages (table t_audio_ext). */
@Entity(tableName = "t_audio_ext")
data class AudioExtension(
    @PrimaryKey @ColumnInfo(name = "audio_id") val audioId: Long,
    @ColumnInfo(name = "trans_path") val transPath: String,
    @ColumnInfo(name = "origin_language") val originLanguage: String,
    @ColumnInfo(name = "origin_country") val originCountry: String,
    @ColumnInfo(name = "translation_language") val translationLanguage: String,
    @ColumnInfo(name = "translation_country") val translationCountry: String = ""
) {
    /**
     * This only checks that a path is stored; it does not check whether the file exists.
     */
    fun hasTransText(): Boolean = transPath.isNotEmpty()
}
