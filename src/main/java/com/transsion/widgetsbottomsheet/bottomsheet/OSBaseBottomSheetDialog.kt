/*
 * Hosts an activity's content inside a bottom sheet. Every setContentView call goes through
 * install, which places the layout or view in the inner content frame of a lazily inflated sheet
 * container. It also applies the drag handle and gesture hooks, then hands the outer container to
 * the activity. onCreate sets up the window and uses getLayoutResId only when it is positive, then
 * runs the subclass's configure and queues a bottom padding refresh; onResume refreshes the
 * padding again. Back presses collapse the panel rather than finishing, and setTouchEnabled can
 * block all touch input.
 */
package com.transsion.widgetsbottomsheet.bottomsheet

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import cleanup.ResourceReleaser
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.base.bottomsheet.LauBottomSheetContainer
import com.transsion.soundrecorder.base.bottomsheet.LauBottomSheetPanel
import com.transsion.widgetslib.util.DialogHelper
import sheet.CachedTask
import java.util.Stack

abstract class OSBaseBottomSheetDialog : AppCompatActivity() {

    /**
     * Inflated on first use with no parent; dragPanel and realContainer are found inside it, so
     * touching either one also inflates it.
     */
    private val container: LauBottomSheetContainer by lazy {
        View.inflate(
            this,
            R.layout.os_bottom_sheet_container,
            null,
        ) as LauBottomSheetContainer
    }

    private val dragPanel: LauBottomSheetPanel by lazy {
        container.requireViewById(R.id.container)
    }

    private val realContainer: FrameLayout by lazy {
        container.requireViewById(R.id.panel_content)
    }

    /**
     * 是否展示
     */
    private var visible = true

    /**
     * 是否响应返回键
     */
    private var dismissOnBack = true

    /**
     * 触摸遮罩区域是否结束弹窗 默认开启
     */
    private var canceledOnTouchOutside = true

    /**
     * 保存OSPageView的堆栈
     */
    private val pageStack = Stack<OSPageView>()

    /**
     * 记录页面堆栈添加移除记录
     */
    private val pageHistory = Stack<OSPageView>()

    /**
     * 是否触屏可用
     */
    private var touchEnabled = true


    // 是否附加到了窗口上
    private var attached = false

    abstract fun configure()

    open fun getLayoutResId(): Int {
        return 0
    }

    /**
     * Collapses the sheet rather than calling finish; onBackPressed routes here.
     */
    open fun hidePanel() {
        dragPanel?.let {
            it.collapse()
        }
    }

    fun close() {
        finish()
    }

    /**
     * 是否展示拖动区域 默认展示
     */
    open fun isDragHandleVisible(): Boolean {
        return true
    }


    /**
     * 是否支持手势
     */
    open fun isSupportGesture(): Boolean {
        return true
    }


    /**
     * 是否支持底部区域padding
     */
    open fun isBottomPaddingEnabled(): Boolean {
        return true
    }

    /**
     * 释放资源
     */
    open fun releaseResources() {
        ResourceReleaser.release()
    }

    /**
     * 是否支持返回
     */
    fun setDismissOnBack(canDismissOnBack: Boolean) {
        if (dismissOnBack != canDismissOnBack) {
            dismissOnBack = canDismissOnBack
        }
    }

    /**
     * 是否触摸遮罩区域结束弹窗
     * 开启时同时开启返回键响应 避免无法通过 back 键返回
     */
    fun setCanceledOnTouchOutside2(enableCanceledOnTouchOutside: Boolean) {
        if (enableCanceledOnTouchOutside && !dismissOnBack) {
            dismissOnBack = true
        }
        canceledOnTouchOutside = enableCanceledOnTouchOutside
        container.setCanceledOnTouchOutside(enableCanceledOnTouchOutside)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
    }

    override fun onBackPressed() {
        // When dismissOnBack is false the press is swallowed, because super is never called.
        if (dismissOnBack) {
            hidePanel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DialogHelper.setupWindow(window)
        // The default 0 skips this, which leaves the subclass to call setContentView itself, for
        // example from configure.
        if (getLayoutResId() > 0) {
            setContentView(getLayoutResId())
        }
        configure()
        // Posted to the decor view's queue rather than run inline, after configure has had the
        // chance to set content and flags.
        window.decorView.post { refreshBottomPadding() }
    }

    override fun onDestroy() {
        releaseResources()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
    }

    override fun onResume() {
        super.onResume()
        refreshBottomPadding()
    }

    private fun refreshBottomPadding() {
        // An auto-hidden navigation bar forces the bottom padding to 0 whatever
        // isBottomPaddingEnabled returns; otherwise the default argument decides.
        if (DialogHelper.isNavigationBarAutoHidden(this, window.decorView)) {
            updBottomPadding(false)
        } else {
            // 补偿底部区域空白内边距
            updBottomPadding()
        }
    }

    /**
     * 是否触屏可用
     */
    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    /**
     * 是否支持底部的padding空白区域
     */
    open fun updBottomPadding(isEmptyPadding: Boolean = isBottomPaddingEnabled()) {
        // A blurred background, or no navigation bar that is either not showing or using gesture
        // navigation, gets the fixed nav-gone inset; every other case uses the navigation bar
        // height.
        val bottomPadding = if (DialogHelper.isBlurBackground(this)) {
            resources.getDimensionPixelSize(
                R.dimen.os_bottom_sheet_inset_bottom_nav_gone
            )
        } else if (!DialogHelper.hasNavigationBar(this)
            && (!DialogHelper.isNavigationBarShowing(window) || DialogHelper.isGestureNavigation(this))
        ) {
            resources.getDimensionPixelSize(
                R.dimen.os_bottom_sheet_inset_bottom_nav_gone
            )
        } else {
            DialogHelper.getNavigationBarHeight(resources)
        }

        // Only the bottom edge changes: true applies bottomPadding and false sets it to 0, while
        // the other three sides are kept.
        realContainer.setPadding(
            realContainer.paddingLeft,
            realContainer.paddingTop,
            realContainer.paddingRight,
            if (isEmptyPadding) {
                bottomPadding
            } else {
                0
            }
        )
    }

    private fun install(
        contentViewId: Int,
        contentView: View?,
        layoutParams: ViewGroup.LayoutParams?
    ): View {
        initContainer()
        dragPanel.setHost(CachedTask(this))
        var realContentView = contentView
        // A view passed in wins over the id. Inflating with realContainer as parent but attach
        // false gives it that parent's layout params without adding it, so the addView below adds
        // it exactly once.
        if (contentViewId != 0 && realContentView == null) {
            realContentView = layoutInflater.inflate(contentViewId, realContainer, false)
        }

        // Clears the earlier content, so each setContentView call replaces the sheet content
        // instead of stacking on it.
        realContainer.removeAllViews()
        if (realContentView != null) {
            if (layoutParams == null) {
                realContainer.addView(
                    realContentView
                )
            } else {
                realContainer.addView(
                    realContentView, layoutParams
                )
            }
        }

        // 是否支持显示拖动区域
        dragPanel.setDragHandleVisibility(isDragHandleVisible())

        // 是否支持手势
        dragPanel.setSupportGesture(isSupportGesture())

        // The outer container is returned, not the content, so the activity's real content view is
        // the whole sheet.
        return container
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(install(layoutResID, null, null))
    }

    override fun setContentView(view: View) {
        super.setContentView(install(0, view, null))
    }

    override fun setContentView(view: View, params: ViewGroup.LayoutParams?) {
        super.setContentView(install(0, view, params))
    }

    /**
     * The listener returns true, so touches on the content frame are consumed there and do not
     * reach parent views' onTouchEvent handling.
     */
    private fun initContainer(): FrameLayout {
        (container.findViewById<View>(R.id.panel_content) as FrameLayout)
            .also {
                // 内容区域消费所有触摸事件
                it.setOnTouchListener { _, _ -> true }
            }

        return container
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        // When touch is disabled this returns true, so each event counts as handled without being
        // dispatched to any view.
        return if (touchEnabled) {
            super.dispatchTouchEvent(event)
        } else {
            !touchEnabled
        }
    }

    companion object

}
