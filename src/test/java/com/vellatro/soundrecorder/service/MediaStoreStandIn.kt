/*
 * Serves the media authority for tests from an in-memory SQLite table named files. Each row's
 * media column comes from the uri's second path segment. Queries always add is_pending = 0, plus
 * an _id match for item uris, before any caller selection. update and item deletes match only the
 * uri's id. openFile backs each id with its own file in a fresh temp directory, and rows() lets
 * tests read every row, pending ones included.
 */
package com.vellatro.soundrecorder.service

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * Stands in for the system MediaStore under Robolectric (authority "media"): audio and video rows
 * in an in-memory table, pending rows hidden from queries as the system hides them, and a file
 * behind each row for the recorder to write to.
 */
class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        // A null path gives an in-memory database.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media TEXT, _data TEXT," +
            " _size INTEGER, title TEXT, _display_name TEXT, date_modified INTEGER, mime_type TEXT," +
            " duration INTEGER, bookmark INTEGER, date_added INTEGER, relative_path TEXT," +
            " is_pending INTEGER DEFAULT 0, bucket_display_name TEXT, composer TEXT, volume_name TEXT)")
        // nanoTime keeps each provider's directory apart from others in the same temp dir.
        dir = File(System.getProperty("java.io.tmpdir"), "media-stand-in-" + System.nanoTime()).apply { mkdirs() }
        return true
    }

    private fun media(uri: Uri) = uri.pathSegments[1]

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        row.put("media", media(uri))
        // For example, Music/SoundRecorder/ and Earlier.aac give
        // /storage/emulated/0/Music/SoundRecorder/Earlier.aac.
        row.put("_data", "/storage/emulated/0/" + row.getAsString("relative_path") + row.getAsString("_display_name"))
        row.put("date_added", System.currentTimeMillis() / 1000)
        // As the system does: the volume from the uri, the type from the name's extension.
        row.put("volume_name", uri.pathSegments[0])
        // Earlier.aac on an audio uri gives audio/aac, replacing any mime_type the caller passed;
        // a name without a dot becomes the whole suffix.
        row.put("mime_type", media(uri) + "/" + row.getAsString("_display_name").substringAfterLast('.'))
        // Appending the new row id to the collection uri gives the item uri that callers query
        // later.
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?,
                       sortOrder: String?): Cursor {
        val where = StringBuilder("media = ? AND is_pending = 0")
        val params = arrayListOf(media(uri))
        // Item uris have a fourth segment, the id, as in external_primary/audio/media/7.
        if (uri.pathSegments.size > 3) {
            where.append(" AND _id = ?")
            params.add(uri.lastPathSegment!!)
        }
        // The caller's selection is wrapped in parentheses so its terms stay inside the media and
        // pending filter; its args follow the provider's own, in order.
        selection?.let { where.append(" AND (").append(it).append(")") }
        args?.let { params.addAll(it) }
        return db.query("files", projection, where.toString(), params.toTypedArray(), null, null, sortOrder)
    }

    /**
     * Only the uri's id is matched and the selection is ignored, so a collection uri, whose last
     * segment is media, updates no row.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        db.update("files", values, "_id = ?", arrayOf(uri.lastPathSegment))

    /**
     * A collection delete wraps the caller's selection with the media filter, and the caller's
     * args follow the media value.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        if (uri.pathSegments.size > 3) db.delete("files", "_id = ?", arrayOf(uri.lastPathSegment))
        else db.delete("files", "media = ? AND ($selection)", arrayOf(media(uri)) + (args ?: emptyArray()))

    /**
     * Files are named by row id, so reopening an item uri reuses its file; the mode argument is
     * ignored in favour of read-write with create.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!),
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)

    override fun getType(uri: Uri): String? = null

    /** Every row, pending or not, as (display name, pending) pairs. */
    fun rows(): List<Pair<String, Boolean>> =
        db.rawQuery("SELECT _display_name, is_pending FROM files", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to (c.getInt(1) == 1) else null }.toList()
        }

    companion object {
        val AUTHORITY: String = MediaStore.AUTHORITY
    }
}
