package com.transsion.soundrecorder.play

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.x_2
import com.transsion.soundrecorder.language.LanguageModel

class TranslationViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The state starts at 1, the value of TranslationFragment.TRANS_STATE_COUNTRY.
     */
    val stateLiveData = x_2<Int>().also { it.l(1) }

    val sourceLanguageLiveData = x_2<LanguageModel>()

    val targetLanguageLiveData = x_2<LanguageModel>()

    /**
     * Read-only mirrors of the language live data, set together with it so callers can read the
     * current value directly; null means no language chosen.
     */
    var sourceLanguage: LanguageModel? = null
        private set

    var targetLanguage: LanguageModel? = null
        private set

    fun updateSourceLanguage(languageModel: LanguageModel?) {
        sourceLanguage = languageModel
        sourceLanguageLiveData.l(languageModel)
    }

    fun updateTargetLanguage(languageModel: LanguageModel?) {
        targetLanguage = languageModel
        targetLanguageLiveData.l(languageModel)
    }

    fun setState(state: Int) {
        stateLiveData.l(state)
    }
}
