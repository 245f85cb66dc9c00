/*
 * Reads and writes typed values in the private "MainRecorder" shared preferences, choosing the
 * getter or putter by the runtime type of the default or the value.
 */
package app.ui

import android.content.Context
import android.content.SharedPreferences
import com.vellatro.soundrecorder.RecorderApplication

/**
 * Helper class for the recorder's shared preferences.
 */
object WidgetPrefs {
    private val preferences: SharedPreferences =
        RecorderApplication.app().getSharedPreferences("MainRecorder", Context.MODE_PRIVATE)

    private fun getEditor(): SharedPreferences.Editor {
        return preferences.edit()
    }

    /**
     * Gets preference value for given key and type
     */
    fun <T> getPreference(name: String, defaultValue: T): T {
        // Types other than Boolean, Int, String and Long give null, so defaultValue is returned; a
        // key stored with another type makes SharedPreferences throw ClassCastException.
        val value: Any? = when (defaultValue) {
            is Boolean -> preferences.getBoolean(name, defaultValue)
            is Int -> preferences.getInt(name, defaultValue)
            is String -> preferences.getString(name, defaultValue)
            is Long -> preferences.getLong(name, defaultValue)
            else -> null
        }
        @Suppress("UNCHECKED_CAST")
        return value as? T ?: defaultValue
    }

    /**
     * Sets preference value for given key
     */
    fun <T> putPreference(name: String, value: T) {
        // Other types are ignored without writing; each write opens a fresh editor and commits
        // synchronously.
        when (value) {
            is Boolean -> getEditor().putBoolean(name, value).commit()
            is Int -> getEditor().putInt(name, value).commit()
            is String -> getEditor().putString(name, value).commit()
            is Long -> getEditor().putLong(name, value).commit()
        }
    }
}
