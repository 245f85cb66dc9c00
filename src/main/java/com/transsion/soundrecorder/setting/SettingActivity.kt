/*
 * Shows the settings screen, whose one setting here is the recording format, picked between AAC
 * and AMR in a single-choice dialog. The view model reads and writes the stored format, and the
 * activity mirrors its label into the title text. A media receiver registered in initView and
 * unregistered in onDestroy resets the saved storage path and closes any open dialog on each
 * storage eject or mount. The dialog field is shared by the click handler, the receiver and
 * teardown, and is set to null whenever the code dismisses the dialog itself.
 */
package com.transsion.soundrecorder.setting

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.MenuItem
import androidx.activity.viewModels
import helper.FastClickGuard
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.base.BaseActivity
import com.transsion.soundrecorder.tracker.TrackEvents
import app.util.RecorderUtils
import dialog.AlertDialogHolder
import viewbinding.ScrollPanelBinding

class SettingActivity : BaseActivity<ScrollPanelBinding>(ScrollPanelBinding::inflate) {

    /**
     * Stays set after Cancel closes the dialog, since that button has no listener.
     */
    private var dialog: AlertDialogHolder? = null
    private val viewModel by viewModels<SettingViewModel>()

    /**
     * Lazy because getColor needs the activity's resources, which are not ready while fields are
     * built; the order matches the name and subtitle strings passed to buildColoredSpans.
     */
    private val colors by lazy {
        intArrayOf(
            getColor(R.color.os_text_primary_color),
            getColor(R.color.os_text_tertiary_color),
        )
    }
    /**
     * Text sizes in pixels, lazy for the same reason and ordered like colors.
     */
    private val dimens by lazy {
        intArrayOf(
            resources.getDimensionPixelSize(R.dimen.text_size_m),
            resources.getDimensionPixelSize(R.dimen.text_size_s),
        )
    }

    override fun initView() {
        Log.d(className, "initView")
        RecorderUtils.applyWindowTheme(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.scrollView.setup()
        setFormatText(viewModel.getFormatLabel())
        binding.infoLayout.setOnClickListener {
            if (!FastClickGuard.isFastClick()) showFormatDialog()
        }
        registerMediaReceiver()
        Log.d(className, "initView, end")
    }

    override fun getDialogs(): Array<AlertDialogHolder?> = arrayOf(dialog)

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerMediaReceiver in initView.
        unregisterReceiver(mediaReceiver)
        dialog?.dismiss()
        dialog = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private val mediaReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_MEDIA_EJECT, Intent.ACTION_MEDIA_MOUNTED -> {
                    viewModel.saveStoragePath()
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                        dialog = null
                    }
                }
            }
        }
    }

    private fun registerMediaReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT)
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED)
        // Mount and eject broadcasts carry a file: data URI, and a filter with no data scheme
        // never matches intents that carry data.
        intentFilter.addDataScheme("file")
        registerReceiver(mediaReceiver, intentFilter)
    }

    private fun showFormatDialog() {
        // Tests isShowing rather than null, so a dialog left in the field by Cancel does not block
        // a new one.
        if (dialog?.isShowing == true) return
        val arrays = arrayOf(
            RecorderUtils.buildColoredSpans(
                arrayOf(
                    getString(R.string.aac_format),
                    getString(R.string.record_format_subtitle_high),
                ), colors, dimens,
            ),
            RecorderUtils.buildColoredSpans(
                arrayOf(
                    getString(R.string.amr_format),
                    getString(R.string.record_format_subtitle_low),
                ), colors, dimens,
            ),
        )
        // Row 1 is preselected only for AMR; any other stored name, known or not, preselects AAC
        // at row 0.
        val index = if (AUDIO_AMR == viewModel.getFormatName()) 1 else 0
        dialog = AlertDialogHolder.Builder(this).setTitle(R.string.type_data_menu_item)
            .setSingleChoiceItems(arrays, index) { dialogInterface: DialogInterface, choice: Int ->
                var recordTypeText = getString(R.string.aac_format)
                // Unexpected rows fall back to AAC, and recordTypeText keeps the AAC label unless
                // row 1 was picked.
                val type = when (choice) {
                    0 -> {
                        TrackEvents.trackHighQuality()
                        AUDIO_AAC
                    }

                    1 -> {
                        TrackEvents.trackLowQuality()
                        recordTypeText = getString(R.string.amr_format)
                        AUDIO_AMR
                    }

                    else -> AUDIO_AAC
                }
                viewModel.setRecordFormat(type)
                setFormatText(recordTypeText)
                dialogInterface.dismiss()
                dialog = null
            }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun setFormatText(text: String?) {
        binding.titleText.setText(text)
    }

    companion object {
        private const val AUDIO_AAC = "audio/aac"
        private const val AUDIO_AMR = "audio/amr"

        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, SettingActivity::class.java)
            context.startActivity(intent)
        }
    }
}
