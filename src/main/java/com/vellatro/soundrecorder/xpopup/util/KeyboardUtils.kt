package com.vellatro.soundrecorder.xpopup.util

import android.content.Context
import android.view.Window
import android.view.inputmethod.InputMethodManager

/** Soft keyboard helpers for popups. */
object KeyboardUtils {

    /** Hides the soft keyboard of the window's focused view (or of the window itself). */
    @JvmStatic
    fun hideSoftInput(window: Window?) {
        // A null window returns at once; without a focused view, the decor view's token is used.
        val view = window?.currentFocus ?: window?.decorView ?: return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
