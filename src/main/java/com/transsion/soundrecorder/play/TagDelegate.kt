/*
 * Binds marker rows. Each row shows a numbered label and a time formatted from its Int item, with
 * a check state taken from the owning TagAdapter's selection. A full bind sets both texts and the
 * check state, then rewrites the width and side margins. A payload update only renumbers the row
 * and refreshes its check state. Taps on the icon button are forwarded to the adapter's child
 * click listener with the current position. fallbackWidth becomes each holder's baseSpacing, which
 * is used as the side margin on non-tablet devices.
 */
package com.transsion.soundrecorder.play

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewBinder
import com.transsion.soundrecorder.R
import app.util.RecorderUtils
import format.TimeFormatter
import viewbinding.ToggleRowBinding

/**
 * 标签视图的代理类，负责创建和绑定标签的ViewHolder。
 * 继承自ItemViewBinder，用于处理数据绑定和视图的创建。
 */
class TagDelegate(
    private val fallbackWidth: Int
) : ItemViewBinder<Int, TagDelegate.TagViewHolder>() {

    /**
     * 绑定视图数据的方法
     *
     * @param holder 用于持有视图的ViewHolder
     * @param data 包含要显示数据的数据模型对象
     */
    override fun onBindViewHolder(holder: TagViewHolder, data: Int) {
        holder.bind(data)
    }

    /**
     * 负载为空时进行完整绑定，否则仅更新序号
     *
     * @param holder 用于持有视图的ViewHolder
     * @param item 包含要显示数据的数据模型对象
     * @param payloads 需要更新的数据部分的列表
     */
    override fun onBindViewHolder(holder: TagViewHolder, item: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            holder.bind(item)
        } else {
            holder.refreshIndex()
        }
    }

    /**
     * 创建并返回一个TagViewHolder实例
     *
     * @param inflater 用于加载布局的LayoutInflater实例
     * @param container 父容器，ViewHolder的视图将被添加到此父容器中
     * @return 一个TagViewHolder实例
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, container: ViewGroup): TagViewHolder {
        val itemBinding = ToggleRowBinding.inflate(inflater, container, false)
        return TagViewHolder(itemBinding, fallbackWidth)
    }

    /**
     * 标签视图的ViewHolder类，用于持有并管理列表项的视图
     */
    class TagViewHolder(
        private val binding: ToggleRowBinding,
        private val baseSpacing: Int
    ) : RecyclerView.ViewHolder(binding.root) {

        private var tagAdapter: TagAdapter? = null

        init {
            // tagAdapter is set on the first bind or refresh, so a tap before then reaches no
            // listener.
            binding.iconButton.setOnClickListener { onItemClicked(it) }
        }

        private fun onItemClicked(view: View) {
            tagAdapter?.childClickListener?.onItemChildClick(bindingAdapterPosition, view)
        }

        /** 根据当前的选中位置更新选项的选中状态 */
        private fun updateCheckState() {
            val selectedPosition = tagAdapter?.getSelectedPosition()
            // With no adapter, selectedPosition is null and never equals a position, so the row
            // shows unchecked. A stored -1 likewise matches no row.
            val isSelected = selectedPosition == bindingAdapterPosition

            binding.optionOne.setChecked(isSelected)
            binding.optionTwo.setChecked(isSelected)
            binding.iconButton.isSelected = isSelected
        }

        /**
         * 调整视图的宽度和边距
         */
        private fun applyConstraints() {
            val constraintSet = ConstraintSet()
            // Starts from the root's current constraints and changes only the width and the start
            // and end margins before writing them back.
            constraintSet.clone(binding.root)
            constraintSet.constrainWidth(R.id.root_layout, RecorderUtils.getFloatResource(R.dimen.toggle_layout_width).toInt())

            // The margin is 0 when RecorderUtils.isTabletDevice() returns true. Otherwise
            // baseSpacing is used on both sides.
            val margin =
                (if (RecorderUtils.isTabletDevice()) 0 else baseSpacing)
            constraintSet.setMargin(R.id.root_layout, ConstraintSet.START, margin)
            constraintSet.setMargin(R.id.root_layout, ConstraintSet.END, margin)

            constraintSet.applyTo(binding.root)
        }

        /** 获取标签文本 */
        fun getSignText(index: Int): String {
            return binding.root.context.getString(R.string.sign, index)
        }

        /**
         * 绑定数据到TagViewHolder的方法
         *
         * @param data 包含要显示数据的数据模型对象
         */
        fun bind(data: Int) {
            if (tagAdapter == null) {
                tagAdapter = bindingAdapter as TagAdapter
            }

            // The number comes from the row position and is 1-based: position 0 is labelled with
            // 1. The item value only supplies the time text.
            binding.optionOne.text = getSignText(bindingAdapterPosition + 1)
            binding.optionTwo.text = TimeFormatter.format(binding.root.context, data, true)

            updateCheckState()
            applyConstraints()
        }

        /** 更新当前项的序号文本，并同步选中状态 */
        fun refreshIndex() {
            if (tagAdapter == null) {
                tagAdapter = bindingAdapter as TagAdapter
            }
            // Payload updates skip bind, so renumbering here keeps labels right after rows shift.
            // The time text and constraints stay as they were last bound.
            binding.optionOne.text = getSignText(bindingAdapterPosition + 1)
            updateCheckState()
        }
    }
}
