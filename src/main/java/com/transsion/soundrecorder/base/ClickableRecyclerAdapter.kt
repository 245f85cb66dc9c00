/*
 * MultiTypeAdapter that attaches a click listener to each created view holder, on the item view or
 * on its first child, and sends the clicked position to clickListener.
 */
package com.transsion.soundrecorder.base

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.MultiTypeAdapter

/**
 * 自带条目点击事件的 RecyclerAdapter
 *
 * @param clickOnChild 点击区域在子View
 */
open class ClickableRecyclerAdapter(
    private val clickOnChild: Boolean = false
) :
    MultiTypeAdapter() {
    var clickListener: OnItemClickListener? = null
    var childClickListener: OnItemChildClickListener? = null

    private fun onChildClick(vh: RecyclerView.ViewHolder, view: View) {
        clickListener?.onItemClick(vh.bindingAdapterPosition)
    }

    /**
     * 点击条目
     */
    private fun onItemClick(vh: RecyclerView.ViewHolder, view: View) {
        // The position is read at click time, so it tracks later moves and can be NO_POSITION (-1)
        // for a removed item.
        clickListener?.onItemClick(vh.bindingAdapterPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh = super.onCreateViewHolder(parent, viewType)
        if (clickOnChild) {
            // Requires itemView to be a ViewGroup with at least one child; otherwise the cast or
            // setOnClickListener throws.
            val child = (vh.itemView as ViewGroup).getChildAt(0)
            child.setOnClickListener { onChildClick(vh, it) }
        } else {
            vh.itemView.setOnClickListener { onItemClick(vh, it) }
        }
        return vh
    }

}
