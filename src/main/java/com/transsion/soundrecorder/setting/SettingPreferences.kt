/*
 * Keeps the recording format as an integer index and a storage path string in one named preference
 * file through PreferenceStore; a null path, whether given as the default or as the value to
 * store, becomes an empty string, and a missing index reads as 0.
 */
package com.transsion.soundrecorder.setting

import android.content.Context
import com.transsion.soundrecorder.base.PreferenceStore

class SettingPreferences(context: Context) : PreferenceStore(
    context,
    PREFS_NAME_TYPE_AND_DATA,
) {

    fun getStoragePath(defValue: String?): String {
        return getValue(STORAGE_PATH, defValue.orEmpty())
    }

    fun getRecordType(): Int {
        return getValue(RECORD_TYPE, 0)
    }

    fun setStoragePath(path: String?) {
        putValue(STORAGE_PATH, path.orEmpty())
    }

    fun setRecordType(index: Int) {
        putValue(RECORD_TYPE, index)
    }

    companion object {
        private const val PREFS_NAME_TYPE_AND_DATA = "soundrecord.type.and.data"
        private const val STORAGE_PATH = "storagePath"
        private const val RECORD_TYPE = "recordType_index"
    }
}
