package com.vellatro.soundrecorder.xpopup.util

import android.content.res.Resources
import android.graphics.Rect
import android.view.ViewGroup
import com.transsion.widgetslib.util.DialogHelper

/** Size helpers for popups and the navigation bar. */
object NavBarUtils {

    /** Height of the system navigation bar, 0 where the system declares none. */
    @JvmStatic
    fun getNavBarHeight(): Int = DialogHelper.getNavigationBarHeight(Resources.getSystem())

    /** Gives the popup content its size, each side no larger than the screen's. */
    @JvmStatic
    fun applyPopupSize(content: ViewGroup, maxWidth: Int, maxHeight: Int, popupWidth: Int, popupHeight: Int,
                       afterApply: Runnable?) {
        // Posted, so the size is set after the current layout pass.
        content.post {
            val params = content.layoutParams ?: return@post
            // Example: width 1200 on a 1080 px screen becomes 1080.
            params.width = if (popupWidth > 0) minOf(popupWidth, maxWidth) else params.width
            params.height = if (popupHeight > 0) minOf(popupHeight, maxHeight) else params.height
            content.layoutParams = params
            afterApply?.run()
        }
    }

    /**
     * Inclusive on all edges, unlike Rect.contains, which leaves out the right and bottom edges.
     */
    @JvmStatic
    fun isInRect(x: Float, y: Float, rect: Rect): Boolean =
        x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom
}
