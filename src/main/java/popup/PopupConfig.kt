/*
 * PopupBuilder gathers popup options into a single PopupInfo, and each setter returns the builder
 * so calls chain. asCustom attaches that PopupInfo to the given BottomPopupView and returns the
 * same view. The companion supplies a fixed animation duration of 300.
 */
package popup

import android.content.Context
import animation.PopupAnimation
import com.vellatro.soundrecorder.xpopup.core.BottomPopupView
import com.vellatro.soundrecorder.xpopup.core.PopupInfo

/** Builds the options of a popup view (the view is the popup itself: see BottomPopupView). */
class PopupConfig {

    class PopupBuilder(private val context: Context) {
        /**
         * Created with the builder; every setter below writes straight into it.
         */
        private val info = PopupInfo()

        /**
         * isViewMode sets the touch-through flag; there is no separate view-mode option.
         */
        fun isViewMode(viewMode: Boolean) = apply { info.isTouchThrough = viewMode }
        fun navigationBarColor(color: Int) = apply { info.navigationBarColor = color }
        fun dismissOnBackPressed(dismiss: Boolean) = apply { info.dismissOnBackPressed = dismiss }
        fun dismissOnTouchOutside(dismiss: Boolean) = apply { info.dismissOnTouchOutside = dismiss }
        fun hasShadowBg(shadow: Boolean) = apply { info.hasShadowBg = shadow }
        fun enableDrag(drag: Boolean) = apply { info.enableDrag = drag }
        fun hasBlurBg(blur: Boolean) = apply { info.hasBlurBg = blur }
        fun isDestroyOnDismiss(destroy: Boolean) = apply { info.isDestroyOnDismiss = destroy }
        fun popupAnimation(animation: PopupAnimation) = apply { info.popupAnimation = animation }
        fun moveUpToKeyboard(move: Boolean) = apply { info.moveUpToKeyboard = move }
        fun autoOpenSoftInput(open: Boolean) = apply { info.autoOpenSoftInput = open }

        fun asCustom(popupView: BottomPopupView): BottomPopupView {
            popupView.popupInfo = info
            return popupView
        }
    }

    companion object {
        /**
         * Lets Java call PopupConfig.getAnimationDuration() without going through Companion.
         */
        @JvmStatic
        fun getAnimationDuration(): Int = 300
    }
}
