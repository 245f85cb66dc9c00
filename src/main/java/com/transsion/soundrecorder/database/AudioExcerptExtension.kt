package com.transsion.soundrecorder.database

/** The AI summary of one recording: model, language, and the note it became (uuid, notes value). */
data class AudioExcerptExtension(
    val audioId: Long,
    val modelType: Int,
    val language: String,
    val uuid: String,
    val notesValue: Int = 0
)
