/*
 * Inflates checked-item rows for LanguageModel entries and labels each with the locale display
 * name of its code rather than its stored name. A row is checked only when its model equals the
 * selectedModel of the owning LanguageAdapter.
 */
package com.transsion.soundrecorder.language

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewBinder
import viewbinding.CheckedItemBinding

/**
 * ViewBinder for LanguageModel
 */
class LanguageModelBinder : ItemViewBinder<LanguageModel, LanguageModelBinder.ViewHolder>() {

	override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
		val binding = CheckedItemBinding.inflate(inflater, parent, false)
		return ViewHolder(binding)
	}

	override fun onBindViewHolder(holder: ViewHolder, item: LanguageModel) {
		holder.bindLanguage(item)
	}

	/**
	 * ViewHolder for Language Model
	 */
	class ViewHolder(
		private val binding: CheckedItemBinding
	) : RecyclerView.ViewHolder(binding.root) {

		/**
		 * Resolved from bindingAdapter on first bind and cached; the cast requires the holder to
		 * sit in a LanguageAdapter.
		 */
		private var languageAdapter: LanguageAdapter? = null

		fun bindLanguage(languageModel: LanguageModel) {
			if (languageAdapter == null) {
				this@ViewHolder.languageAdapter = bindingAdapter as LanguageAdapter
			}

			// Set display text to language name
			binding.checkedLabel.text = languageModel.language.languageDisplayName()

			// Set checked state
			val isSelected = languageAdapter?.selectedModel == languageModel
			// Equality compares language codes only, so "en" with any name matches a selected
			// "en"; the state is written only when it changes.
			if (binding.checkedLabel.isChecked != isSelected) {
				binding.checkedLabel.isChecked = isSelected
			}
		}
	}
}
