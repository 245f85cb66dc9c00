/*
 * Serializes any object to JSON with Gson, building a new Gson on each call with the given date
 * format and optional pretty printing.
 */
package com.transsion.soundrecorder.utils

import com.google.gson.GsonBuilder

fun Any.toJson(dateFormat: String = "yyyy-MM-dd HH:mm:ss", prettyPrint: Boolean = false): String {
    val gson = GsonBuilder().run {
        setDateFormat(dateFormat)
        if (prettyPrint) {
            setPrettyPrinting()
        }
        create()
    }
    return gson.toJson(this)
}
