/*
 * Opens one RecorderItem in a ViewPager2 whose pages come from PlayPagerAdapter, with
 * InkPageIndicator dots following the pager. The buttons and the play label go through
 * PlayViewModel, which is given the item and rechecks it on each resume. The companion builds
 * either the launching Intent or a notification PendingIntent.
 */
package com.transsion.soundrecorder.play

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.activity.viewModels
import androidx.viewpager2.widget.ViewPager2
import app.recording.RecorderItem
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.base.BaseActivity
import com.transsion.soundrecorder.base.observeEventForScope
import viewbinding.PlayPagerBinding

/**
 * The full player: the recording's pages (player, transcript) in a pager, with mark, play/pause
 * and share below. The item comes in the "play_data" extra.
 */
class PlayActivity : BaseActivity<PlayPagerBinding>(PlayPagerBinding::inflate) {

    private val viewModel: PlayViewModel by viewModels()

    override fun initView() {
        // The as? cast turns a missing or wrongly typed extra into null, which closes the screen
        // instead of throwing.
        val item = intent.getSerializableExtra(EXTRA_PLAY_DATA) as? RecorderItem
        if (item == null) {
            finish()
            return
        }
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }
        title = item.title
        binding.pager.adapter = PlayPagerAdapter(this, true)
        // The indicator hides itself when the adapter has one page or fewer.
        binding.pageIndicator.pageCount = binding.pager.adapter!!.itemCount
        binding.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                binding.pageIndicator.selectedPage = position
            }
        })
        // These buttons do not turn pages: previous calls locateCurrentItem and next shares the
        // audio.
        binding.previousButton.setOnClickListener { viewModel.locateCurrentItem() }
        binding.playButton.setOnClickListener { viewModel.togglePlayback() }
        binding.nextButton.setOnClickListener { viewModel.shareAudio(this) }
        viewModel.isPlaying.observe(this) { playing ->
            binding.playButton.setText(if (playing) R.string.play_pause else R.string.play_play)
        }
        // The connection outlives this screen: an end reported before it opened must not close it.
        viewModel.finishEvent.value?.getContentIfNotHandled(className)
        // Because any pending event was just marked handled for className, only events sent after
        // this point call finish.
        viewModel.finishEvent.observeEventForScope(this, className) { finish() }
        // The view model survives configuration changes, so after a rotation it keeps the item it
        // already holds rather than taking the intent's item.
        if (viewModel.recorderItem == null) {
            viewModel.setRecorderItem(item)
        }
        // Index 1 is the second page, and the page-count check keeps a one-page pager from being
        // sent there.
        if (intent.getBooleanExtra(EXTRA_COMPLETE, false) && binding.pageIndicator.pageCount > 1) {
            binding.pager.currentItem = 1
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.checkRecorderItem()
    }

    companion object {
        private const val EXTRA_PLAY_DATA = "play_data"
        private const val EXTRA_COMPLETE = "is_complete"

        @JvmStatic
        fun start(context: Context, item: RecorderItem) {
            val intent = Intent(context, PlayActivity::class.java).putExtra(EXTRA_PLAY_DATA, item)
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /** Opens the item from a notification; [isComplete] turns to the transcript page. */
        @JvmStatic
        fun createPendingIntent(context: Context, item: RecorderItem, isComplete: Boolean): PendingIntent {
            val intent = Intent(context, PlayActivity::class.java)
                .putExtra(EXTRA_PLAY_DATA, item)
                .putExtra(EXTRA_COMPLETE, isComplete)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The request code comes from the item id, so each item gets its own PendingIntent and
            // UPDATE_CURRENT refreshes its extras. The toInt call keeps only the low 32 bits of
            // the id.
            return PendingIntent.getActivity(context, item.id.toInt(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }
}
