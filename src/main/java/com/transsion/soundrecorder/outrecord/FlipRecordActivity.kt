/*
 * Drives a recording screen for the outer display. Button clicks and a touch listener call into
 * RecordViewModel, and its recordingState and savedEvent LiveData drive the UI back through fade,
 * offset and Lottie animations. While recording, AudioFrameView's refresh callback reads the
 * position from the AmplitudeCache singleton, and that position feeds both the waveform and the
 * timer label. Lifecycle callbacks keep RecorderApplication.isOutScreenVisible in step. On stop, a
 * running recording is handed to IslandNotifier unless the main activity is visible, and onResume
 * cancels that notification again.
 */
package com.transsion.soundrecorder.outrecord

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.pm.PackageManager
import android.util.Log
import android.view.MotionEvent
import androidx.activity.viewModels
import com.airbnb.lottie.LottieCompositionFactory
import com.vellatro.soundrecorder.RecorderApplication
import com.vellatro.soundrecorder.widget.WidgetThemeHelper
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.base.BaseActivity
import com.transsion.soundrecorder.base.observeEventForScope
import com.transsion.soundrecorder.core.AmplitudeCache
import com.transsion.soundrecorder.databinding.OutRecordActivityBinding
import com.transsion.soundrecorder.record.RecordViewModel
import com.transsion.soundrecorder.secondarywidget.view.AudioFrameView
import com.transsion.soundrecorder.secondarywidget.view.AnimationHelper
import com.transsion.soundrecorder.secondarywidget.view.AudioAmplitude
import com.transsion.soundrecorder.utils.getDimension
import app.util.RecorderUtils
import app.ui.ConfigUtils
import format.TimeFormatter
import island.IslandNotifier
import jump.JumpLauncher
import outscreen.OutScreenConfig

open class FlipRecordActivity : BaseActivity<OutRecordActivityBinding>(
    OutRecordActivityBinding::inflate
) {

    companion object

    /**
     * Set only for request code 200 after a denial. It is cleared when the user cancels the dialog
     * and dismissed in onStart once the required permissions are held.
     */
    private var permissionDialog: Dialog? = null

    /**
     * Timer value last written to timeText. updateTime compares against it to throttle label
     * changes, and resetTime sets it back to 0.
     */
    private var lastTime = 0

    private val viewModel: RecordViewModel by viewModels()


    override fun isSwipeEnabled(): Boolean {
        return false
    }

    override fun isFullScreenEnabled(): Boolean {
        return true
    }

    /**
     * Target translationY for timeText while recording, read from a dimension resource in initView
     * before any animation uses it.
     */
    private var startTranslationY = 0F
    override fun initView() {
        resetTime()
        startTranslationY = getDimension(R.dimen.out_screen_activity_layout_offset)

        binding.btnAddTag.setOnClickListener {
            viewModel.addMark()
        }

        // 结束录制按钮点击
        binding.btnStop.setOnClickListener {
            viewModel.finishRecording()
        }

        // 录音按钮点击
        binding.btnRecord.setOnClickListener {
            // Without the required permissions, a request is made instead. With them, a paused
            // recording resumes through toggleRecording, and otherwise a new one starts only if
            // canStartRecording agrees.
            if (RecorderUtils.hasMustPermissions(RecorderApplication.getContext())) {
                if (viewModel.isPaused()) {
                    viewModel.toggleRecording()
                } else if (RecorderUtils.canStartRecording(this)) {
                    startRecording()
                }
            } else {
                Log.d(logTag(), "btnRecord no permission")
                RecorderUtils.checkAndRequestPermissions(this, null)
            }
        }

        initRecordTouchListener()

        binding.recordFrameView.apply {
            setOsType(RecorderUtils.isHiosOrItel)
            setAutoRefresh(true)
            setRefreshCallback(object : AudioFrameView.RefreshCallback {
                override fun onRefresh() {
                    // The cached position drives both the waveform's time and the throttled timer
                    // label on each refresh.
                    val time = AmplitudeCache.getInstance().getPosition().toInt()
                    binding.recordFrameView.setTime(time)
                    updateTime(time)
                }
            })
            setDataSource(object : AudioFrameView.FrameDataSource {
                override fun getFrames(time: Long): Array<AudioAmplitude> {
                    return AmplitudeCache.getInstance().updateBars(time)
                }

                override fun getDuration(): Int {
                    return 0
                }
            })
        }

        viewModel.recordingState.observe(this) { recording ->
            Log.d(logTag(), "recordStateLiveData: $recording, $isIdle")
            // Acts only on a real state change. With isIdle true, a true value passes and sets
            // isIdle false, while a repeated true returns here, so duplicate emissions do not
            // replay animations.
            if (recording != isIdle) return@observe
            isIdle = !recording

            // 显示在录音中才显示
            if (binding.btnStop.alpha == 0F) {
                // Runs for either state while the stop button is fully transparent, so it also
                // runs when the first change seen is false.
                showRecordingUi()
            }

            updateAddTagStatus(recording)
            playRecordAnimation(recording)

            binding.btnAddTag.isEnabled = recording
            if (recording) {
                binding.recordFrameView.setPaused(false)
            } else {
                binding.recordFrameView.pause()
            }
        }
        viewModel.savedEvent.observeEventForScope(this, logTag()) {
            if (it) {
                onRecordStopped()
            }
        }
    }

    /**
     * Starts true so the first true from recordingState counts as a change.
     */
    private var isIdle = true

    /**
     * 恢复未录制时Ui
     */
    private fun onRecordStopped() {
        resetTime()
        updateStopButton(false)
        // Fades the waveform out and slides timeText back to 0, reversing what showRecordingUi
        // does.
        AnimationHelper.animateAlpha(binding.recordFrameView, 1F, 0F, 200).start()
        animateLayoutOffset(false)
        binding.btnStop.isEnabled = false
    }

    /**
     * With up true, timeText slides to startTranslationY with deceleration; otherwise it returns
     * to 0 with acceleration. Both take 240 ms.
     */
    private fun animateLayoutOffset(up: Boolean) {
        if (up) {
            AnimationHelper.animateProperty(
                binding.timeText,
                "translationY",
                startTranslationY,
                240,
                AnimationHelper.decelerateInterpolator
            ).start()
        } else {
            AnimationHelper.animateProperty(
                binding.timeText,
                "translationY",
                0F,
                240,
                AnimationHelper.accelerateInterpolator
            ).start()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initRecordTouchListener() {
        // A press shrinks the button to 0.85 over 200 ms, and release or cancel restores it to 1
        // over 133 ms.
        binding.btnRecord.setOnTouchListener { _, event ->
            val duration = 200L
            if (event.action == MotionEvent.ACTION_DOWN) {
                AnimationHelper.animateScale(binding.btnRecord, arrayOf("scaleX", "scaleY"), floatArrayOf(0.85f, 0.85f), duration, AnimationHelper.standardInterpolator).start()
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                AnimationHelper.animateScale(binding.btnRecord, arrayOf("scaleX", "scaleY"), floatArrayOf(1f, 1f), 133, AnimationHelper.standardInterpolator).start()
            }
            //返回false继续执行
            false
        }
    }

    private fun resetTime() {
        Log.d(logTag(), "resetTime")
        // Clearing lastTime keeps the next updateTime call from being suppressed by an old value.
        lastTime = 0
        binding.timeText.text = getString(R.string.sound_recorder_timer_format, 0, 0, 0)
    }

    /**
     * 显示录制时Ui
     */
    private fun showRecordingUi() {
        // Called from the state observer and on every resume while OutScreenConfig is enabled.
        updateStopButton(true)

        binding.recordFrameView.start()
        AnimationHelper.animateAlpha(binding.recordFrameView, 0F, 1F, 200).start()
        animateLayoutOffset(true)
        binding.btnStop.isEnabled = true
    }

    /**
     * 录音中离开时发送灵动岛消息
     */
    private fun sendLandMessage() {
        val isRecording = viewModel.isRecording
        val recordTime = AmplitudeCache.getInstance().getPosition()
        Log.d(logTag(), "sendIsLandMessage, timer = $recordTime, $isRecording")
        // Posts only while recording and with a positive cache position; the value passed is the
        // position plus 500.
        if (recordTime > 0 && isRecording) {
            IslandNotifier.show(recordTime + 500, true)
        }
    }

    // 用于管理 animationView动画
    private var animationPath : String? = null

    /**
     * Loads the record asset and parks it at progress 0 instead of playing it.
     */
    private fun showIdleAnimation() {
        val lottieView = binding.btnRecord
        this@FlipRecordActivity.setAnimationPath(
            "outer_screen_activity/record.json"
        )
        lottieView.cancelAnimation()
        lottieView.progress = 0F
    }

    /**
     * 播放录制动画
     * @param start Boolean 是否开始
     */
    private fun playRecordAnimation(start: Boolean) {
        val lottieView = binding.btnRecord
        // WidgetThemeHelper.selectByFlag decides which of the two assets matches start.
        // setAnimationPath skips reloading when the path is unchanged.
        this@FlipRecordActivity.setAnimationPath(
            WidgetThemeHelper.selectByFlag(
                start,
                "outer_screen_activity/record.json",
                "outer_screen_activity/pause.json"
            )
        )

        lottieView.playAnimation()
    }

    private fun openSettingApp() {
        // Any exception from building or launching the jump is logged and swallowed.
        try {
            val intent = JumpLauncher.Builder()
                .setAction("com.transsion.soundrecorder.outscreen.jump.action").build()
            JumpLauncher.start(this, intent)
        } catch (e: Exception) {
            Log.e(logTag(), "startSettingApp e = ${e.message}")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(logTag(), "onDestroy:")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Stays true when grantResults is empty; otherwise every entry must be PERMISSION_GRANTED.
        var granted = true
        if (grantResults.isNotEmpty()) {
            granted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        }

        Log.d(logTag(), "onRequestPermissionsResult: $granted, requestCode = $requestCode")

        when (requestCode) {
            200 -> {
                // The dialog appears only on denial while the activity is not finishing, and its
                // positive button opens the settings jump.
                if (!granted && !isFinishing) {
                    permissionDialog = ConfigUtils.createDialog(this, false, R.string.permission_title, R.string.permission_message,
                        R.string.audio_permission_set, R.string.cancel, { _, _ ->
                        openSettingApp()
                    }, null)
                    permissionDialog?.setOnCancelListener { permissionDialog = null }
                }
            }

            201 -> startRecording()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(logTag(), "onResume: ")
        // When OutScreenConfig is enabled, the recording UI is rebuilt from the view model's
        // current state; otherwise the record button shows its idle frame.
        if (OutScreenConfig.getInstance().isEnabled()) {
            showRecordingUi()
            playRecordAnimation(viewModel.isRecording)
            updateAddTagStatus(viewModel.isRecording)
            binding.btnAddTag.isEnabled = viewModel.isRecording
        } else {
            showIdleAnimation()
        }
        // Cancels any island notification posted by an earlier onStop, since this screen is
        // visible again.
        IslandNotifier.cancel()

        RecorderApplication.isOutScreenVisible = true
    }

    override fun onStart() {
        super.onStart()
        val dialog = permissionDialog
        // Closes a leftover permission dialog once the permissions were granted elsewhere, such as
        // in settings.
        if (dialog != null && RecorderUtils.hasMustPermissions(RecorderApplication.getContext())) {
            dialog.dismiss()
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d(logTag(), "onStop: ")
        // The island message is sent only when the main activity is not showing.
        if (!RecorderApplication.isMainActivityVisible) {
            sendLandMessage()
        }
        RecorderApplication.isOutScreenVisible = false
    }

    /**
     * Enabling fades from the current alpha to 1; disabling always starts from 1 and ends at 0.4.
     */
    private fun updateAddTagStatus(enable: Boolean) {
        Log.d(logTag(), "updateAddTagStatus: $enable")
        if (enable) {
            AnimationHelper.animateAlpha(binding.btnAddTag, binding.btnAddTag.alpha, 1F, 200).start()
        } else {
            AnimationHelper.animateAlpha(binding.btnAddTag, 1F, 0.4f, 200).start()
        }
    }

    private fun updateStopButton(start: Boolean) {
        Log.d(logTag(), "updateStopBtn: $start")
        if (start) {
            AnimationHelper.animateAlpha(binding.btnStop, 0F, 1F, 200).start()
        } else {
            // On stop, the add-tag button fades fully to 0 rather than being dimmed.
            AnimationHelper.animateAlpha(binding.btnAddTag, binding.btnAddTag.alpha, 0f, 200).start()
            AnimationHelper.animateAlpha(binding.btnStop, 1F, 0F, 200).start()
        }
    }


    /**
     * 根据传入的时间更新计时器，间隔不足1秒且未回退时不刷新
     *
     * @param time  更新的时间
     */
    private fun updateTime(time: Int) {
        // Example: with lastTime 1000, a time of 1999 keeps the label, 2000 updates it, and 300
        // also updates it because time went back.
        if (time < lastTime || time - lastTime >= 1000) {
            binding.timeText.text = TimeFormatter.format(this, time, shortDescription = true)
            lastTime = time
        }
    }

    private fun startRecording() {
        viewModel.startRecord()
    }

    private fun setAnimationPath(path: String) {

        // 判断两路动画是否一致，一致则不加载
        if (animationPath != null && path == animationPath) return
        animationPath = path

        loadAnimation(path)
    }

    private fun loadAnimation(path: String) {
        val lottieAnimationView = binding.btnRecord
        // Loads synchronously on the calling thread. When the result holds no composition, the
        // current one stays in place.
        val res = LottieCompositionFactory.fromAssetSync(lottieAnimationView.context, path)
        val composition = res?.value
        composition?.let {
            lottieAnimationView.setComposition(composition)
        }
    }

}
