package com.vellatro.soundrecorder.xpopup.core

import animation.PopupAnimation

/** Options a PopupConfig.PopupBuilder gives its popup. */
class PopupInfo {
    /** The popup lives in the activity's views: touches outside its panel reach the screen below. */
    var isTouchThrough = false
    /**
     * display() always writes this to the window; the default 0 is transparent.
     */
    var navigationBarColor = 0
    var dismissOnBackPressed = true
    var dismissOnTouchOutside = true
    var hasShadowBg = true
    var enableDrag = true
    var hasBlurBg = false
    var isDestroyOnDismiss = false
    /**
     * Null means no content animation: display() and dismiss() then act with no delay.
     */
    var popupAnimation: PopupAnimation? = null
    var moveUpToKeyboard = true
    var autoOpenSoftInput = false
}
