package com.transsion.soundrecorder.language

import java.util.Locale

/**
 * Extension function to get display name for a language code
 * Returns the locale's display name in the default locale, or "" for an empty code
 */
fun String.languageDisplayName(): String {
	// An empty tag would still give a Locale, so it is cut off here and gives an empty name.
	if (isEmpty()) return ""

	// Get display name from Locale
	val locale = Locale.forLanguageTag(this)
	// The name is in the device's default locale, so it changes when the system language changes.
	return locale.getDisplayName()
	
}
