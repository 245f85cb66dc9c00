/*
 * Shows the playback detail panel for a selected recording: a scrolling amplitude waveform, an
 * elapsed-time label, and a list of tag start times that can be tapped to seek or removed. The
 * view model supplies waveform frames, positions and tag lists, and its LiveData drives the UI,
 * switching between a recognition progress panel and the tag list. A main-thread Handler polls the
 * playback position every 500 ms while the service is playing and highlights the matching tag.
 * That handler exists only between setupViews and onDestroyView, so position polling is inert
 * outside that window.
 */
package com.transsion.soundrecorder.play

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import anim.ListItemAnimator
import com.vellatro.soundrecorder.RecorderApplication
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.base.BaseFragment
import com.transsion.soundrecorder.base.StatusLiveData.LoadState
import com.transsion.soundrecorder.base.OnItemChildClickListener
import com.transsion.soundrecorder.base.OnItemClickListener
import com.transsion.soundrecorder.base.observeEventForScope
import com.transsion.soundrecorder.core.AudioAmplitudeCaptureAsync
import viewbinding.DetailPanelBinding
import com.transsion.soundrecorder.secondarywidget.view.AudioFrameView
import com.transsion.soundrecorder.secondarywidget.view.AudioAmplitude
import com.transsion.soundrecorder.tracker.TrackEvents
import com.transsion.soundrecorder.utils.getDimension
import com.transsion.soundrecorder.utils.getDimensionPixelSize
import com.transsion.soundrecorder.utils.isGone
import com.transsion.soundrecorder.utils.setGone
import com.transsion.soundrecorder.utils.setVisible
import com.transsion.widgetslib.util.dp2px
import com.transsion.widgetslib.util.isLargeScreen
import app.ui.ScreenUtils.setBottomMargin
import app.ui.ScreenUtils.setTopMargin
import scroll.ScrollbarHelper
import format.TimeFormatter
import app.util.RecorderUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Also acts as the Handler.Callback for its own handler, so queued tag-update messages are handled
 * in handleMessage on the main looper.
 */
class PlayFragment : BaseFragment<DetailPanelBinding>(DetailPanelBinding::inflate),
    Handler.Callback {

    /**
     * Created in setupViews and set to null in onDestroyView after its queue is cleared, so any
     * updateProgress call outside that span does nothing through the safe calls.
     */
    private var handler: Handler? = null
    private val viewModel: PlayViewModel by activityViewModels()
    private val tagAdapter = TagAdapter()
    /**
     * Amplitude capture reports progress and completion here; each progress tick schedules a
     * delayed waveform prepare, and completion seeks the waveform to the reported timestamp.
     */
    private val progressListener = object : AudioAmplitudeCaptureAsync.AmplitudeListener {
        override fun onProgressChanged(time: Int) {
            prepare()
        }

        override fun onCompleted(timestamp: Long) {
            binding.waveformView.seekTo(timestamp)
        }
    }

    companion object {
        private const val MSG_UPDATE_TAG = 255
        /**
         * Bottom margins in dp for the controls panel, indexed by display rotation 0 to 3; large
         * screens use the first array and other screens the second.
         */
        private val minMarginDp = intArrayOf(160, 142, 142, 142)
        private val maxMarginDp = intArrayOf(142, 94, 120, 94)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding.loadingView.release()
        binding.waveformView.clearData()
        // Dropping pending MSG_UPDATE_TAG messages stops the polling loop from touching the
        // binding after the view is gone.
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }


    override fun onPause() {
        super.onPause()
        // Playback resources in the view model are released whenever the fragment leaves the
        // foreground.
        viewModel.release()
    }


    override fun setupViews() {
        // UI Config
        handler = Handler(Looper.getMainLooper(), this)
        binding.run {
            elapsedText.text = getString(R.string.real_time_format,0,0,0)
            durationText.text = getString(R.string.timestamp_with_milli,0,0)
            waveformView.setOsType(RecorderUtils.isHiosOrItel)
            // The waveform pulls its frames and total duration from the view model on demand
            // instead of receiving them pushed.
            waveformView.setDataSource(object :AudioFrameView.FrameDataSource{
                override fun getFrames(time: Long): Array<AudioAmplitude> {
                   return viewModelOf.getWaveItems(time)
                }

                override fun getDuration(): Int {
                   return viewModelOf.getItemDuration()
                }

            })
            waveformView.setRefreshCallback(object :AudioFrameView.RefreshCallback{
                override fun onRefresh() {
                    refreshProgress()
                }

            })
            // Dragging the waveform seeks to the new position and then schedules a tag reselection
            // 500 ms later, unless one is already queued.
            waveformView.setScrollChangedCallback(object :AudioFrameView.ScrollChangedCallback{
                override fun onScrollChanged(position: Int) {
                    seek(position)
                    updateProgress(500)
                }

            })
            waveformView.scheduleDelayDraw()
            // Tag items are boxed Int start times, so the delegate is registered for Integer
            // rather than the primitive int class.
            tagAdapter.register(
                Int::class.javaObjectType, TagDelegate(
                    RecorderUtils.getThemeDimensionPixelSize(
                        context,
                        2130969371
                    )
                )
            )

            // Tapping a tag seeks to its start time, scrolls the waveform to the position the view
            // model now reports, and marks that row selected; out-of-range positions are ignored.
            tagAdapter.clickListener = (object :OnItemClickListener{
                override fun onItemClick(position: Int) {
                    val array = tagAdapter.items
                    if (position in array.indices) {
                        val item = array[position] as Int
                        seek(item)
                        val currentPosition = viewModelOf.getCurrentPosition()
                        binding.waveformView.scrollToPosition(currentPosition)
                        tagAdapter.selectPosition(position)
                    }
                }

            })
            // The child view click removes the tag whose id is stored at that row; the list itself
            // updates later through listChangeEvent.
            tagAdapter.childClickListener = (object :OnItemChildClickListener{
                override fun onItemChildClick(position: Int, view: View) {
                    if (position in 0 until tagAdapter.getItemCount()) {
                        val any = tagAdapter.items[position]
                        val id = any as Int
                       viewModelOf.removeAudioId(id)
                    }
                }

            })
            ScrollbarHelper.attach(itemList,0)
            itemList.setHasFixedSize(true)
            itemList.setItemAnimator(ListItemAnimator(true))
            itemList.adapter = tagAdapter

            // Switches from the controls panel to the tag list and stops playback before showing
            // the permission dialog.
            playButton.setOnClickListener {
                controlsLayout.setGone()
                itemList.setVisible()
                viewModelOf.stopPlayback()
                RecorderUtils.showStoragePermissionDialog(requireActivity())
            }
        }
        observeViewModel()
    }

    private fun observeViewModel() {
        viewModel.selectedItem.observeEventForScope(viewLifecycleOwner, className){
            binding.run {
                durationText.text = viewModelOf.getFormattedDuration()
                viewModelOf.startCaptureAmplitude(progressListener)
                val progress = viewModelOf.getPosition()
                // A position of 0 to 99 is treated as an unfinished recognition percentage and
                // shows the progress panel; any other value shows the tag list directly.
                if (progress in 0..99) {
                    showProgress(progress)
                } else {
                    showTagList()
                }
            }
        }
        // Player UI
        viewModel.isPlaying.observe(viewLifecycleOwner) { playing ->
            if (playing) {
                // Starting playback also starts the polling loop that keeps the selected tag in
                // step with the position.
                binding.waveformView.start()
                updateProgress()
            } else {
                binding.waveformView.stopRunning()
            }
        }

        // On true, the waveform is cleared and jumped to the position the playback service
        // reports.
        viewModel.playStatus.observe(this) {
            if (it) {
                binding.waveformView.reset()
                binding.waveformView.scrollToPosition(viewModelOf.getServicePosition())
            }
        }
        // Tag List
        viewModel.selectionList.observe(viewLifecycleOwner) { selections ->
            tagAdapter.items = selections
            tagAdapter.notifyDataSetChanged()
        }

        viewModel.listChangeEvent.observe(viewLifecycleOwner) { event ->
            tagAdapter.items = event.tags
            // Rows from the changed index onward are rebound for updateCount items so their
            // contents follow the insert or removal; updateProgress(0) then reselects the current
            // tag without the usual delay.
            if (event.isAdd) {
                tagAdapter.notifyItemInserted(event.index)
            } else {
                tagAdapter.notifyItemRemoved(event.index)
            }
            tagAdapter.notifyItemRangeChanged(event.index, event.updateCount)
            updateProgress(0)
            binding.waveformView.refreshFrames()
            // With at most three tags the list is asked to lay out again, as fixed-size mode does
            // not resize it on item changes.
            if (tagAdapter.getItemCount() in 0..3) {
                binding.itemList.requestLayout()
            }
        }

        viewModel.recognizeProgress.observe(viewLifecycleOwner) { progress ->
            if (progress == null || progress != 100) {
                showProgress(progress)
            } else {
                binding.run {
                    controlsLayout.setGone()
                    itemList.setVisible()
                }
            }
        }

        viewModel.transTexts.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                LoadState.Success -> showTagList()
                LoadState.Error -> showTagList()
                else -> {}
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshProgress()
    }


    // Selects the last tag whose start time has been reached by playback
    override fun handleMessage(msg: Message): Boolean {
       when (msg.what) {
            MSG_UPDATE_TAG -> {
                val position = viewModelOf.getCurrentPosition()
                var foundTag = false
                for (i in tagAdapter.getItemCount() - 1 downTo 0) {
                    val item = tagAdapter.items[i]
                    val startTime = item as Int
                    if (position >= startTime) {
                        foundTag = true
                        if (tagAdapter.selectPosition(i)) {
                            val manager = binding.itemList.layoutManager as LinearLayoutManager
                            manager.scrollToPositionWithOffset(i, 0)
                            TrackEvents.trackList()
                        }
                        break
                    }
                }
                if (!foundTag) {
                    if (tagAdapter.clearSelection()) {
                        binding.itemList.smoothScrollToPosition(0)
                        TrackEvents.trackList()
                    }
                }

                if (viewModelOf.isServicePlaying()) {
                    updateProgress()
                }
                return true
            }

            else -> return true
        }
    }


    /**
     * Updates the view model's position and the elapsed label together; the waveform is scrolled
     * separately by callers.
     */
    private fun seek(position: Int) {
        viewModelOf.setPosition(position)
        updateTimeText(position)
    }

    /**
     * Waits 400 ms before preparing the waveform and re-syncing its scroll and time label; a new
     * coroutine is launched for every progress tick.
     */
    private fun prepare() {
        lifecycleScope.launch {
            delay(400)
            binding.waveformView.prepare()
            refreshProgress()
        }
    }

    private fun refreshProgress() {
        val position = this@PlayFragment.viewModelOf.getCurrentPosition()
        binding.waveformView.scrollToPosition(position)
        updateTimeText(position)
    }

    /**
     * Showing the panel, hiding the list and fixing its margin happen only on the first switch
     * from hidden; later calls only replace the percentage text.
     */
    private fun showProgress(progress: Int) {
        binding.run {
            if (controlsLayout.isGone()) {
                itemList.setGone()
                loadingView.setPlaying(false)
                controlsLayout.setVisible()
                updateMarginAutomatic()
            }
            statusText.text =
                getString(R.string.progress_recognize, progress as Any)
        }
    }

    /**
     * The margin depends on rotation and screen size. For example, rotation 1 on a large screen
     * uses minMarginDp[1] = 142 dp, and on other screens maxMarginDp[1] = 94 dp. The result is
     * converted to pixels. Nothing happens while the panel is not visible.
     */
    private fun updateMarginAutomatic() {
        if (binding.controlsLayout.visibility != View.VISIBLE) {
            return
        }

        val params = binding.controlsLayout.layoutParams as ViewGroup.MarginLayoutParams
        val rotation = windowManager.defaultDisplay.rotation


        val isWideScreen = binding.controlsLayout.context.isLargeScreen

        val marginInDp = if (isWideScreen) minMarginDp[rotation] else maxMarginDp[rotation]


        params.bottomMargin = binding.controlsLayout.context.dp2px(marginInDp)

        binding.controlsLayout.layoutParams = params
    }

    /**
     * Only one MSG_UPDATE_TAG is kept in the queue, so repeated calls before it fires do not
     * shorten or stack the delay.
     */
    private fun updateProgress(delayMillis: Long = 500) {
        if (handler?.hasMessages(MSG_UPDATE_TAG) == true) {
            return
        }
        handler?.sendMessageDelayed(Message.obtain(handler, MSG_UPDATE_TAG), delayMillis)
    }

    private fun updateTimeText(position: Int) {
        // Callbacks from the waveform and coroutines can arrive after the fragment is detached,
        // when getApplication and the label are no longer usable.
        if (!isAdded) {
            return
        }
        binding.elapsedText.text = TimeFormatter.format(viewModelOf.getApplication<Application>(),
            position, true)
    }

    private val viewModelOf: PlayViewModel
        get() = viewModel

    /**
     * The window manager comes from the application context and is looked up once, on the first
     * margin update.
     */
    private val windowManager: WindowManager by lazy {
        RecorderApplication.app()
            .getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    private fun showTagList() {
        binding.controlsLayout.setGone()
        binding.itemList.setVisible()
    }


    /**
     * On a configuration change, tag rows are rebound, the panel margin is recomputed for the new
     * rotation, and the text size and margins are reloaded from resources that may differ in the
     * new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        tagAdapter.notifyDataSetChanged()
        updateMarginAutomatic()
        context?.run {
            binding.elapsedText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getDimension(R.dimen.time_right_view_text_size_unit_px))
            setTopMargin(binding.elapsedText, getDimensionPixelSize(R.dimen.time_end_visible))
            setTopMargin(binding.waveformView, getDimensionPixelSize(R.dimen.play_wave_margin_top))
            setBottomMargin(binding.itemList, getDimensionPixelSize(R.dimen.play_tag_margin_bottom))
        }
    }

}
