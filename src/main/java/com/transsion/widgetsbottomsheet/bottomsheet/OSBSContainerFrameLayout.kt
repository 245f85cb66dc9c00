/*
 * FrameLayout that can report whether its layout transition is running and can configure one.
 * setupLayoutTransition creates a transition if none exists. It removes the appearing,
 * disappearing and change-disappearing animators, so children added or removed snap in place.
 * Siblings moved by an added child slide over 350 ms with the bottom sheet's expand interpolator.
 */
package com.transsion.widgetsbottomsheet.bottomsheet

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.transsion.soundrecorder.base.bottomsheet.LauBottomSheetPanel

class OSBSContainerFrameLayout @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attr, defStyleAttr, defStyleRes) {

    /**
     * Returns false when no transition is set.
     */
    fun isTransitionRunning(): Boolean = layoutTransition?.isRunning == true

    fun setupLayoutTransition() {
        if (layoutTransition == null) {
            layoutTransition = LayoutTransition()
        }
        val lt = layoutTransition ?: return
        lt.setAnimator(LayoutTransition.APPEARING, null)
        lt.setAnimator(LayoutTransition.DISAPPEARING, null)
        lt.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null)
        lt.setDuration(LayoutTransition.CHANGE_APPEARING, 350)
        lt.setInterpolator(LayoutTransition.CHANGE_APPEARING, LauBottomSheetPanel.EXPAND_INTERPOLATOR)
    }
}
