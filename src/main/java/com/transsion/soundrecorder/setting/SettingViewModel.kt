/*
 * Lets the settings screen work with format mime strings while the preferences keep only an index:
 * the name and the localized label are both derived from the stored index, and setRecordFormat
 * turns a mime string back into an index through RecordFormatUtils.
 */
package com.transsion.soundrecorder.setting

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.transsion.soundrecorder.RecordFormatUtils
import com.transsion.soundrecorder.StoragePaths

class SettingViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = SettingPreferences(application)

    fun getFormatName(): String = RecordFormatUtils.getFormatName(prefs.getRecordType())

    fun getFormatLabel(): String = RecordFormatUtils.getLocalizedFormatName(prefs.getRecordType())

    fun saveStoragePath() {
        prefs.setStoragePath(StoragePaths.getDefaultRecordDir())
    }

    fun setRecordFormat(type: String) = prefs.setRecordType(RecordFormatUtils.indexOfFormat(type))
}
