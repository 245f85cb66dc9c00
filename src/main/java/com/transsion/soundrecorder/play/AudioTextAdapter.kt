/*
 * Holds the selected row index and the display mode, which each transcription row reads back when
 * it is bound. A selection change fully rebinds only the old and new rows. A mode change fully
 * rebinds all rows, while refreshAll sends payload 1 to every row.
 */
package com.transsion.soundrecorder.play

import com.transsion.soundrecorder.base.ClickableRecyclerAdapter

class AudioTextAdapter : ClickableRecyclerAdapter() {

    /** 当前选中项索引，-1 表示无选中 */
    private var selectedPosition = -1

    /** 列表显示模式：1 仅显示原文，2 仅显示译文，3 同时显示原文和译文 */
    private var selectMode = 1

    /** 刷新全部 Item */
    fun refreshAll() {
        // With payload 1, the row binder only clears text focus and leaves text, styling and
        // visibility untouched.
        notifyItemRangeChanged(0, itemCount, 1)
    }

    /** 取消当前选中项 */
    fun clearSelection(): Boolean {
        val old = selectedPosition
        if (old == -1) return false
        selectedPosition = -1
        notifyItemChanged(old)
        return true
    }

    /** 选中指定位置 */
    fun selectPosition(position: Int): Boolean {
        val old = selectedPosition
        // Selecting the row that is already selected returns false and notifies nothing.
        if (old == position) return false
        if (old == -1) {
            selectedPosition = position
            notifyItemChanged(position)
        } else {
            selectedPosition = position
            notifyItemChanged(position)
            notifyItemChanged(old)
        }
        return true
    }

    /** 获取当前选中项索引 */
    fun getSelectedPosition(): Int = selectedPosition

    /** 获取当前列表显示模式 */
    fun getSelectMode(): Int = selectMode

    /**
     * 设置列表显示模式（1: 仅原文，2: 仅译文，3: 原文和译文）
     */
    fun setSelectMode(mode: Int) {
        selectMode = mode
        notifyItemRangeChanged(0, itemCount)
    }
}
