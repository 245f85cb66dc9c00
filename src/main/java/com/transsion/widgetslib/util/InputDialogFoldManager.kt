package com.transsion.widgetslib.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.view.Window

/**
 * Thin gate over InputDialogFoldEngine. Every call is dropped unless isSupported holds when the
 * call is made, so the engine may exist but stay idle if support changes.
 */
class InputDialogFoldManager {
    private var foldEngine: InputDialogFoldEngine? = null
    private var context: Context? = null
    private var supported = true
    fun attach(window: Window) {
        context = window.context
        // The engine is created only if support holds at attach time. Later calls also check that
        // foldEngine is not null, so an unsupported attach simply leaves everything as a no-op.
        if (isSupported) {
            foldEngine = InputDialogFoldEngine(window)
        }
    }



    fun onConfigurationChanged(newConfigure: Configuration) {
        if (isSupported) {
            foldEngine?.onConfigurationChanged(newConfigure)
        }
    }


    @SuppressLint("RestrictedApi")
    fun unregisterLayoutListener() {
        if (isSupported) {
            foldEngine?.unregisterLayoutListener()
        }
    }

    fun onShow() {
        if (isSupported) {
            foldEngine?.onShow()
        }
    }

    fun onDismiss() {
        if (isSupported) {
            foldEngine?.onDismiss()
        }
    }

    val isSupported: Boolean
        get() {
            context?.let {
                if (DialogHelper.getActivity(it) != null) {
                    // supported starts true and nothing here clears it, so this getter rests on the
                    // fold and ROM checks. It also returns false when there is no context or no activity
                    // for it.
                    return DialogHelper.isFoldable && supported && DialogHelper.isRomSupported
                }
            }
            return false
        }
}
