/*
 * Holds the translation header's state and languages; each language is kept both as a property and
 * as LiveData, and both are set together so they match.
 */
package com.transsion.soundrecorder.play

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.transsion.soundrecorder.language.LanguageModel

class TranslationViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts at 1, so the header has a state before any setState.
     */
    val stateLiveData = MutableLiveData<Int>().also { it.value = 1 }

    val sourceLanguageLiveData = MutableLiveData<LanguageModel>()

    val targetLanguageLiveData = MutableLiveData<LanguageModel>()

    var sourceLanguage: LanguageModel? = null
        private set

    var targetLanguage: LanguageModel? = null
        private set

    /**
     * Null clears the language, and observers receive null.
     */
    fun updateSourceLanguage(languageModel: LanguageModel?) {
        sourceLanguage = languageModel
        sourceLanguageLiveData.value = languageModel
    }

    fun updateTargetLanguage(languageModel: LanguageModel?) {
        targetLanguage = languageModel
        targetLanguageLiveData.value = languageModel
    }

    fun setState(state: Int) {
        stateLiveData.value = state
    }
}
