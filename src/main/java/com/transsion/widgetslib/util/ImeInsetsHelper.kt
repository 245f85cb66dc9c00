/*
 * Tracks a view's measured height, an offset derived from the screen height, and soft-keyboard
 * (IME) visibility. The constructor reads the orientation and posts a height read.
 * setOnImeVisibilityListener then installs two hooks: an insets-animation callback that updates
 * imeVisible on each IME frame, and an apply-insets listener that passes IME visibility to the
 * caller. orientation is shared state: it is set at construction, replaced by
 * onConfigurationChanged, and decides whether the caller is notified.
 */
package com.transsion.widgetslib.util

import android.content.res.Configuration
import android.view.View
import android.view.WindowInsets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import logging.LogUtil

class ImeInsetsHelper(private val view: View?) {

    var windowHeight = 0
        private set
    var offset = 0
        private set
    private var orientation = Configuration.ORIENTATION_PORTRAIT
    var imeVisible = false

    init {
        // Posting defers the read until after layout, since measuredHeight is 0 before the first
        // measure pass.
        view?.post {
            updateWindowHeight(view)
            updateOffset()
        }
        view?.context?.let {
            orientation = it.resources.configuration.orientation
        }
        // This runs before the posted read, so windowHeight is still 0 here. For a non-null view
        // the offset is therefore half the screen height until the posted read recomputes it; for
        // example, a 2400 px screen gives an initial offset of 1200.
        updateOffset()
    }

    private fun updateWindowHeight(view: View) {
        windowHeight = view.measuredHeight
    }

    private fun updateOffset() {
        // Offset is half the screen height when the view's height is at most that half, otherwise
        // 0. For example, on a 2400 px screen, a height of 1000 gives 1200 and a height of 1500
        // gives 0. A null view always gives 0.
        offset = if (view != null && windowHeight <= DialogHelper.getScreenHeight(view.context).div(2)) {
            DialogHelper.getScreenHeight(view.context).div(2)
        } else {
            0
        }
    }

    /**
     * Recomputes offset from the stored windowHeight without re-measuring, and must be forwarded
     * by the owner.
     */
    fun onConfigurationChanged(newConfigure: Configuration) {
        orientation = newConfigure.orientation
        updateOffset()
        LogUtil.log("onConfigurationChanged:  ${view?.context?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT}")
    }

    /**
     * Does nothing for a null view. Calling it again replaces both the callback and the listener.
     */
    fun setOnImeVisibilityListener(
        block: (visible: Boolean) -> Unit
    ) {
        view?.let {
            ViewCompat.setWindowInsetsAnimationCallback(
                view,
                object : WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
                    override fun onProgress(
                        insets: WindowInsetsCompat,
                        runningAnimations: MutableList<WindowInsetsAnimationCompat>
                    ): WindowInsetsCompat {
                        runningAnimations.forEach { animation ->
                            if (animation.typeMask == WindowInsetsCompat.Type.ime()) {
                                val visible = insets.isVisible(WindowInsetsCompat.Type.ime())
                                val imeInset = insets.getInsets(WindowInsetsCompat.Type.ime())

                                // imeVisible is false only when the fraction is exactly 1.0f.
                                imeVisible = animation.fraction != 1.0f
                                LogUtil.log(
                                    "setOnApplyWindowInsetsListener ime progress = ${animation.fraction} " +
                                            "visible = $visible " +
                                            "imeInset.bottom = ${imeInset.bottom} " +
                                            "mOffset = $offset " +
                                            " windowHeight = $windowHeight"
                                )
                            }
                        }
                        // Insets are returned unchanged, so nothing is consumed.
                        return insets
                    }
                }
            )
            // This replaces any earlier apply-insets listener on the view. It uses the platform
            // WindowInsets.Type API, available from API 30.
            view.setOnApplyWindowInsetsListener { _, insets ->
                val ime = insets.getInsets(WindowInsets.Type.ime())
                val visible = insets.isVisible(WindowInsets.Type.ime())
                // Visibility changes are only reported in portrait orientation
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    block(visible)
                }

                LogUtil.log(
                    "setOnApplyWindowInsetsListener: " +
                            "ime visible = $visible " +
                            "ime = $ime " +
                            "${view.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT} " +
                            "windowHeight = $windowHeight"
                )
                // Returning the insets without calling view.onApplyWindowInsets skips the view's
                // default insets handling.
                insets
            }
        }
    }
}
