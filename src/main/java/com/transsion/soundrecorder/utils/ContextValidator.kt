package com.transsion.soundrecorder.utils

import android.content.Context

object ContextValidator {
    /**
     * Returns without checking anything, so callers get no guarantee beyond a non-null context.
     */
    fun check(context: Context) {
        // Performs no validation beyond the non-null parameter.
    }
}
