package com.transsion.soundrecorder.language

import android.content.Context
import android.text.TextUtils
import com.transsion.soundrecorder.utils.SystemUtils
import sort.PinyinSortHelper
import app.util.ThreadRunner

/**
 * Manager holding the current language and the pinyin sort helper
 */
object LanguageManager {
	/**
	 * Written on a background thread and read without synchronisation, so readers may see null
	 * until setup finishes.
	 */
	private var languageHelper: PinyinSortHelper? = null
	private var currentLanguage = ""

	/**
	 * Get the pinyin sort helper instance
	 */
	val helper: PinyinSortHelper?
		get() = languageHelper

	/**
	 * Setup language resources in background thread
	 */
	private fun setup(context: Context) {
		ThreadRunner.getInstance().execute {
			initialize(context)
		}
	}

	/**
	 * Initialize language helper and information
	 */
	private fun initialize(context: Context) {
		// The language is stored before the helper is built; a locale check during setup may
		// compare against the new value while the helper is still old or null.
		currentLanguage = SystemUtils.getLanguage(context)
		languageHelper = PinyinSortHelper(context)
	}

	/**
	 * Initialize languages
	 */
	@JvmStatic
	fun init(context: Context) {
		setup(context)
	}

	/**
	 * Reinitialize languages if locale has changed
	 */
	@JvmStatic
	fun reinitIfLocaleChanged(context: Context) {
		val newLanguage = SystemUtils.getLanguage(context)
		// TextUtils.equals handles null values, and the check compares against the language
		// recorded at the last completed initialize.
		if (!TextUtils.equals(currentLanguage, newLanguage)) {
			setup(context)
		}
	}
}
