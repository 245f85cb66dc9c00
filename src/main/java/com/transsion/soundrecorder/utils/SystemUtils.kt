/*
 * Small system queries: whether the OS is Android 13 or later, multi-window state through the hub
 * SDK, and the current UI language.
 */
package com.transsion.soundrecorder.utils

import android.content.Context
import android.os.Build
import com.transsion.hubsdk.api.app.TranActivityTaskManager

/**
 * 功能：系统相关处理类
 */
object SystemUtils {

    @JvmStatic
    fun isAndroid13OrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }

    @JvmStatic
    fun isInMultiWindow(packageName: String): Boolean {
        return try {
            val tranActivityTaskManager = TranActivityTaskManager()
            tranActivityTaskManager.activityInMultiWindow(packageName)
        } catch (e: Throwable) {
            false
        }
    }

    @JvmStatic
    fun getLanguage(context: Context): String {
        // Returns only the language code, such as "en", with no region.
        return context.resources.configuration.locale.language
    }

    fun isEnabled(): Boolean {
        return true
    }
}
