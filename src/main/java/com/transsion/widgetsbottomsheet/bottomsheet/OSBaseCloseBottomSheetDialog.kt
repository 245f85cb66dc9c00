/*
 * A fixed sheet with no drag handle or gestures, whose configure turns off both back and
 * outside-tap dismissal.
 */
package com.transsion.widgetsbottomsheet.bottomsheet

abstract class OSBaseCloseBottomSheetDialog: OSBaseBottomSheetDialog() {
    override fun isDragHandleVisible(): Boolean {
        return false
    }

    override fun isSupportGesture(): Boolean {
        return false
    }

    override fun configure() {
        setDismissOnBack(false)
        setCanceledOnTouchOutside2(false)
    }

    companion object
}
