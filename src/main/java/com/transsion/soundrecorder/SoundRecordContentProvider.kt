/*
 * Exposes the t_audio_ext table of the database from AudioExtensionDB.instance to other apps
 * through one content URI. Each of query, insert, update and delete first checks the calling
 * package against a one-entry allow list, then maps the URI to the table name. A rejected caller
 * or an unmatched URI gets 0 or null without touching the database. Writes notify observers of the
 * URI on success, and database exceptions in these four methods are logged and turned into the
 * same 0 or null result.
 */
package com.transsion.soundrecorder

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.util.Log
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.transsion.soundrecorder.database.AudioExtensionDB

class SoundRecordContentProvider : ContentProvider() {
    companion object {
        /**
         * Match code returned by uriMatcher for the table URI, not a table name.
         */
        private const val TABLE_NAME = 100
        private const val TABLE_T_AUDIO_EXT = "t_audio_ext"
        private const val TAG = "SoundRecordContentProvider"
    }

    /**
     * Set in onCreate, which the platform runs before any query or write reaches the provider.
     */
    private lateinit var openHelper: SupportSQLiteOpenHelper
    private val uriMatcher = UriMatcher(-1).apply {
        addURI("com.transsion.soundrecorder.SoundRecordContentProvider", TABLE_T_AUDIO_EXT, TABLE_NAME)
    }
    private val allowedCallers = mutableListOf<String>().apply {
        add("com.transsion.letswitch")
    }

    private fun isCallerAllowed(): Boolean {
        // Compares the package the platform reports for the current caller against the list; any
        // other package is refused.
        return allowedCallers.contains(getCallingPackage())
    }

    private fun getTableName(uri: Uri): String {
        return if (uriMatcher.match(uri) == TABLE_NAME) TABLE_T_AUDIO_EXT else ""
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        if (!isCallerAllowed()) return 0
        val table = getTableName(uri).takeIf { it.isNotEmpty() } ?: return 0
        return try {
            val result = openHelper.writableDatabase.delete(table, selection, args)
            // A delete that matched no rows returns 0, which still passes this check and notifies
            // observers.
            if (result >= 0) {
                context?.contentResolver?.notifyChange(uri, null)
            }
            result
        } catch (e: Exception) {
            Log.e(TAG, "delete Exception: $e")
            0
        }
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (!isCallerAllowed()) return null
        val table = getTableName(uri).takeIf { it.isNotEmpty() } ?: return null
        val rowId = try {
            openHelper.writableDatabase.insert(table, 4, values)
        } catch (e: Exception) {
            Log.e(TAG, "insert Exception: $e")
            -1L
        }
        // Insert failures, whether an exception or a -1 from the database, return null and send no
        // notification.
        if (rowId >= 0) {
            context?.contentResolver?.notifyChange(uri, null)
            return ContentUris.withAppendedId(uri, rowId)
        }
        return null
    }

    override fun onCreate(): Boolean {
        openHelper = AudioExtensionDB.instance.openHelper
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        args: Array<String>?,
        sort: String?
    ): Cursor? {
        if (!isCallerAllowed()) return null
        val table = getTableName(uri).takeIf { it.isNotEmpty() } ?: return null
        return try {
            // Selection is placed into the SQL text while args bind its ? placeholders at query
            // time; group, having and limit stay empty.
            val query = SQLiteQueryBuilder.buildQueryString(false, table, projection, selection, null, null, sort, null)
            openHelper.readableDatabase.query(query, args)
        } catch (e: Exception) {
            Log.e(TAG, "query Exception: $e")
            null
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        if (!isCallerAllowed()) return 0
        val table = getTableName(uri).takeIf { it.isNotEmpty() } ?: return 0
        return try {
            val result = openHelper.writableDatabase.update(table, 4, values, selection, args)
            if (result >= 0) {
                context?.contentResolver?.notifyChange(uri, null)
            }
            result
        } catch (e: Exception) {
            Log.e(TAG, "update Exception: $e")
            0
        }
    }
}
