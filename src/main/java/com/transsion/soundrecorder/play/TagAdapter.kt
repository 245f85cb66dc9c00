/*
 * Tracks which marker row is selected and notifies only the rows whose selection changed. Every
 * notify here carries payload 15, so TagDelegate takes its partial path and refreshes the number
 * and check state instead of doing a full bind.
 */
package com.transsion.soundrecorder.play

import com.transsion.soundrecorder.base.ClickableRecyclerAdapter

class TagAdapter : ClickableRecyclerAdapter(true) {

    companion object {
        /** 局部刷新时使用的 payload */
        private const val PAYLOAD = 15
    }

    /** 当前选中项索引，-1 表示无选中 */
    private var selectedPosition = -1

    /**
     * 取消当前选中项
     *
     * @return 如果之前有选中项则返回 true，否则返回 false
     */
    fun clearSelection(): Boolean {
        val old = selectedPosition
        if (old == -1) return false
        selectedPosition = -1
        notifyItemChanged(old, PAYLOAD)
        return true
    }

    /**
     * 选中指定位置
     *
     * @param position 要选中的位置
     * @return 如果选中了新项则返回 true，否则返回 false
     */
    fun selectPosition(position: Int): Boolean {
        val old = selectedPosition
        // Reselecting the current row returns false without notifying. Otherwise, the new row and
        // the previously selected row, if there was one, are both redrawn.
        if (old == position) return false
        if (old == -1) {
            selectedPosition = position
            notifyItemChanged(position, PAYLOAD)
        } else {
            selectedPosition = position
            notifyItemChanged(position, PAYLOAD)
            notifyItemChanged(old, PAYLOAD)
        }
        return true
    }

    /** 获取当前选中项索引 */
    fun getSelectedPosition(): Int = selectedPosition
}
