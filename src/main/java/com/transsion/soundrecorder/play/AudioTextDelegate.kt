/*
 * Binds one transcription entry into a selectable row that shows the original text, a time, the
 * translation language and the translated text. Each holder fetches its owning AudioTextAdapter on
 * its first bind. It then reads the selection index and display mode from that adapter to pick
 * colors, typefaces and which views are visible. Taps on the two text views are forwarded to the
 * adapter's child click listener with the row's current position. An update that carries any
 * payload skips all of this and only drops focus from the text views.
 */
package com.transsion.soundrecorder.play

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewBinder
import com.vellatro.soundrecorder.RecorderApplication
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.language.languageDisplayName
import com.transsion.soundrecorder.utils.isGone
import com.transsion.soundrecorder.utils.setGone
import com.transsion.soundrecorder.utils.setInvisible
import com.transsion.soundrecorder.utils.setVisible
import com.transsion.speechrecognizeservice.AudioText
import viewbinding.SelectableTextBinding

class AudioTextDelegate : ItemViewBinder<AudioText, AudioTextDelegate.AudioTextViewHolder>() {

    /**
     * 绑定视图数据
     *
     * @param holder ViewHolder实例，用于绑定数据到视图
     * @param data   数据模型对象，包含要显示的数据
     */
    override fun onBindViewHolder(holder: AudioTextViewHolder, data: AudioText) {
        holder.bind(data)
    }

    /**
     * 绑定ViewHolder方法，处理局部更新
     *
     * @param holder   ViewHolder实例，用于绑定数据到视图
     * @param item     数据模型对象，包含要显示的数据
     * @param payloads 局部更新的负载数据列表，非空时仅清除文本焦点
     */
    override fun onBindViewHolder(holder: AudioTextViewHolder, item: AudioText, payloads: List<Any>) {
        // An empty payload list means a full rebind. Any non-empty payload, such as the 1 sent by
        // AudioTextAdapter.refreshAll, leaves content and styling as they were.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, item)
        } else {
            holder.clearTextFocus()
        }
    }

    /**
     * 创建ViewHolder的方法
     *
     * @param inflater  用于加载视图布局的Inflater实例
     * @param container 父容器，指定ViewHolder的视图将要附加到的父容器
     * @return 创建好的ViewHolder实例，用于绑定和显示数据
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, container: ViewGroup): AudioTextViewHolder {
        val itemBinding = SelectableTextBinding.inflate(inflater, container, false)
        return AudioTextViewHolder(itemBinding)
    }

    class AudioTextViewHolder(private val binding: SelectableTextBinding)
        : RecyclerView.ViewHolder(binding.root) {

        // 在 bind() 中懒加载获取的 adapter
        private var adapter: AudioTextAdapter? = null

        // 颜色资源
        private val secondaryColor: Int
        private val primaryColor: Int
        private val highlightColor: Int

        /**
         * Colors are resolved once per holder from its own context, so each rebind only applies
         * cached values.
         */
        init {
            secondaryColor = itemView.context.getColor(R.color.tag_tv_color)
            primaryColor = itemView.context.getColor(R.color.main_tv_color)
            highlightColor = itemView.context.getColor(R.color.highlight_tv_color)

            binding.nameText.setOnClickListener { onTextClicked(it) }
            binding.summaryText.setOnClickListener { onTransTextClicked(it) }
        }

        private fun onTextClicked(view: View) {
            // The adapter stays null until the first bind, so a tap before then reaches no
            // listener. bindingAdapterPosition is read at tap time, so it gives the row's current
            // position.
            adapter?.childClickListener?.onItemChildClick(bindingAdapterPosition, view)
        }

        private fun onTransTextClicked(view: View) {
            adapter?.childClickListener?.onItemChildClick(bindingAdapterPosition, view)
        }

        /** 清除两个文本框的焦点 */
        fun clearTextFocus() {
            binding.nameText.clearFocus()
            binding.summaryText.clearFocus()
        }

        /**
         * 绑定数据
         *
         * @param audioText 包含原文和译文的数据对象
         */
        fun bind(audioText: AudioText) {
            // 懒加载获取 adapter
            if (adapter == null) {
                // The cast only succeeds when this binder is attached to an AudioTextAdapter, and
                // the result is kept for later binds and taps.
                adapter = bindingAdapter as AudioTextAdapter
            }

            val u = binding
            val adapter = adapter
            // A row is selected only when its current position equals the adapter's index. With no
            // selection the index is -1, which matches no position.
            val selected = adapter != null && bindingAdapterPosition == adapter.getSelectedPosition()
            val isDone = audioText.hasTransText()
            // Falls back to mode 1 when no adapter is available.
            val mode = adapter?.getSelectMode() ?: 1

            // 修复 TextView 可能存在的选中状态异常
            u.nameText.fixTextSelection()
            // Like nameText above, this view has selectability turned off and then back on in a
            // posted task, on every bind including rebinds of recycled rows.
            u.summaryText.fixTextSelection()

            // 根据选中状态设置原文、时间、译文语言和译文的样式
            if (selected) {
                u.nameText.setTextColor(highlightColor)
                u.nameText.setTypeface(Typeface.DEFAULT_BOLD)
                u.dateText.setTextColor(highlightColor)
                // The translation language and translated text views are restyled only when the
                // entry has a translation.
                if (isDone) {
                    u.timeText.setTextColor(highlightColor)
                    u.summaryText.setTypeface(Typeface.DEFAULT_BOLD)
                    u.summaryText.setTextColor(highlightColor)
                }
            } else {
                u.nameText.setTypeface(Typeface.DEFAULT)
                u.nameText.setTextColor(primaryColor)
                u.dateText.setTextColor(secondaryColor)
                if (isDone) {
                    u.timeText.setTextColor(secondaryColor)
                    u.summaryText.setTypeface(Typeface.DEFAULT)
                    u.summaryText.setTextColor(primaryColor)
                }
            }

            // 设置文本内容
            u.nameText.setText(RecorderApplication.app().getString(R.string.mark_one_text_rtl, audioText.text))
            // formatTimeStr may compute the time string from the timestamp and store it on the
            // entry when it is empty or "00:00".
            u.dateText.text = formatTimeStr(audioText)

            if (isDone) {
                if (u.timeText.isGone()) {
                    u.timeText.setVisible()
                    u.summaryText.setVisible()
                }
                val transLanguage = audioText.transLanguage
                u.timeText.text = transLanguage.languageDisplayName()
                u.summaryText.setText(
                    RecorderApplication.app().getString(R.string.mark_one_text_rtl, audioText.transText)
                )
            } else {
                // Without a translation, both translation views are cleared so that a recycled row
                // shows no leftover text.
                u.timeText.text = ""
                u.summaryText.text = ""
            }

            // 重置所有 TextView 的可见性
            u.nameText.setGone()
            u.timeText.setGone()
            u.summaryText.setGone()

            // Because all three views were hidden just above, a mode value outside 1 to 3 leaves
            // the row with no text visible.
            when (mode) {
                1 -> { // 仅显示原文
                    u.nameText.setVisible()
                    u.timeText.setGone()
                    u.summaryText.setGone()
                }
                2 -> { // 仅显示译文
                    u.nameText.setGone()
                    u.timeText.setGone()
                    u.summaryText.setVisible()
                }
                3 -> { // 同时显示原文和翻译
                    u.nameText.setVisible()
                    u.timeText.setVisible()
                    u.summaryText.setVisible()
                }
            }

            // 第一项不显示分隔线
            if (bindingAdapterPosition == 0) {
                u.containerLayout.setInvisible()
            } else {
                u.containerLayout.setVisible()
            }
        }
    }
}
