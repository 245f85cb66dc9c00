/*
 * Provides the shared bottom-sheet behaviour for permission-guide dialogs. configure turns off
 * back-dismiss, outside-touch cancel, gestures and the drag handle, then sends both button clicks
 * to onClick. Subclasses supply the layout. Callers store a label and a listener for each button
 * through the setters, and a click runs the stored listener before hiding the panel.
 */
package com.transsion.widgetPerGuide.perguide

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes

import com.transsion.widgetsbottomsheet.bottomsheet.OSBaseBottomSheetDialog

import com.transsion.soundrecorder.R

abstract class PerGuideBaseDialog : OSBaseBottomSheetDialog(), View.OnClickListener, PerGuideBuilder {

    /**
     * Each view is looked up once, on first use, so the layout must contain these ids.
     */
    private val messageView by lazy { requireViewById<TextView>(R.id.tv_message) }
    private val mTvTitle by lazy { requireViewById<TextView>(R.id.tv_title) }
    private val mBtnNegative by lazy { requireViewById<Button>(R.id.btn_negative) }
    private val buttonContainer by lazy { requireViewById<LinearLayout>(R.id.ll_btn_container) }
    val mBtnPositive by lazy { requireViewById<Button>(R.id.btn_positive) }

    private var positiveListener: View.OnClickListener? = null
    private var negativeListener: View.OnClickListener? = null

    private var dismissOnClick = true
    override fun isSupportGesture() = false

    override fun isDragHandleVisible() = false

    override fun configure() {
        setDismissOnBack(false)
        setCanceledOnTouchOutside2(false)
        mBtnNegative.setOnClickListener(this)
        mBtnPositive.setOnClickListener(this)
    }

    /**
     * Buttons are matched by id. The stored listener runs before hidePanel, and a button with no
     * listener still dismisses while dismissOnClick is true.
     */
    override fun onClick(v: View) {
        when (v.id) {
            mBtnNegative.id -> {
                negativeListener?.onClick(mBtnNegative)
                if (dismissOnClick) hidePanel()
            }

            mBtnPositive.id -> {
                positiveListener?.onClick(mBtnPositive)
                if (dismissOnClick) hidePanel()
            }
        }
    }

    /**
     * Each setter returns the dialog typed as PerGuideBuilder, which declares no members.
     */
    fun setNegativeButton(@StringRes stringRes: Int, listener: View.OnClickListener): PerGuideBuilder {
        mBtnNegative.setText(stringRes)
        negativeListener = listener
        return this
    }

    fun setGuideTitle(title: CharSequence): PerGuideBuilder {
        mTvTitle.text = title
        return this
    }

    fun setPositiveButton(@StringRes stringRes: Int, listener: View.OnClickListener): PerGuideBuilder {
        mBtnPositive.setText(stringRes)
        positiveListener = listener
        return this
    }

}
