/*
 * Keeps one row per recording in table t_audio_excerpt of audio_excerpt.db, through a
 * SQLiteOpenHelper that is built lazily. The insert method writes or replaces the whole row,
 * updateNotes changes only the note fields, and delete removes the row. Each call opens the
 * writable database on the caller's thread.
 */
package com.transsion.soundrecorder.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.vellatro.soundrecorder.RecorderApplication

/** The AI summaries of recordings, one row per recording, in their own small database. */
object AudioExcerptDao {
    private const val TABLE = "t_audio_excerpt"

    /**
     * The helper and its file are created on first use, and onCreate runs only when the database
     * file does not exist yet.
     */
    private val helper: SQLiteOpenHelper by lazy {
        object : SQLiteOpenHelper(RecorderApplication.getAppContext(), "audio_excerpt.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE $TABLE (audio_id INTEGER PRIMARY KEY, model_type INTEGER, " +
                        "language TEXT, uuid TEXT, notes_value INTEGER)"
                )
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            }
        }
    }

    fun insert(excerpt: AudioExcerptExtension) {
        val values = ContentValues().apply {
            put("audio_id", excerpt.audioId)
            put("model_type", excerpt.modelType)
            put("language", excerpt.language)
            put("uuid", excerpt.uuid)
            put("notes_value", excerpt.notesValue)
        }
        // CONFLICT_REPLACE means that a second insert for the same audio_id overwrites every
        // column of the earlier row.
        helper.writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun delete(audioId: Long) {
        helper.writableDatabase.delete(TABLE, "audio_id = ?", arrayOf(audioId.toString()))
    }

    fun updateNotes(audioId: Long, notesValue: Int, uuid: String) {
        val values = ContentValues().apply {
            put("notes_value", notesValue)
            put("uuid", uuid)
        }
        // This touches only an existing row: for an audio_id with no row, nothing is written and 0
        // rows are updated.
        helper.writableDatabase.update(TABLE, values, "audio_id = ?", arrayOf(audioId.toString()))
    }
}
