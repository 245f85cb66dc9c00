package com.vellatro.soundrecorder.xpopup.core

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import animator.PopupAnimator
import animator.PulseAnimator
import com.vellatro.soundrecorder.xpopup.util.NavBarUtils
import popup.PopupConfig

/**
 * A panel laid over the bottom of its activity, inside the activity's own views: display() adds
 * it to the window and slides its content up, destroy() takes it away. It is the lifecycle owner
 * of what it observes.
 */
abstract class BottomPopupView(context: Context) : FrameLayout(context), LifecycleOwner {

    var popupInfo = PopupInfo()

    /** Holds the implementation layout; its background is the popup's background. */
    val popupContentView: FrameLayout = FrameLayout(context)
    var popupImplView: View? = null
        private set
    val popupBgView: View get() = popupContentView
    var pulseAnimator: PulseAnimator? = null
    var isCreated = false
        private set
    val animationDuration: Int get() = PopupConfig.getAnimationDuration()

    private val lifecycleRegistry = LifecycleRegistry(this)
    private var status = Status.DISMISSED
    private var contentAnimator: PopupAnimator? = null
    private var expanded = false

    private enum class Status { SHOWING, SHOWN, DISMISSED }

    init {
        addView(popupContentView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        isFocusableInTouchMode = true
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    protected abstract fun getImplLayoutId(): Int

    protected open fun onCreate() {}

    /** Called when the popup has finished coming in. */
    protected open fun onShow() {
        status = Status.SHOWN
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    open fun getContentHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    open fun shouldHideOnCreate(): Boolean = false

    open fun getPopupWidth(): Int = maxWidth

    val maxWidth: Int get() = resources.displayMetrics.widthPixels

    val maxHeight: Int get() = resources.displayMetrics.heightPixels

    val popupHeight: Int get() = if (expanded) LayoutParams.MATCH_PARENT else getContentHeight()

    val hostWindow: Window? get() = (context as? Activity)?.window

    fun isLargeScreen(): Boolean = resources.configuration.smallestScreenWidthDp >= 600

    /** Adds the popup to its activity (once) and slides it in. */
    fun display() {
        if (status != Status.DISMISSED || parent != null) return
        val window = hostWindow ?: return
        status = Status.SHOWING
        (window.decorView as ViewGroup).addView(this, LayoutParams(getPopupWidth(),
            if (expanded) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        if (popupInfo.dismissOnBackPressed) requestFocus()
        if (!isCreated) {
            popupImplView = LayoutInflater.from(context).inflate(getImplLayoutId(), popupContentView, false)
            popupContentView.addView(popupImplView)
            isCreated = true
            onCreate()
        }
        NavBarUtils.applyPopupSize(popupContentView, maxWidth, maxHeight, getPopupWidth(), popupHeight, null)
        window.navigationBarColor = popupInfo.navigationBarColor
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        if (popupInfo.hasShadowBg) {
            PulseAnimator(this, animationDuration, SHADOW_COLOR).animateShow()
        }
        val animator = popupInfo.popupAnimation?.let { PopupAnimator(popupContentView, animationDuration, it) }
        contentAnimator = animator
        animator?.initAnimator()
        animator?.animateShow()
        postDelayed({ if (status == Status.SHOWING) onShow() }, animator?.getDuration() ?: 0L)
    }

    fun isShowing(): Boolean = status != Status.DISMISSED

    fun isDismissed(): Boolean = status == Status.DISMISSED

    /** Slides the popup out; with isDestroyOnDismiss it is destroyed, else it can be shown again. */
    fun dismiss() {
        if (status == Status.DISMISSED) return
        val animator = contentAnimator
        animator?.animateDismiss()
        postDelayed({
            if (popupInfo.isDestroyOnDismiss) destroy() else removeFromHost()
        }, animator?.getDuration() ?: 0L)
    }

    /** Takes the popup away for good and ends the lifecycle of what it observes. */
    fun destroy() {
        removeFromHost()
        handler?.removeCallbacksAndMessages(null)
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
    }

    private fun removeFromHost() {
        status = Status.DISMISSED
        (parent as? ViewGroup)?.removeView(this)
    }

    /** Expanded, the popup and its content take the whole height of its window. */
    fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
        layoutParams?.let {
            it.height = if (expanded) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT
            layoutParams = it
        }
        popupContentView.layoutParams = popupContentView.layoutParams.apply { height = popupHeight }
    }

    /** Hands a touch to the activity's content under the popup. */
    fun passTouchThrough(event: MotionEvent) {
        (context as? Activity)?.findViewById<View>(android.R.id.content)?.dispatchTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (popupInfo.dismissOnTouchOutside && event.action == MotionEvent.ACTION_UP &&
            event.y < popupContentView.top) {
            dismiss()
        }
        return true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP &&
            popupInfo.dismissOnBackPressed) {
            dismiss()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    companion object {
        private val SHADOW_COLOR = Color.argb(0x7f, 0, 0, 0)
    }
}
