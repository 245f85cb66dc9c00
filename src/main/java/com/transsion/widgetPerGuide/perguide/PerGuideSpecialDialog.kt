/*
 * Extends the base guide dialog with its own layout, which adds a special icon and a text-button
 * row. The icon is shown only when DialogHelper allows it for the current window.
 */
package com.transsion.widgetPerGuide.perguide

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.transsion.widgetslib.util.DialogHelper

import com.transsion.soundrecorder.R

open class PerGuideSpecialDialog : PerGuideBaseDialog() {

    private val mImgSpecialIcon by lazy { requireViewById<ImageView>(R.id.img_special_icon) }
    private val textButtonContainer by lazy { requireViewById<LinearLayout>(R.id.ll_text_button) }
    private val textButtonText by lazy { requireViewById<TextView>(R.id.tv_text_button) }
    private val textButtonIcon by lazy { requireViewById<ImageView>(R.id.img_text_button_drawable) }

    override fun getLayoutResId() = R.layout.os_dialog_perguide_special_layout

    /**
     * Icon visibility is settled after super.configure has wired the buttons. canShowIcon(window)
     * chooses between VISIBLE and GONE, so a hidden icon takes no space.
     */
    override fun configure() {
        super.configure()
        mImgSpecialIcon.visibility = View.VISIBLE
        if (DialogHelper.canShowIcon(window)) {
            mImgSpecialIcon.visibility = View.VISIBLE
        } else {
            mImgSpecialIcon.visibility = View.GONE
        }
    }

}
