/*
 * ViewPager that plays a swap animation between the old and new child when a page change is not
 * smooth.
 */
package com.transsion.widgetslib.view

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager
import com.transsion.widgetslib.util.ViewTransitionHelper

class OSViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        // For a smooth scroll prev is unused; otherwise the current page is captured before the
        // switch changes it.
        val prev = if (smoothScroll) 0 else currentItem
        super.setCurrentItem(item, smoothScroll)
        if (!smoothScroll) {
            if (prev == item) return
            // Page numbers are used directly as child indexes. Going from page 2 to page 0 swaps
            // child 2 with child 0, and a missing child means no animation.
            val prevChild = getChildAt(prev)
            val newChild = getChildAt(item)
            if (prevChild != null && newChild != null) {
                ViewTransitionHelper.animateSwap(prevChild, newChild)
            }
        }
    }

    /**
     * The one-argument form always takes the non-smooth path, so it animates too.
     */
    override fun setCurrentItem(item: Int) = setCurrentItem(item, false)

}
