/*
 * Get and put helpers over SharedPreferences that pick the typed accessor from the runtime type of
 * the value, for Boolean, Int, String and Long.
 */
package com.transsion.soundrecorder.utils

import android.content.SharedPreferences

fun <T>SharedPreferences.getPreference(key: String, default: T): T {
    val res = when (default) {
        is Boolean -> getBoolean(key, default)
        is Int -> getInt(key, default)
        is String -> getString(key, default)
        is Long -> getLong(key, default)
        else -> null
    }
    // Unsupported default types give null above, so the default is returned.
    return res as? T ?: default
}

fun <T> SharedPreferences.putPreference(key: String, value: T) {
    // Values of any other type are ignored without error. Each supported write uses its own editor
    // and apply(), which persists asynchronously.
    when (value) {
        is Boolean -> edit().putBoolean(key, value).apply()
        is Int -> edit().putInt(key, value).apply()
        is String -> edit().putString(key, value).apply()
        is Long -> edit().putLong(key, value).apply()
    }
}
