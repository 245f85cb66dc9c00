package com.vellatro.soundrecorder.xpopup.util

import android.content.Context
import android.content.res.Configuration

/** Screen facts popups lay themselves out by. */
object PopupUtils {

    /** A tall (long) screen, as the system classifies it. */
    @JvmStatic
    fun isTall(context: Context): Boolean =
        context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_LONG_MASK ==
            Configuration.SCREENLAYOUT_LONG_YES
}
