package com.transsion.soundrecorder.language

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import sort.PinyinSortHelper
import java.io.Serializable

/**
 * Model class for language data including code and display name
 *
 * @property language The language code (e.g., "en", "zh")
 * @property country The country/language name (e.g., "English", "中文")
 */
@Keep
data class LanguageModel(
	@SerializedName("code")
	var language: String,
	@SerializedName("name")
	var country: String
) : Serializable, PinyinSortHelper.Sortable {

	/**
	 * Returns the display name of the language code
	 */
	fun getLanguageName(): String = language.languageDisplayName()

	/**
	 * Two models are equal when their language codes match, whatever their names, so sets and
	 * LiveData comparisons treat "en" with any display name as one language.
	 */
	override fun equals(other: Any?): Boolean {
		if (other == null) return false
		if (other is LanguageModel) {
			return other.language == this.language
		}
		return super.equals(other)
	}

	/**
	 * Hashes only the code, matching equals so models stay consistent as set members.
	 */
	override fun hashCode(): Int {
		return language.hashCode()
	}

	/**
	 * Pinyin sorting orders models by the stored name, not by the locale display name.
	 */
	override fun getString(): String {
		return country
	}

	fun isValid(): Boolean {
		return language.isNotEmpty()
	}
}
