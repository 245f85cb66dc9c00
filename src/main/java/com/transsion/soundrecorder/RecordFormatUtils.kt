/*
 * Maps between recording MIME types, their indexes in a fixed four-entry list and their localized
 * labels, and resolves the save directory. The record type stored in settings is an index that
 * getFormatName turns back into a MIME name.
 */
package com.transsion.soundrecorder

import android.content.Context
import com.vellatro.soundrecorder.RecorderApplication
import com.transsion.soundrecorder.setting.SettingPreferences
import java.io.File

object RecordFormatUtils {
    private fun ensureDirectory(path: String?): String {
        // Returns the path string even when mkdirs fails or throws SecurityException; only null or
        // empty input yields an empty string.
        if (path == null || path.isEmpty()) return ""
        val file = File(path)
        try {
            if (!file.exists()) {
                file.mkdirs()
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
        }

        return file.toString()
    }

    @JvmStatic
    fun indexOfFormat(type: String): Int {
        getFormats().forEachIndexed { index, s ->
            if (s == type) {
                return index
            }
        }
        // Unknown types fall back to index 0: "audio/mp3" gives 2, "audio/wav" gives 0.
        return 0
    }

    @JvmStatic
    fun getFormatName(index: Int): String {
        val format = getFormats()
        // Indexes outside 0..3 return an empty string, e.g. a stored type of 4.
        if (index >= 0 && index < format.size) {
            return format[index]
        }
        return ""
    }

    @JvmStatic
    fun getLocalizedFormatName(index: Int): String {
        val format = getLocalizedFormats(RecorderApplication.app())
        if (index >= 0 && index < format.size) {
            return format[index]
        }
        return ""
    }

    @JvmStatic
    fun getSavePath(context: Context): String {
        // Creates the default directory first, then lets the stored preference decide the path,
        // passing that directory along.
        val dir = ensureDirectory(StoragePaths.getDefaultRecordDir())
        return SettingPreferences(context).getStoragePath(dir)
    }

    @JvmStatic
    fun getCurrentFormat(context: Context): String {
        return getFormatName(SettingPreferences(context).getRecordType())
    }

    fun getFormats(): Array<String> {
        return arrayOf(
            "audio/aac",
            "audio/amr",
            "audio/mp3",
            "audio/3gpp"
        )
    }

    fun getLocalizedFormats(context: Context): Array<String> {
        return arrayOf(
            context.getString(R.string.aac_format),
            context.getString(R.string.amr_format),
            context.getString(R.string.record_mp3),
            context.getString(R.string.record_3gpp)
        )
    }
}
