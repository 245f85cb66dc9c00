/*
 * Supplies ViewPager2 pages: a PlayFragment at position 0 and a TranslationFragment at any other
 * position. The page count is chosen from showTranscript.
 */
package com.transsion.soundrecorder.play

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.vellatro.soundrecorder.widget.WidgetThemeHelper

class PlayPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val showTranscript: Boolean
) : FragmentStateAdapter(fragmentActivity) {

    /** 返回页面数量，showTranscript 为 true 时为2页，否则为1页 */
    override fun getItemCount(): Int = WidgetThemeHelper.selectByFlag(showTranscript, 2, 1)

    /**
     * 根据位置创建对应的Fragment
     *
     * @param position 页面位置
     * @return 对应位置的Fragment实例
     */
    override fun createFragment(position: Int): Fragment = if (position == 0) {
        // A new fragment instance is created on every call.
        PlayFragment()
    } else {
        TranslationFragment()
    }
}
