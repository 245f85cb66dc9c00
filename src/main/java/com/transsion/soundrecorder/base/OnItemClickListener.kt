/*
 * Callback ClickableRecyclerAdapter invokes with the clicked item's adapter position.
 */
package com.transsion.soundrecorder.base

interface OnItemClickListener{

    fun onItemClick(position:Int)
}
