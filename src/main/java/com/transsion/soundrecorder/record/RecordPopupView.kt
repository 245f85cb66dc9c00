/*
 * Bottom popup that hosts the recorder's controls: a record button that starts, pauses and resumes
 * recording, a mark button and a finish button, plus an expanded panel with file name, elapsed
 * time and a live waveform that is inflated the first time the panel opens or closes.
 * bindViewModel must be called first, since every click handler and observer reads the
 * RecordViewModel it stores. Starting and stopping go through setRecordingState, which holds a
 * start back until onShow marks the view attached, then expands or collapses the panel with
 * PopupAnimator and fades the side buttons and mask. The same attached flag gates sliding the
 * bottom panel in or out. While no recording is active, touches outside that panel are handed to
 * the window below.
 */
package com.transsion.soundrecorder.record

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.ViewStub
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import app.ui.ConfigUtils
import app.ui.DialogFactory
import app.ui.ScreenUtils
import app.util.RecorderUtils
import com.airbnb.lottie.LottieAnimationView
import com.vellatro.soundrecorder.RecorderApplication
import com.vellatro.soundrecorder.widget.WidgetThemeHelper
import com.vellatro.soundrecorder.xpopup.core.BottomPopupView
import com.vellatro.soundrecorder.xpopup.util.NavBarUtils
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.base.observeEventForScope
import com.transsion.soundrecorder.core.AmplitudeCache
import com.transsion.soundrecorder.secondarywidget.view.AnimationHelper
import com.transsion.soundrecorder.secondarywidget.view.AudioAmplitude
import com.transsion.soundrecorder.secondarywidget.view.AudioFrameView
import com.transsion.soundrecorder.utils.getDimension
import com.transsion.soundrecorder.utils.getDimensionPixelSize
import com.transsion.soundrecorder.utils.getThemeResourceId
import com.transsion.soundrecorder.utils.setGone
import com.transsion.soundrecorder.utils.setVisible
import dialog.AlertDialogHolder
import ipc.PermissionCallback
import animator.PopupAnimator
import animator.PulseAnimator
import animation.PopupAnimation
import popup.PopupConfig
import format.TimeFormatter
import java.util.Locale

class RecordPopupView(context: Context) : BottomPopupView(context) {
    private var expandedLayout: ConstraintLayout? = null
    private var bottomLayout: ConstraintLayout? = null
    private var actionLayout: ConstraintLayout? = null
    private var recordButton: LottieAnimationView? = null
    private var leftButton: Button? = null
    private var rightButton: Button? = null
    private var maskView: View? = null
    private var startGuideline: Guideline? = null
    private var endGuideline: Guideline? = null
    private var titleLayout: ConstraintLayout? = null
    private var nameTextView: TextView? = null
    private var closeButton: ImageButton? = null
    private var durationTextView: TextView? = null
    private var toggleTextView: TextView? = null
    private var waveformView: AudioFrameView? = null
    private var contentLayout: ConstraintLayout? = null
    private var bottomControlLayout: ConstraintLayout? = null
    /**
     * Reused on every ACTION_DOWN, so hit testing allocates no new Rect per touch.
     */
    private val hitRect = Rect()
    private lateinit var recordViewModel: RecordViewModel
    private var popupAnimator: PopupAnimator? = null
    private var permissionCallback: PermissionCallback? = null
    /**
     * True from the moment the expanded recording panel is requested until resetMaskAlpha runs. On
     * tablets that can be a full animation duration after the stop, so isExpandedNow stays true
     * while the collapse plays.
     */
    private var isRecordingActive = false
    /**
     * Set when a start arrives before onShow, and consumed there so the panel opens once the view
     * is attached.
     */
    private var pendingShow = false
    /**
     * Becomes true in onShow and is never reset here. Until then, panel and recording-state
     * requests are only remembered, not applied.
     */
    private var attached = false
    /**
     * When false, onTouchEvent consumes nothing. It follows the bottom panel: true while the panel
     * is shown or a recording is active.
     */
    private var touchEnabled = false
    private var deleteDialog: AlertDialogHolder? = null
    /**
     * Last position written to the duration text, so the text is redrawn at most once per
     * 1000-unit step.
     */
    private var lastDuration = 0
    /**
     * Whether the current gesture started outside the bottom panel and is being passed through;
     * reset on UP and CANCEL.
     */
    private var touchHandled = false
    private var extendBgColor = 0
    /**
     * Foregrounds chosen between on ACTION_DOWN of the record button, depending on whether the
     * recorder is recording.
     */
    private var pressedForeground: Drawable?
    private var normalForeground: Drawable?
    private var firstAnimation = true
    /**
     * Together with firstAnimation, tracks which way the record button's Lottie animation last
     * ran, so pause and resume play it in opposite directions.
     */
    private var animationPaused = true
    /**
     * Bottom-panel visibility requested before attachment, applied in onShow; it starts as shown.
     */
    private var pendingBottomVisible = true

    init {
        // The popup cannot be closed by back press or an outside touch and cannot be dragged. It
        // has no shadow or blur, slides in from the bottom, ignores the keyboard and is destroyed
        // on dismiss; asCustom registers this view as its content.
        PopupConfig.PopupBuilder(context)
            .isViewMode(context.getResources().getBoolean(R.bool.default_content_fit))
            .navigationBarColor(context.getColor(R.color.theme_transparent))
            .dismissOnBackPressed(false)
            .dismissOnTouchOutside(false)
            .hasShadowBg(false)
            .enableDrag(false)
            .hasBlurBg(false)
            .isDestroyOnDismiss(true)
            .popupAnimation(PopupAnimation.TRANSLATE_FROM_BOTTOM)
            .moveUpToKeyboard(false)
            .autoOpenSoftInput(false)
            .asCustom(this)
        extendBgColor = context.getColor(R.color.record_popup_extend_bg)
        // Theme highlight drawable, laid over the record button while it is pressed in one of the
        // two recording states.
        pressedForeground = AppCompatResources.getDrawable(
            context,
            RecorderUtils.getThemeResourceId(
                context,
                androidx.appcompat.R.attr.colorControlHighlight
            )
        )
        // Drawable from the theme's action bar attribute, used as the pressed foreground in the
        // other recording state.
        normalForeground = AppCompatResources.getDrawable(
            context,
            RecorderUtils.getThemeResourceId(
                context,
                R.attr.transsnActionBarCauterizeColor
            )
        )
    }

    /**
     * The same dimension sizes the bottom panel in updateLayoutSizes and the expanded control area
     * in updateGuidelines, so all three stay in proportion.
     */
    override fun getContentHeight(): Int {
        return getContext().getDimensionPixelSize(R.dimen.popup_view_height)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Sizes are applied at once. Everything that reads the popup's width, maxWidth or
        // maxHeight is posted, so it runs on a later turn of the message loop, after this dispatch
        // has finished.
        updateLayoutSizes()
        post {
            layoutParams.width = getPopupWidth()
            updatePopupTranslation()
            applyExtendBgColor()
            // On tablets the expanded recording panel gets an opaque background again after the
            // configuration change.
            if (isExpandedNow()) {
                setBackgroundResource(R.color.theme_white1)
            }
            NavBarUtils.applyPopupSize(
                popupContentView as ViewGroup,
                maxWidth,
                maxHeight,
                getPopupWidth(),
                popupHeight,
                null
            )
            // The guidelines and views touched by updateGuidelines are found in onCreate, so this
            // step is skipped if the popup has not been created yet.
            if (isCreated) {
                updateGuidelines()
            }
            // Lets an open delete dialog adapt to the new configuration; a null dialog is passed
            // as is.
            ConfigUtils.applyConfiguration(newConfig, deleteDialog)
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.record_popup_view
    }

    /**
     * The popup always spans maxWidth. The tablet sideways offset and the expanded content width
     * are both derived from this value.
     */
    override fun getPopupWidth(): Int {
        return maxWidth
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate() {
        // Looks up the views that exist before inflation. The expanded panel's views are found
        // later in inflateViews.
        contentLayout = findViewById(R.id.content)
        maskView = findViewById(R.id.expanded_action_layout)
        bottomLayout = findViewById(R.id.action_panel)
        actionLayout = findViewById(R.id.action_layout)
        startGuideline = findViewById(R.id.start_guideline)
        endGuideline = findViewById(R.id.end_guideline)
        leftButton = findViewById(R.id.button_left)
        recordButton = findViewById(R.id.button_record)
        recordButton?.let {
            it.setAnimation(
                context.getString(
                    context.getThemeResourceId(R.attr.mainMenuRecordLottieJson
                    )
                )
            )
        }
        rightButton = findViewById(R.id.button_right)
        // When neither permissions are granted nor the device is a tablet, the bottom panel starts
        // in place with no slide-in offset.
        if (!shouldHideOnCreate()) {
            bottomLayout?.setTranslationY(0f)
        }
        leftButton?.setOnClickListener {
            recordViewModel.addMark()
        }
        rightButton?.setOnClickListener {
            // Finishing is ignored while the expand/collapse animation runs, so a half-finished
            // animation is never reversed, and before a second is recorded, which the recorder
            // would not save.
            if (popupAnimator?.isAnimating() != true && recordViewModel.isSaveEnabled()) {
                recordViewModel.finishRecording()
                stopRecordingUi()
            }
        }
        // Returning false leaves the event unconsumed, so the click listener below still receives
        // the tap after the pressed foreground is shown or cleared.
        recordButton?.setOnTouchListener { _, event ->
            when (event.getAction()) {
                MotionEvent.ACTION_DOWN -> {
                    recordButton?.setForeground(
                        WidgetThemeHelper.selectByFlag(
                            recordViewModel.isRecording,
                            normalForeground,
                            pressedForeground
                        )
                    )
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    recordButton?.setForeground(null)
                }
            }
            false
        }
        // A recording that has started is toggled between pause and resume. Otherwise a new one
        // starts only if canStartRecording allows it, which requires the context to be an
        // Activity. Without the required permissions the request goes to the registered
        // PermissionCallback, if any.
        recordButton?.setOnClickListener {
            if (RecorderUtils.hasMustPermissions(RecorderApplication.getAppContext())) {
                if (recordViewModel.hasStarted()) {
                    recordViewModel.toggleRecording()
                } else {
                    if (RecorderUtils.canStartRecording(context as Activity)) {
                        recordViewModel.startRecord()
                    }
                }
            } else {
                Log.d("RecordPopupView", "btnRecord no permission")
                permissionCallback?.requestPermission()
            }
        }
        updateLayoutSizes()
    }

    /**
     * Until touchEnabled is set by setBottomLayoutVisible, touches fall through unconsumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!touchEnabled) {
            return false
        }
        // Touches outside the bottom panel are passed through to the window below.
        if (popupInfo.isTouchThrough && !isRecordingActive) {
            when (event.getAction()) {
                MotionEvent.ACTION_DOWN -> {
                    bottomLayout?.let { layout ->
                        layout.getGlobalVisibleRect(hitRect)
                        val translation = layout.getTranslationY()
                        hitRect.top += translation.toInt()
                        touchHandled = !NavBarUtils.isInRect(
                            event.getX(),
                            event.getY(),
                            hitRect
                        )
                        if (touchHandled) {
                            passTouchThrough(event)
                        }
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (touchHandled) {
                        passTouchThrough(event)
                    }
                    // Returning false for a passed-through gesture leaves it unconsumed by this
                    // view.
                    return !touchHandled
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    if (touchHandled) {
                        passTouchThrough(event)
                    }
                    touchHandled = false
                }
            }
            return !touchHandled
        }
        return true
    }

    /**
     * Marks the view attached and then replays a start or panel visibility that was requested
     * earlier.
     */
    override fun onShow() {
        super.onShow()
        attached = true
        if (pendingShow) {
            pendingShow = false
            startRecordingUi()
        }
        setBottomLayoutVisible(pendingBottomVisible)
    }

    /**
     * Inflation happens once. Later calls return early, so the observers below are registered only
     * once. recordViewModel must already be set, and bindViewModel guarantees this by calling
     * display() after assigning it.
     */
    private fun inflateViews() {
        if (expandedLayout != null) {
            return
        }
        var inflatedView: ConstraintLayout =
            requireViewById<ViewStub>(R.id.expanded_action_layout_stub).inflate() as ConstraintLayout
        expandedLayout = inflatedView
        val animator = PopupAnimator(
            inflatedView,
            PopupConfig.getAnimationDuration(),
            PopupAnimation.TRANSLATE_FROM_BOTTOM
        )
        animator.initAnimator()
        popupAnimator = animator
        titleLayout = inflatedView.findViewById(R.id.title_layout)
        nameTextView = inflatedView.findViewById(R.id.file_name_text)
        closeButton = inflatedView.findViewById(R.id.delete_button)
        durationTextView = inflatedView.findViewById(R.id.duration_text)
        toggleTextView = inflatedView.findViewById(R.id.toggle_text)
        waveformView = inflatedView.findViewById(R.id.waves_view)
        bottomControlLayout = inflatedView.findViewById(R.id.bottom_constraintLayout)

        durationTextView?.setText(context.getString(R.string.sc_item_display_duration, 0, 0, 0))
        nameTextView?.setText(recordViewModel.getRecordName())
        closeButton?.setOnClickListener {
            recordViewModel.stopRecording()
            showDeleteDialog()
        }
        waveformView?.setOsType(RecorderUtils.isHiosOrItel)
        waveformView?.setRefreshCallback(object : AudioFrameView.RefreshCallback {
            override fun onRefresh() {
                var position = AmplitudeCache.getInstance()
                    .getPosition()
                    .toInt()
                waveformView?.scrollToPosition(position)
                updateDuration(position)
            }
        })
        waveformView?.setDataSource(SpectrumDataSource())
        val isRecording = recordViewModel.recordingState
        isRecording.observe(this) { recording ->
            updateAnimationState(recording)
            leftButton?.setEnabled(recording)
            if (recording) {
                toggleTextView?.setText(context.getString(R.string.pause_recording))
                waveformView?.start(false)
            } else {
                toggleTextView?.setText(
                    context.getString(R.string.paused_recording)
                )
                waveformView?.stopRunning()
            }
        }
        recordViewModel.savedEvent.observeEventForScope(
            this,
            "RecordPopupView"
        ) {
            stopRecordingUi()
        }
    }

    /**
     * Prevents a second dialog from stacking on a dialog that is already showing.
     */
    private fun showDeleteDialog() {
        if (deleteDialog?.isShowing == true) {
            return
        }
        Log.d("RecordPopupView", "show DeleteDialog")
        deleteDialog = DialogFactory.createConfirmDialog(context,
            { _, _ ->
                Log.d("RecordPopupView", "DeleteDialog click <Delete>")
                // Delete finishes the recording with false, Cancel finishes it with the default
                // argument; both then collapse the panel through stopRecordingUi.
                recordViewModel.finishRecording(false)
                stopRecordingUi()
            },
            { _, _ ->
                Log.d("RecordPopupView", "DeleteDialog click <Cancel>")
                recordViewModel.finishRecording()
                stopRecordingUi()
            })
    }

    /**
     * The expanded layout only counts as expanded on tablets. On phones this is false even while
     * recording, so the popup keeps a zero sideways offset and the full content width.
     */
    private fun isExpandedNow(): Boolean {
        return isRecordingActive && RecorderUtils.isTabletDevice()
    }

    /**
     * Margin is dropped on foldables, on a small landscape screen in the given window mode, and on
     * tablets or large screens in landscape. In every other case the expanded vertical margin is
     * used.
     */
    private fun shouldHideMargin(): Boolean {
        return if (RecorderUtils.isFoldDevice()) {
            true
        } else if ((ScreenUtils.isSmallScreen() && ScreenUtils.isDefaultDisplayLandscape()) &&
            RecorderUtils.isThunderbackWindow2(context)
        ) {
            true
        } else {
            (RecorderUtils.isTabletDevice() || isLargeScreen()) && ScreenUtils.isDefaultDisplayLandscape()
        }
    }

    /**
     * Clears the recording flag as well as the mask. Any running mask fade is cancelled first, so
     * it cannot override the alpha of 1.
     */
    private fun resetMaskAlpha() {
        isRecordingActive = false
        maskView?.animate()?.cancel()
        maskView?.setAlpha(1.0f)
    }

    /**
     * Clears any listener left on the shared ViewPropertyAnimator, so an earlier fade's callbacks
     * do not fire for this one.
     */
    private fun animateAlpha(
        view: View?, targetAlpha: Float, durationMs: Long, delayMs: Long
    ): ViewPropertyAnimator? {
        return view?.animate()?.setDuration(durationMs)?.setStartDelay(delayMs)
            ?.setInterpolator(AnimationHelper.standardInterpolator)?.alpha(targetAlpha)
            ?.setListener(null)
    }

    /**
     * Ensures the expanded views exist before shifting the popup and sizing guidelines, because
     * updateGuidelines writes to the inflated title and control layouts.
     */
    private fun showRecordingPanel() {
        inflateViews()
        updatePopupTranslation()
        updateGuidelines()
        nameTextView?.setText(recordViewModel.getRecordName())
        waveformView?.resumeRunning()
        if (pulseAnimator == null) {
            pulseAnimator =
                PulseAnimator(this, animationDuration, context.getColor(R.color.theme_white1))
        }
        pulseAnimator?.animateShow()
        expandedLayout?.setVisible()
        popupAnimator?.let {
            it.setInterpolator(AnimationHelper.decelerateInterpolator)
            it.animateShow()
        }
        // Backgrounds are assigned only when missing, because hideRecordingPanel clears them after
        // the collapse.
        if (leftButton?.getBackground() == null) {
            leftButton?.let {
                it.setBackgroundResource(
                    context.getThemeResourceId(R.attr.mainMenuPopupLButtonBg
                    )
                )
            }
        }
        if (rightButton?.getBackground() == null) {
            rightButton?.let {
                it.setBackgroundResource(
                    context.getThemeResourceId(R.attr.mainMenuPopupRButtonBg
                    )
                )
            }
        }
        leftButton?.setVisible()
        rightButton?.setVisible()
        // The side buttons fade in over 200 ms after a 100 ms delay, while the mask fades out over
        // the popup's full animation duration.
        animateAlpha(leftButton, 1.0f, 200L, 100L)?.start()
        animateAlpha(rightButton, 1.0f, 200L, 100L)?.start()
        animateAlpha(maskView!!, 0.0f, PopupConfig.getAnimationDuration().toLong(), 0L)?.start()
        bottomControlLayout?.let {
            animateAlpha(it, 1.0f, 200, 0)?.start()
        }
        showPanel()
        // Cleared while the panel is open and set to true again in hideRecordingPanel.
        recordViewModel.pendingTrigger.value = false
    }

    private fun hideRecordingPanel() {
        inflateViews()
        if (pulseAnimator == null) {
            pulseAnimator =
                PulseAnimator(this, animationDuration, context.getColor(R.color.theme_white1))
        }
        pulseAnimator?.animateDismiss()
        popupAnimator?.let {
            it.setInterpolator(AnimationHelper.accelerateInterpolator)
            it.animateDismiss()
        }
        // The record button stays disabled until the collapse animation has finished, so it cannot
        // restart recording mid-animation.
        recordButton?.setEnabled(false)
        // Views are hidden, backgrounds cleared, the content top margin reset to 0 and the
        // expanded flag cleared only after the popup animator's duration, or at once if no
        // animator exists.
        handler.postDelayed({
            updatePopupTranslation()
            expandedLayout?.setGone()
            leftButton?.setGone()
            rightButton?.setGone()
            leftButton?.setBackground(null)
            rightButton?.setBackground(null)
            recordButton?.setEnabled(true)
            contentLayout?.let { layout ->
                (layout.getLayoutParams() as ViewGroup.MarginLayoutParams).topMargin = 0
                layout.setLayoutParams(layout.getLayoutParams())
            }
            setExpanded(false)
        }, popupAnimator?.getDuration() ?: 0L)
        animateAlpha(leftButton, 0.0f, 200L, 0L)?.start()
        animateAlpha(rightButton, 0.0f, 200L, 0L)?.start()
        animateAlpha(maskView!!, 1.0f, PopupConfig.getAnimationDuration().toLong(), 0L)?.start()
        bottomControlLayout?.let {
                animateAlpha(it, 0.0f, 200L, 0L)?.start()
        }
        recordViewModel.pendingTrigger.value = true
    }

    /**
     * The waveform is restarted only while recording UI is active and only if it is not already
     * running.
     */
    fun onHostResume() {
        if (!isRecordingActive) {
            return
        }
        waveformView?.let {
            if (!it.isRunning()) {
                it.resumeRunning()
            }
        }
    }

    fun refresh() {
        requestLayout()
        updatePopupTranslation()
    }

    fun showPanel() {
        setBottomLayoutVisible(true)
    }

    /**
     * Before attachment the request is only stored for onShow. While a recording is active the
     * panel stays in place and touchable even when hiding is asked. Otherwise hiding slides it
     * down by its own height, for example 240 px for a 240 px panel.
     */
    private fun setBottomLayoutVisible(visible: Boolean) {
        if (!attached) {
            pendingBottomVisible = visible
            return
        }
        var translationY = 0.0f
        if (visible || isRecordingActive) {
            touchEnabled = true
        } else {
            touchEnabled = false
            translationY = bottomLayout?.height?.toFloat() ?: 0.0f
        }
        bottomLayout?.animate()?.translationY(translationY)?.start()
        // Its background goes with it, uncovering what lies under the panel (the foot bar).
        popupBgView.animate().translationY(translationY).start()
    }

    /**
     * The same screen content offset is applied to the action layout and the expanded layout.
     * Called on every layout pass, so both follow window size changes.
     */
    private fun updateGuidelinesSize() {
        val horizontalPadding = ScreenUtils.getContentOffset()
        ScreenUtils.setHorizontalPadding(
            actionLayout,
            horizontalPadding.x,
            horizontalPadding.y
        )
        ScreenUtils.setHorizontalPadding(
            expandedLayout,
            horizontalPadding.x,
            horizontalPadding.y
        )
    }

    /**
     * A panel that is currently slid out gets its offset reset to the new height, so it stays
     * fully off screen after a resize. A panel at 0 is left in place.
     */
    private fun updateLayoutSizes() {
        val contentHeight =
            getContext().getDimensionPixelSize(R.dimen.popup_view_height)
        ScreenUtils.setHeight(bottomLayout, contentHeight)
        bottomLayout?.let { layout ->
            if (!RecorderUtils.floatEquals(layout.getTranslationY(), 0.0f)) {
                layout.setTranslationY(contentHeight.toFloat())
            }
        }
        val bottomPadding =
            if (RecorderUtils.isFoldDevice()) {
                context.getDimensionPixelSize(R.dimen.popup_button_padding_fold)
            } else {
                RecorderUtils.getThemeDimensionPixelSize(context, R.attr.mainMenuPopupButtonPadding)
            }
        ScreenUtils.setBottomPadding(recordButton, bottomPadding)
    }

    /**
     * The end guideline mirrors the start one, for example 0.1 and 0.9. The content top margin
     * comes from a foldable dimension, a window-mode dimension, or the dp value in TOP_MARGINS for
     * the current rotation, in that order.
     */
    private fun updateGuidelines() {
        val guidelinePercent = RecorderUtils.getThemeFloat(
            context,
            R.attr.mainMenuPopupGuideLinePercent
        )
        startGuideline?.setGuidelinePercent(guidelinePercent)
        endGuideline?.setGuidelinePercent(1 - guidelinePercent)
        contentLayout?.let { layout ->
            (layout.getLayoutParams() as ViewGroup.MarginLayoutParams).topMargin =
                if (RecorderUtils.isFoldDevice()) {
                    layout.getContext().getDimensionPixelSize(R.dimen.record_popup_content_top_margin_fold
                    )
                } else {
                    if (RecorderUtils.isThunderbackWindow2(layout.getContext())) {
                        layout.getContext().getDimensionPixelSize(R.dimen.record_popup_content_top_margin_tb_1080
                        )
                    } else {
                        RecorderUtils.dpToPx(
                            layout.getContext(),
                            TOP_MARGINS[ScreenUtils.getRotation2()].toFloat()
                        )
                    }
                }
            layout.setLayoutParams(layout.getLayoutParams())
        }
        // Cloning the title layout's constraints and reapplying them changes only the duration
        // text's top margin.
        titleLayout?.let {
            val constraintSet = ConstraintSet()
            constraintSet.clone(it)
            constraintSet.setMargin(
                R.id.duration_text, ConstraintSet.TOP, margin
            )
            constraintSet.applyTo(it)
        }
        // The control area takes 80% of the popup height on foldables and 60% elsewhere; for a 300
        // px popup that is 240 px or 180 px.
        ScreenUtils.setHeight(
            bottomControlLayout,
            (context.getDimensionPixelSize(R.dimen.popup_view_height
            ) * percentHeight).toInt()
        )
        updateTextSize()
    }

    /**
     * Has no effect unless recording UI is active, so a delayed call that runs after a stop leaves
     * the colour alone.
     */
    private fun applyExtendBgColor() {
        if (isRecordingActive) {
            setPanelColor(getExtendBgColor())
        }
    }

    fun startRecordingUi() {
        setRecordingState(true)
    }

    /**
     * Repeated starts are ignored while active, and a stop only acts if a start took effect.
     * Before attachment only a start is remembered. On tablets resetting the mask waits one
     * animation duration, keeping isExpandedNow true for the collapse.
     */
    private fun setRecordingState(recording: Boolean) {
        if (!attached) {
            if (recording) {
                pendingShow = true
            }
            return
        }
        if (recording) {
            if (isRecordingActive) {
                return
            }
            isRecordingActive = true
            setExpanded(true)
            showRecordingPanel()
            // The extended background colour is applied 75 ms after the expand begins.
            handler?.postDelayed(Runnable { this.applyExtendBgColor() }, 75)
        } else if (isRecordingActive) {
            if (isExpandedNow()) {
                handler.postDelayed(Runnable { this.resetMaskAlpha() }, animationDuration.toLong())
            } else {
                resetMaskAlpha()
            }
            setPanelColor(context.getColor(R.color.theme_transparent))
            hideRecordingPanel()
        }
    }

    fun stopRecordingUi() {
        setRecordingState(false)
    }

    /** Brings the panel in line with the recorder: open while a recording exists, closed otherwise. */
    fun updateState() {
        if (recordViewModel.hasStarted()) startRecordingUi() else stopRecordingUi()
    }

    fun onHostStart() = updateState()

    /**
     * On tablets with the panel expanded, sliding the panel away waits one animation duration so
     * the collapse finishes first.
     */
    fun hidePanel() {
        if (isExpandedNow()) {
            handler.postDelayed(Runnable {
                this.setBottomLayoutVisible(
                    false
                )
            }, animationDuration.toLong())
        } else {
            setBottomLayoutVisible(false)
        }
    }

    /**
     * The panel colour is treated as fixed exactly while the recording UI is active.
     */
    fun isColorFixed(): Boolean {
        return isRecordingActive
    }

    override fun shouldHideOnCreate(): Boolean {
        return RecorderUtils.hasMustPermissions(context) || RecorderUtils.isTabletDevice()
    }

    /**
     * recordViewModel is lateinit, and the click handlers and inflateViews read it, so this must
     * run before the user can interact with the popup.
     */
    fun bindViewModel(recordViewModel: RecordViewModel) {
        this.recordViewModel = recordViewModel
        display()
    }

    private fun getExtendBgColor(): Int {
        return extendBgColor
    }

    fun setPermissionCallback(callback: PermissionCallback) {
        permissionCallback = callback
    }

    /**
     * The popup width times a ratio read from resources; for a 1000 px popup and a ratio of 0.1
     * this is 100 px. Both branches yield the same value.
     */
    private val horizonOffset: Float
        get() {
            val offset = getPopupWidth() * RecorderUtils.getFloatResource(
                R.dimen.mainMenuPopupOffsetHorizonRatio
            )
            return if (RecorderUtils.isTabletDevice()) {
                offset
            } else {
                offset
            }
        }

    /**
     * Picks, by isExpandedNow, between the popup width scaled by a resource factor and the
     * unscaled width.
     */
    private fun getContentWidth(): Int {
        val width = getPopupWidth()
        return WidgetThemeHelper.selectByFlag(
            isExpandedNow(),
            (width * RecorderUtils.getFloatResource(
                R.dimen.sprdPopupExpandWidthScale
            )).toInt(),
            width
        )
    }

    /**
     * Shifts the popup's content sideways by horizonOffset only while expanded on a tablet, and
     * back to 0 otherwise.
     */
    private fun updatePopupTranslation() {
        val view = popupImplView
        val translation = WidgetThemeHelper.selectByFlag(
            isExpandedNow(),
            horizonOffset,
            0f
        )
        view?.setTranslationX(translation)
    }

    private val margin: Int
        get() = if (shouldHideMargin()) {
            0
        } else {
            resources.getDimensionPixelSize(
                R.dimen.expanded_vertical_margin
            )
        }

    private val percentHeight: Float
        get() = if (RecorderUtils.isFoldDevice()) {
            0.8f
        } else {
            0.6f
        }

    /**
     * Widths are written only when they differ. setLayoutParams requests another layout, so
     * writing unconditionally would schedule layouts over and over.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val contentWidth = getContentWidth()
        expandedLayout?.let {
            val expandedLayoutParams = it.getLayoutParams()
            if (expandedLayoutParams.width != contentWidth) {
                expandedLayoutParams.width = contentWidth
                it.setLayoutParams(expandedLayoutParams)
            }
        }
        bottomLayout?.let {
            val layoutParams = it.getLayoutParams() as ViewGroup.MarginLayoutParams
            if (layoutParams.width != contentWidth) {
                layoutParams.width = contentWidth
                it.setLayoutParams(layoutParams)
            }
        }
        updateGuidelinesSize()
    }

    /**
     * The host window's navigation bar and the popup background get the same colour, so the two
     * read as one surface.
     */
    fun setPanelColor(color: Int) {
        val window = hostWindow
        window?.setNavigationBarColor(color)
        popupBgView?.setBackgroundColor(color)
    }

    /**
     * The reference is dropped after cancelling, so the next showDeleteDialog builds a fresh
     * dialog.
     */
    fun dismissDeleteDialog() {
        deleteDialog?.cancel()
        deleteDialog = null
    }

    /**
     * The first start plays the Lottie animation forward. After that, each pause and each resume
     * reverse its speed before playing. Guards on animationPaused ignore repeated states, so an
     * animation that is already running is not restarted.
     */
    private fun updateAnimationState(recording: Boolean) {
        if (recording) {
            if (!animationPaused) {
                return
            }
            animationPaused = false
            if (firstAnimation) {
                firstAnimation = false
            } else {
                recordButton?.reverseAnimationSpeed()
            }
        } else {
            if (animationPaused) {
                return
            }
            animationPaused = true
            recordButton?.reverseAnimationSpeed()
        }
        recordButton?.playAnimation()
    }

    private fun updateDuration(duration: Int) {
        // A position lower than the last one, as after a restart, or one at least 1000 ahead is
        // written. With a last value of 2000, 2500 is skipped, while 3000 and 500 are written.
        if (duration < lastDuration || duration - lastDuration >= 1000) {
            durationTextView?.let {
                it.setText(
                    TimeFormatter.format(
                        recordViewModel.getApplication<Application>(),
                        duration,
                        true
                    )
                )
            }
            lastDuration = duration
        }
    }

    /**
     * Font scale is applied only for locales listed in SCALED_LOCALES; others use 1.0. For
     * example, a 40 px size at scale 1.3 becomes 52 px. Unit 0 in setTextSize means pixels.
     */
    private fun updateTextSize() {
        durationTextView?.let { textView ->
            val scale = (WidgetThemeHelper.selectByFlag(
                SCALED_LOCALES.contains(
                    Locale.getDefault().toString()
                ),
                ScreenUtils.getFontScale(),
                1.0f
            ) as Float).toFloat()
            if (RecorderUtils.isThunderbackWindow2(textView.getContext()) &&
                ScreenUtils.isSmallScreen() && ScreenUtils.isDefaultDisplayLandscape()
            ) {
                textView.setTextSize(
                    0, scale * textView.getContext().getDimension(R.dimen.duration_text_size_tb_1080
                    )
                )
            } else {
                textView.setTextSize(
                    0, scale * textView.getContext().getDimension(R.dimen.duration_text_size
                    )
                )
            }
        }
    }

    /**
     * Bars are read from the shared AmplitudeCache for the given time.
     */
    class SpectrumDataSource internal constructor() : AudioFrameView.FrameDataSource {
        override fun getDuration(): Int {
            return 0
        }

        /**
         * Bars come from the shared AmplitudeCache, the same singleton whose position drives the
         * waveform's refresh callback in inflateViews.
         */
        override fun getFrames(time: Long): Array<AudioAmplitude> {
            return AmplitudeCache.getInstance()
                .updateBars(time)
        }
    }

    companion object {
        /**
         * dp top margins indexed by the value of ScreenUtils.getRotation2, one entry for each of
         * the four index slots.
         */
        private val TOP_MARGINS =
            intArrayOf(206, 206, 206, 206)

        /**
         * Locale strings in Locale.toString form, matched exactly against the default locale in
         * updateTextSize.
         */
        private val SCALED_LOCALES = arrayOf("my_MM")
    }
}
