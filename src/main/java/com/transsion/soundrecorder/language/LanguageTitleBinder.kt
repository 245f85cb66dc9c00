/*
 * Binds plain String items to text-item rows: onCreateViewHolder inflates the row layout and
 * onBindViewHolder hands the string to the holder, which copies it unchanged into the row's label.
 */
package com.transsion.soundrecorder.language

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewBinder
import viewbinding.TextItemBinding

/**
 * ViewBinder for Language Title
 */
class LanguageTitleBinder : ItemViewBinder<String, LanguageTitleBinder.ViewHolder>() {

	override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
		// Passing false leaves attaching the row to the RecyclerView.
		val binding = TextItemBinding.inflate(inflater, parent, false)
		return ViewHolder(binding)
	}

	override fun onBindViewHolder(holder: ViewHolder, item: String) {
		holder.bindTitle(item)
	}

	/**
	 * ViewHolder for Language Title
	 */
	class ViewHolder(
		private val binding: TextItemBinding
	) : RecyclerView.ViewHolder(binding.root) {

		fun bindTitle(title: String) {
			binding.labelText.text = title
		}
	}
}
