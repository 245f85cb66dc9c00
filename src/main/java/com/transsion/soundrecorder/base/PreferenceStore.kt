/*
 * Abstract base whose subclasses read and write typed values in one app-private SharedPreferences
 * file named by fileName, through the getPreference and putPreference extensions.
 */
package com.transsion.soundrecorder.base

import android.content.Context
import android.content.SharedPreferences
import com.transsion.soundrecorder.utils.getPreference
import com.transsion.soundrecorder.utils.putPreference

/**
 * Use: Shared preference storage
 */
abstract class PreferenceStore(context: Context, fileName: String) {

    private val preferences: SharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    fun <T> getValue(name: String, default: T): T = preferences.getPreference(name, default)

    fun <T> putValue(name: String, value: T) = preferences.putPreference(name, value)
}
