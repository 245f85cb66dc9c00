/*
 * Moves an input dialog's window when the soft keyboard opens on a foldable in table-top posture,
 * and otherwise leaves the keyboard to the system through the window's fitted inset types. The
 * fold state is read by reflection in onShow and again from WindowInfoTracker layout updates,
 * which are posted to a main-looper handler and then applied through the root window insets. An
 * IME-visibility listener on ImeInsetsHelper animates the window's y toward the helper's offset
 * when the keyboard appears and back to 0 when it hides. The host activity's start and stop
 * callbacks resume and pause the layout listener; onShow registers them, and onDismiss cancels the
 * animators and removes both registrations.
 */
package com.transsion.widgetslib.util

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.util.Consumer
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import logging.LogUtils
import java.lang.ref.WeakReference

/**
 * The dialog window is kept through a WeakReference, and the window property is read through
 * applyToWindow, so that work silently does nothing once the window has been collected.
 */
internal class InputDialogFoldEngine(window: Window) : FoldLifecycleBase() {
    /**
     * True when the reflected fold state equals STATE_HALF_OPEN or the latest FoldingFeature
     * reports isTableTop(); it is written only through setTableTopPosture.
     */
    private var tableTopPosture = false
    private val windowInfoTracker: WindowInfoTrackerCallbackAdapter by lazy {
        WindowInfoTrackerCallbackAdapter(WindowInfoTracker.getOrCreate(window.context))
    }
    /**
     * Both animators are kept so a running one is not restarted by a repeated trigger and can be
     * cancelled by cancelAnimators.
     */
    private var adaptAnimator: ValueAnimator? = null
    private val handler: Handler
    /**
     * Although lazy, the helper is created during init because the listener is attached there,
     * using the decor view the window has at that moment.
     */
    private val calculator: ImeInsetsHelper by lazy { ImeInsetsHelper(this.window?.decorView) }
    private var revertAnimator: ValueAnimator? = null
    /**
     * Set while the host activity is stopped; the IME listener does not move the window while it
     * is true.
     */
    private var parentStopped = false
    private val windowRef: WeakReference<Window> = WeakReference(window)

    private val window: Window?
        get() = windowRef.get()

    init {
        // The layout consumer posts through this handler, so processLayoutInfo runs on the main
        // thread even though the tracker's executor runs the consumer on whatever thread delivers
        // it.
        handler = Handler(window.context.mainLooper)
        calculator.setOnImeVisibilityListener { visible: Boolean ->
            this.window.applyToWindow {
                LogUtils.debug("isPhoneHungOnStatus = $tableTopPosture mParentStopped = $parentStopped")
                // The window is moved only in table-top posture, on a device that is not a pad,
                // outside multi-window mode and while the host is not stopped; in every other case
                // keyboard changes are left to fitInsetsTypes.
                if (tableTopPosture && !DialogHelper.isPad(it.context) && !DialogHelper.getActivity(it.context).isInMultiWindowMode && !parentStopped) {
                    if (visible) {
                        adaptPosition()
                    } else {
                        revertPosition()
                    }
                }
            }
        }
    }

    /**
     * ADJUST_NOTHING stops the system from resizing or panning the window for the keyboard, so any
     * movement comes from fitInsetsTypes and attributes.y.
     */
    private fun applyAdjustResize() {
        window.applyToWindow { window: Window ->
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            )
        }
    }

    /**
     * True means the system should fit the IME insets. For example, table-top posture on a
     * portrait phone outside multi-window gives false, so the engine positions the window itself.
     */
    private fun needsFlexAdjust(window: Window): Boolean {
        return !isTableTopPosture || DialogHelper.isPad(window.context) || DialogHelper.getActivity(
            window.context
        ).isInMultiWindowMode || window.context.resources
            .configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Only the first display feature is checked; an empty list returns at once and a feature that
     * is not a FoldingFeature is ignored.
     */
    private fun processLayoutInfo(info: WindowLayoutInfo) {
        val feature = info.displayFeatures.firstOrNull() ?: return
        if (feature is FoldingFeature) {
            updateTableTopState(feature)
            window.applyToWindow(WindowInsetsListenerAction(this))
        }
    }

    /**
     * Does nothing while a revert is running or when y is already 0; otherwise it animates y from
     * its current value to 0 over 300 ms.
     */
    private fun revertPosition() {
        if (revertAnimator == null || !revertAnimator!!.isRunning) {
            window.applyToWindow { window: Window ->
                if (window.attributes.y == 0) return@applyToWindow
                revertAnimator = ValueAnimator.ofInt(window.attributes.y, 0)
                revertAnimator?.let {
                    it.duration = 300
                    it.interpolator = FastOutSlowInInterpolator()
                    it.addUpdateListener {
                        this@InputDialogFoldEngine.window.applyToWindow { window: Window ->
                            val animatedValue = it.animatedValue as Int

                            LogUtils.debug("revertBack: animatedValue = $animatedValue attributes.y = ${window.attributes.y}")
                            window.attributes.y = animatedValue
                            // Reassigning the attributes is what makes the window manager apply
                            // the changed y; editing the field alone does not relayout the window.
                            window.attributes = window.attributes
                        }
                    }
                    it.start()
                }
            }
        }
    }

    private fun detectTableTop(window: Window) {
        try {
            // The fold state is read by reflection so the code still runs where this class is
            // missing. ClassNotFoundException, NoSuchMethodException, NoSuchFieldException or
            // NoSuchMethodError resets the flag to false. Other reflective failures are not caught here.
            val clazz = Class.forName("com.transsion.flamboyant.FoldableDeviceManager")
            val getInstanceMethod = clazz.getMethod("get", Context::class.java)
            val getCurrentStateMethod = clazz.getMethod("getCurrentFoldState")
            val stateHalfOpen = clazz.getField("STATE_HALF_OPEN")
            stateHalfOpen.isAccessible = true
            // A static field is read with a null receiver; the comparison below then uses equals
            // on the boxed values.
            val stateHalfOpenFinalValue = stateHalfOpen[null]
            getCurrentStateMethod.isAccessible = true
            val currentState = getCurrentStateMethod.invoke(
                getInstanceMethod.invoke(
                    null, DialogHelper.getActivity(
                        window.context
                    )
                )
            )
            LogUtils.debug("stateHalfOpenFinalValue = $stateHalfOpenFinalValue currentState = $currentState")
            setTableTopPosture(currentState == stateHalfOpenFinalValue)
        } catch (e2: ClassNotFoundException) {
            setTableTopPosture(false)
        } catch (e3: NoSuchMethodException) {
            setTableTopPosture(false)
        } catch (e4: NoSuchFieldException) {
            setTableTopPosture(false)
        } catch (noSuchMethodError: NoSuchMethodError) {
            setTableTopPosture(false)
        }
    }

    private fun setTableTopPosture(tableTopPosture: Boolean) {
        this.tableTopPosture = tableTopPosture
    }

    private val isTableTopPosture: Boolean
        get() = tableTopPosture

    /**
     * True only when the helper reports a positive offset, so an offset of 0 never starts
     * adaptPosition from the insets path.
     */
    private fun hasOffset(): Boolean {
        return calculator.getOffset() > 0
    }

    /**
     * Returns the helper's own IME-visibility flag; the insets path adapts only while this is
     * still false.
     */
    private fun needsAdaptation(): Boolean {
        return calculator.getImeVisible()
    }

    /**
     * Skips when an adapt animation is running or y already equals the offset; for example, y = 0
     * and offset = 400 animates 0 to 400 over 250 ms.
     */
    private fun adaptPosition() {
        if (adaptAnimator == null || !adaptAnimator!!.isRunning) {
            window.applyToWindow { window: Window ->
                if (window.attributes.y == calculator.getOffset()) return@applyToWindow

                LogUtils.debug(
                    "adaptPosition: mBuilder.dialog.getWindow().getAttributes().width = " +
                            "${window.attributes.height} y = ${window.attributes.y}  mOffset = ${calculator.getOffset()} " +
                            "windowHeight = ${calculator.getWindowHeight()}"
                )

                adaptAnimator = ValueAnimator.ofInt(
                    window.attributes.y,
                    calculator.getOffset()
                )
                adaptAnimator?.let {
                    it.duration = 250
                    it.interpolator = FastOutSlowInInterpolator()
                    it.addUpdateListener {
                        this@InputDialogFoldEngine.window.applyToWindow { window1: Window ->
                            val animatedValue = it.animatedValue as Int

                            LogUtils.debug("adaptPosition : animatedValue = $animatedValue attributes.y = ${window1.attributes.y}")
                            window1.attributes.y = animatedValue
                            window1.attributes = window1.attributes

                        }
                    }
                    it.start()
                }
            }
        }
    }

    fun onConfigurationChanged(newConfigure: Configuration) {
        // Resets the soft input mode on each configuration change before the helper recalculates
        // for the new configuration.
        applyAdjustResize()
        calculator.onConfigurationChanged(newConfigure)
    }

    fun onShow() {
        LogUtils.debug("onShow: ")
        window.applyToWindow { window: Window ->
            detectTableTop(window)
            window.attributes.apply {
                // ORing with 0 leaves fitInsetsTypes unchanged in table-top posture, so IME insets
                // are added only when the system should handle the keyboard.
                fitInsetsTypes = fitInsetsTypes or if (needsFlexAdjust(window)) WindowInsets.Type.ime() else 0
            }
            LogUtils.debug("fitInsetsTypes = ${window.attributes.fitInsetsTypes}")
            // Registers this engine for the host activity's lifecycle, which drives parentStopped
            // and the layout listener.
            DialogHelper.getActivity(window.context).registerActivityLifecycleCallbacks(this)

        }
        registerLifecycleCallbacks()
    }

    /**
     * Cancelling leaves y at the last animated value; neither animator is reset to null.
     */
    private fun cancelAnimators() {
        if (adaptAnimator != null && adaptAnimator!!.isRunning) {
            adaptAnimator!!.cancel()
        }
        if (revertAnimator != null && revertAnimator!!.isRunning) {
            revertAnimator!!.cancel()
        }
    }

    private fun updateTableTopState(feature: FoldingFeature) {
        LogUtils.debug(" FoldingFeature = isTableTopPosture state = ${feature.state} orientation = ${feature.orientation}")
        if (feature.isTableTop()) {
            setTableTopPosture(true)
            LogUtils.debug(" FoldingFeature = isTableTopPosture")
        } else {
            setTableTopPosture(false)
            LogUtils.debug("FoldingFeature = else")
        }
    }

    @SuppressLint("RestrictedApi")
    fun registerLifecycleCallbacks() {
        window.applyToWindow { window: Window ->
            val parentActivity = DialogHelper.getActivity(window.context)
            // Removing before adding keeps repeated calls, from onShow and each onActivityStarted,
            // from registering the consumer twice.
            if (parentActivity != null && layoutConsumer != null) {
                windowInfoTracker.removeWindowLayoutInfoListener(layoutConsumer!!)
                windowInfoTracker.addWindowLayoutInfoListener(
                    parentActivity,
                    { obj: Runnable -> obj.run() },
                    layoutConsumer!!
                )
            }
        }
    }

    @SuppressLint("RestrictedApi")
    fun unregisterLayoutListener() {
        windowInfoTracker?.let { compat -> layoutConsumer?.let { compat.removeWindowLayoutInfoListener(it) } }
    }

    private val layoutConsumer =
        Consumer { info: WindowLayoutInfo -> handler.post { this.processLayoutInfo(info) } }

    /**
     * The same root insets are passed as both arguments, and nothing runs when the decor view has
     * no root insets, such as before it is attached.
     */
    private fun Window.applyToWindowInsets(action: (WindowInsetsCompat,WindowInsetsCompat) -> Unit) {
        ViewCompat.getRootWindowInsets(decorView)?.let { insets ->
            action(insets, insets)
        }
    }

    fun onDismiss() {
        // Animators are cancelled first so no update callback writes the window's y after
        // dismissal.
        cancelAnimators()
        unregisterLayoutListener()
        window.applyToWindow { window: Window ->
            DialogHelper.getActivity(window.context).unregisterActivityLifecycleCallbacks(this)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        LogUtils.debug("onActivityStarted")
        // Clearing the flag and re-registering lets fold updates and IME moves take effect again
        // after the host returns.
        parentStopped = false
        registerLifecycleCallbacks()
    }

    override fun onActivityStopped(activity: Activity) {
        LogUtils.debug("onActivityStopped:")
        parentStopped = true
        unregisterLayoutListener()
    }

    companion object {
        /**
         * Runs the block only when the receiver is non-null, returning early otherwise.
         */
        private fun Window?.applyToWindow(block: (Window) -> Unit) {
            block.invoke(this ?: return)
        }

        private class WindowInsetsChangeAction(
            private val engine: InputDialogFoldEngine,
            private val flexWindow: Window,
        ) : (WindowInsetsCompat, WindowInsetsCompat) -> Unit {
            override fun invoke(flexWindowInsets: WindowInsetsCompat, it: WindowInsetsCompat) {
                val visible = flexWindowInsets.isVisible(WindowInsetsCompat.Type.ime())
                // When the system should handle the keyboard, any engine animation is cancelled
                // and IME fitting is restored with y reset to 0, but only if IME was not already
                // fitted.
                if (engine.needsFlexAdjust(flexWindow)) {
                    engine.cancelAnimators()
                    if (flexWindow.attributes.fitInsetsTypes and
                        WindowInsets.Type.ime() == 0 ) {
                        //控制soft键盘弹起时，是否推dialog本身
                        flexWindow.attributes.apply {
                            fitInsetsTypes = fitInsetsTypes or WindowInsets.Type.ime()
                            y = 0

                            flexWindow.attributes = this
                        }
                    }
                } else {
                    // In table-top posture IME fitting is removed so the system does not push the
                    // dialog; when the keyboard is visible y jumps to half the screen height, for
                    // example 1200 on a 2400-pixel screen.
                    if (flexWindow.attributes.fitInsetsTypes and WindowInsets.Type.ime() > 0) {
                        //这里要忽略soft键盘的inset
                        flexWindow.attributes.apply {
                            fitInsetsTypes = fitInsetsTypes and WindowInsets.Type.ime().inv()
                            if (visible) {
                                y = DialogHelper.getScreenHeight(flexWindow.context) / 2
                            }
                            flexWindow.attributes = this
                        }
                    }
                }

                LogUtils.debug("WindowInsets.Type.ime().inv() = ${WindowInsets.Type.ime().inv()}" +
                        " attributes.fitInsetsTypes = ${flexWindow.attributes.fitInsetsTypes} attributesTemp.y = ${flexWindow.attributes.y}" +
                        " visible = $visible")
                // The system-fitted path ends here; only the table-top path may go on to animate
                // toward the helper's offset.
                if (engine.needsFlexAdjust(flexWindow)) {
                    return
                }
                // Adapts only when the helper has a positive offset, the insets show the keyboard
                // and the helper's own flag still reports it hidden.
                if (engine.hasOffset() && visible && !engine.needsAdaptation())
                    engine.adaptPosition()
            }
        }

        private class WindowInsetsListenerAction(
            private val engine: InputDialogFoldEngine,
        ) : (Window) -> Unit {
            override fun invoke(window: Window) {
                // with(engine) is needed because applyToWindowInsets is a member extension of the
                // engine.
                with(engine) {
                    window.applyToWindowInsets(WindowInsetsChangeAction(engine, window))
                }
            }
        }

    }
}
