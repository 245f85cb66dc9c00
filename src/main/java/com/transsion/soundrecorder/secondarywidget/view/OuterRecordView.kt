/*
 * A FrameLayout hosting a recording-status layout supplied at runtime: addContent clears old
 * children, inflates the given layout into itself, and finds the Lottie view and title in it. Both
 * are shifted vertically by dimension resources read lazily on first use. setLottieAnimation loads
 * a composition from assets into the current animation view, so it only has an effect after
 * addContent has found one.
 */
package com.transsion.soundrecorder.secondarywidget.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.transsion.soundrecorder.R
import common.RecordState
import listener.OuterRecordViewListener
import java.util.concurrent.atomic.AtomicInteger

class OuterRecordView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attributeSet, defStyle), OuterRecordViewListener {

    companion object {
        private val instanceCount = AtomicInteger(0)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var state = RecordState.INVALID_STATE.ordinal
    private var animationView: LottieAnimationView? = null
    /**
     * Read on first access rather than at construction, then cached for later addContent calls.
     */
    private val titleTranslationLazy = lazy {
        context.resources.getDimension(
            R.dimen.outer_title_translation_y
        )
    }
    private val titleViewTranslationY
        get() = titleTranslationLazy.value

    private val lottieTranslationLazy = lazy {
        context.resources.getDimension(
            R.dimen.outer_image_translation_y
        )
    }
    private val lottieViewTranslationY
        get() = lottieTranslationLazy.value

    private fun setLottieAnimation(path: String) {
        animationView?.run {
            // fromAssetSync parses on the calling thread; if loading fails, value is null and the
            // current composition stays.
            LottieCompositionFactory.fromAssetSync(context, path).value?.let {
                setComposition(it)
            }
        }
    }

    /**
     * Called by the cover-screen host (TranRemoteView.invokeStubMethod): inflates the content layout into this view.
     */
    fun addContent(layoutId: Int) {
        // Clearing first makes repeated calls replace the content instead of stacking layouts.
        removeAllViews()
        LayoutInflater.from(context).inflate(layoutId, this, true)
        // Null when the inflated layout lacks this id; the ?. calls then skip the offset.
        animationView = findViewById(R.id.outer_record_lottie)
        animationView?.translationY = lottieViewTranslationY
        findViewById<View>(R.id.outer_record_title)?.translationY = titleViewTranslationY
    }
}
