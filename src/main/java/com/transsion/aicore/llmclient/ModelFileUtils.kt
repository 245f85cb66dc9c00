/*
 * Queries a content provider under a fixed authority for the offline language model's state and
 * its available model entries. Every query filters rows by the caller's package name. Each query
 * failure is logged and turned into a fallback: an all-false state or a null list.
 */
package com.transsion.aicore.llmclient

import android.content.Context
import android.net.Uri
import android.util.Log

object ModelFileUtils {
    private const val TAG = "AICoreLLMClientModelFile"

    private const val AUTHORITY = "com.transsion.aicore.main.provider.MmProvider"
    /**
     * Base URI; each query appends a table path such as offline_llm_state to it.
     */
    private val AUTHORITY_URI: Uri = Uri.parse("content://$AUTHORITY")

    //     model
    private const val MODEL_LIST = "model_list"
    private const val MODEL_UPDATE = "model_update"

    //     offline_llm
    private const val OFFLINE_LLM_LIST = "offline_llm_list"
    private const val OFFLINE_LLM_STATE = "offline_llm_state"
    private const val OFFLINE_LLM_DOWNLOADING = "offline_llm_downloading"
    private const val OFFLINE_LLM_DOWNLOADED = "offline_llm_downloaded"
    private const val OFFLINE_LLM_ENABLED = "offline_llm_enabled"
    private const val OFFLINE_LLM_UPDATES = "offline_llm_updates"


    /**
     * Builds the state from the first matching row; a null cursor, no rows or any exception all
     * yield the default all-false state.
     */
    private fun offlineLlmState(context: Context): OfflineLlmState {
        val queryUri = Uri.withAppendedPath(AUTHORITY_URI, OFFLINE_LLM_STATE)
        val projection = null
        val contentResolver = context.contentResolver
        // Restricts results to rows registered for this app's package.
        val selection = "package_name = ?"
        val selectionArgs = arrayOf(context.packageName)
        try {
            val cursor = contentResolver.query(
                queryUri, projection, selection, selectionArgs, null
            )
            if (cursor != null) {
                Log.d(TAG, "cursor: " + cursor.count)
                // Only the first row is read; any further rows for the package are ignored.
                if (cursor.moveToNext()) {
                    // Integer columns are treated as flags: exactly 1 means true, so 0, 2 or -1
                    // all become false.
                    val downloading =
                        cursor.getInt(cursor.getColumnIndexOrThrow("downloading")) == 1
                    val downloaded =
                        cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) == 1
                    val enabled = cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) == 1
                    // getColumnIndexOrThrow throws if a column is missing, which lands in the
                    // catch and yields the default state.
                    val updates = cursor.getInt(cursor.getColumnIndexOrThrow("updates")) == 1
                    val result = OfflineLlmState(downloading, downloaded, enabled, updates)
                    cursor.close()
                    Log.d(TAG, "OfflineLlmState: $result")
                    return result
                } else {
                    cursor.close()
                }
            } else {
                Log.d(TAG, "cursor == null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "query e: $e")
        }
        // Reached on every path that did not return a row, giving downloaded = false and the other
        // flags false.
        return OfflineLlmState()
    }

    /**
     * True only when the first row for this package has downloaded equal to 1; query failures
     * report false.
     */
    fun checkLLMModelStatus(context: Context): Boolean {
        return offlineLlmState(context).downloaded
    }


    /**
     * Returns an empty list when the provider has no rows for this package, but null when the
     * cursor is null or the query or a read throws.
     */
    fun offlineLlmList(context: Context): MutableList<OfflineLlmData>? {
        val selection = "package_name = ?"
        val selectionArgs = arrayOf(context.packageName)
        val queryUri = Uri.withAppendedPath(AUTHORITY_URI, OFFLINE_LLM_LIST)
        val projection = null
        try {
            val cursor = context.contentResolver.query(
                queryUri, projection, selection, selectionArgs, null
            )
            if (cursor != null) {
                Log.d(TAG, "cursor: " + cursor.count)
                // Rows are collected in cursor order, one OfflineLlmData per row, so zero rows
                // give an empty list.
                val list = mutableListOf<OfflineLlmData>()
                while (cursor.moveToNext()) {
                    val code = cursor.getString(cursor.getColumnIndexOrThrow("code"))
                    val language = cursor.getString(cursor.getColumnIndexOrThrow("language"))
                    val scene = cursor.getString(cursor.getColumnIndexOrThrow("scene"))
                    // Version is read as a long; the other three columns are read as strings.
                    val version = cursor.getLong(cursor.getColumnIndexOrThrow("version"))
                    val info = OfflineLlmData(code, language, scene, version)
                    list.add(info)
                }
                cursor.close()
                return list
            } else {
                Log.d(TAG, "cursor == null")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "query e: $e")
        }
        return null
    }
}
