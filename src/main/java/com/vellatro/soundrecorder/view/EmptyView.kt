/*
 * Empty-list placeholder, hidden at first, that plays a themed Lottie animation or, in the lite
 * version, shows a themed static background. show and hide toggle visibility and start or stop the
 * animation, and onDestroy hands the views to RecorderUtils.
 */
package com.vellatro.soundrecorder.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.airbnb.lottie.LottieAnimationView
import com.transsion.soundrecorder.R
import app.util.RecorderUtils

/**
 * Des: empty view
 */
class EmptyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val path: String
    /**
     * Stays null in the lite version, so show and hide then only toggle visibility.
     */
    private var lottieAnimationView: LottieAnimationView? = null
    private val frameLayout: FrameLayout

    init {
        // The theme attribute resolves to a string resource; a value of "anim" gives images from
        // "anim/empty_list/images" and the animation "anim/empty_list/data.json".
        path = context.getString(
            RecorderUtils.getThemeResourceId(
                context,
                R.attr.empty_view_lottie_path
            )
        ) + "/empty_list"
        LayoutInflater.from(context).inflate(R.layout.empty_view_layout, this)
        frameLayout = requireViewById<FrameLayout>(R.id.lottie_view)
        if (RecorderUtils.isLiteVersion()) {
            // Static background instead of the animation
            frameLayout.setBackgroundResource(
                RecorderUtils.getThemeResourceId(
                    context,
                    R.attr.empty_view_bg
                )
            )
        } else {
            lottieAnimationView = LottieAnimationView(context).apply {
                imageAssetsFolder = "$path/images"
                setAnimation("$path/data.json")
            }
            frameLayout.addView(lottieAnimationView)
        }
        visibility = GONE
    }

    fun onDestroy() {
        RecorderUtils.releaseLottieView(lottieAnimationView, frameLayout)
    }

    @JvmOverloads
    fun show(isForce: Boolean = false) {
        // A repeated show is ignored unless isForce, which calls playAnimation again on an already
        // visible view.
        if (this.visibility == VISIBLE && !isForce) return
        visibility = VISIBLE
        lottieAnimationView?.playAnimation()
    }

    fun hide() {
        if (this.visibility == GONE) return
        visibility = GONE
        lottieAnimationView?.cancelAnimation()
    }

}
