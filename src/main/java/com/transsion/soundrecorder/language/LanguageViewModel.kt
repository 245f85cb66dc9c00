package com.transsion.soundrecorder.language

import android.app.Application
import android.content.res.Resources
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.vellatro.soundrecorder.RecorderApplication
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.database.AudioExtension
import com.transsion.soundrecorder.database.AudioExtensionDao
import com.transsion.soundrecorder.play.TranslationPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * ViewModel for managing language selection state.
 *
 * Responsibilities:
 * - Loading and providing speech/translation language lists
 * - Tracking the selected origin language, translation target, and picked language
 * - Providing LiveData for UI observation
 * - Loading extension data for existing audio recordings
 *
 * @param application The Application instance for context and resource access
 */
class LanguageViewModel(
    application: Application
) : AndroidViewModel(application) {

    // ========================================
    // Constants
    // ========================================

    private val languageAliases = mapOf(
        "in" to "id"
    )

    // ========================================
    // Language Data - Recommended/Filtered
    // ========================================

    private var defaultLanguageCode: String = getSystemLanguageCode()
    /**
     * The model uses the same code for both fields, so the display name is resolved once here from
     * the system locale.
     */
    private var defaultLanguage = LanguageModel(defaultLanguageCode, defaultLanguageCode.languageDisplayName())

    /**
     * Holds the extension's target even when it is invalid; resolveDefaultLanguage treats null and
     * invalid the same.
     */
    private var extensionTargetLanguage: LanguageModel? = null

    // ========================================
    // Loading Flags
    // ========================================

    var isExtensionLoaded = false
    val speechLoaded = MutableLiveData<Boolean>()
    val translationLoaded = MutableLiveData<Boolean>()

    // ========================================
    // LiveData for UI Observation
    // ========================================

    /** The origin (speech) language */
    val originLanguageLive = MutableLiveData<LanguageModel>()

    /** The selected translation target */
    val targetLanguageLive = MutableLiveData<LanguageModel>()

    /** The language picked while selecting the translation target */
    val pickedLanguageLive = MutableLiveData<LanguageModel>()

    /** Whether the origin language has been explicitly set */
    private val originSet = MutableLiveData<Boolean>()

    /** Whether the translation language has been explicitly set */
    private val translationSet = MutableLiveData<Boolean>()

    // ========================================
    // Language Lists
    // ========================================

    val availableLanguages = mutableSetOf<LanguageModel>()
    val speechLanguages = mutableListOf<LanguageModel>()
    val translationLanguages = mutableListOf<LanguageModel>()

    val readyFlag = MutableLiveData<Boolean>()

    val loadMutex: Mutex = Mutex()

    /**
     * Values are set directly on the main thread; postValue is used only when the ViewModel is
     * built off the main thread, and then values appear only after the main looper runs.
     */
    init {
        originLanguageLive.setOrPost(defaultLanguage)
        originSet.setOrPost(false)
        translationSet.setOrPost(false)
        readyFlag.setOrPost(true)
    }

    private fun <T> MutableLiveData<T>.setOrPost(v: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) value = v else postValue(v)
    }

    // ========================================
    // Public Getters (LiveData access)
    // ========================================

    val originSetLive: MutableLiveData<Boolean> = originSet

    val translationSetLive: MutableLiveData<Boolean> = translationSet

    val originLanguage: LanguageModel?
        get() = originLanguageLive.value

    val pickedLanguage: LanguageModel?
        get() = pickedLanguageLive.value

    val targetLanguage: LanguageModel?
        get() = targetLanguageLive.value

    val isOriginSet: Boolean
        get() = originSet.value == true

    val isTranslationSet: Boolean
        get() = translationSet.value == true

    var isSelectingOrigin: Boolean = true

    // ========================================
    // Initialization
    // ========================================

    /**
     * Initialize the ViewModel with language data from resources.
     * Resolves the system default, recommended languages and the translation target,
     * then loads the language lists.
     *
     * @param extension Audio extension data from previous session (if any)
     * @param resources Application resources
     */
    fun initLanguage(extension: AudioExtension?, resources: Resources) {
        // The set is rebuilt on each call, so recommended and last-used entries from an earlier
        // call do not leak in.
        availableLanguages.clear()

        addRecommendedLanguages(resources)

        var needResolveOrigin = false
        var needResolveTranslation = false

        if (extension != null) {
            val audioOrigin = LanguageModel(
                extension.originLanguage,
                extension.originLanguage.languageDisplayName()
            )
            extensionTargetLanguage = LanguageModel(
                extension.translationLanguage,
                extension.translationLanguage.languageDisplayName()
            )

            // An empty origin code leaves originSet false and falls back to the system default
            // language.
            if (audioOrigin.isValid()) {
                originSet.value = true
                originLanguageLive.value = audioOrigin
                availableLanguages.add(audioOrigin)
            } else {
                availableLanguages.add(defaultLanguage)
                needResolveOrigin = true
            }

            if (extensionTargetLanguage != null) {
                if (extensionTargetLanguage!!.isValid()) {
                    translationSet.value = true
                } else {
                    needResolveTranslation = true
                }
            } else {
                needResolveTranslation = true
            }
        } else {
            availableLanguages.add(defaultLanguage)
            needResolveOrigin = true
            needResolveTranslation = true
        }

        if (needResolveOrigin) {
            originSet.value = false
        }
        if (needResolveTranslation) {
            translationSet.value = false
        }

        // A stored speech language overrides the extension origin, even after originSet was made
        // true above.
        val lastSpeech = TranslationPrefs.getInstance().getLastSpeechLanguage()
        if (lastSpeech.isNotEmpty()) {
            originLanguageLive.value =
                LanguageModel(lastSpeech, lastSpeech.languageDisplayName())
        }

        // Must run after the origin is final, because the target is chosen to differ from it.
        resolveDefaultLanguage()

        // List loading is asynchronous, so speechLoaded and translationLoaded may arrive after the
        // caller returns.
        viewModelScope.launch {
            loadLanguages(resources)
        }
    }

    // ========================================
    // Language Loading
    // ========================================

    /**
     * Load the speech and translation language lists on the main dispatcher,
     * skipping languages already in the available set.
     *
     * @param resources Application resources
     */
    suspend fun loadLanguages(resources: Resources) = withContext(Dispatchers.Main.immediate) {
        // An empty resource array keeps the previous list but still posts the loaded flag.
        val speechArray = resources.getStringArray(R.array.language_speech)
        if (speechArray.isNotEmpty()) {
            speechLanguages.clear()
            for (languageCode in speechArray) {
                val displayName = languageCode.languageDisplayName()
                val model = LanguageModel(languageCode, displayName)
                // Languages already in the available set are skipped, so they appear only among
                // the recommended entries.
                if (!containsLanguage(model)) {
                    speechLanguages.add(model)
                }
            }
        }
        speechLoaded.postValue(true)

        val translationArray = resources.getStringArray(R.array.language_translation)
        if (translationArray.isNotEmpty()) {
            translationLanguages.clear()
            for (languageCode in translationArray) {
                val displayName = languageCode.languageDisplayName()
                val model = LanguageModel(languageCode, displayName)
                if (!containsLanguage(model)) {
                    translationLanguages.add(model)
                }
            }
        }
        translationLoaded.postValue(true)

    }

    /**
     * Load audio extension for a specific audio item.
     *
     * @param audioId The audio item ID
     */
    fun loadAudioExtension(audioId: Long): LiveData<AudioExtension> {
        // Set before the query returns, so it marks that a load was requested, not that data
        // arrived.
        isExtensionLoaded = true
        return AudioExtensionDao.queryExtension(audioId)
    }

    // ========================================
    // Language Updates
    // ========================================

    /**
     * Reset the translation language set flag.
     */
    fun resetTranslationSet() {
        translationSet.value = false
    }

    /**
     * Select a language from the picker.
     * Sets the origin language while selecting the origin, otherwise the pending pick.
     *
     * @param languageModel The selected language
     */
    fun selectLanguage(languageModel: LanguageModel) {
        // The origin is applied at once, while a translation pick waits for confirmTranslation.
        if (isSelectingOrigin) {
            originLanguageLive.value = languageModel
        } else {
            pickedLanguageLive.value = languageModel
        }
    }

    /**
     * Mark the origin language as set and re-resolve the translation target.
     */
    fun resetOrigin() {
        originSet.value = true
        resolveDefaultLanguage()
    }

    /**
     * Confirm the current picked language as the translation target.
     */
    fun confirmTranslation() {
        // A null pick makes the target null but still marks translation as set.
        targetLanguageLive.value = pickedLanguageLive.value
        extensionTargetLanguage = targetLanguageLive.value
        translationSet.value = true
    }

    // ========================================
    // Language Resolution
    // ========================================

    /**
     * Resolve the default translation target language.
     * Priority: extension target → last translation language → system default → available languages list.
     */
    private fun resolveDefaultLanguage() {
        // An explicit extension or confirmed target wins; fallbacks run only when it is missing or
        // has an empty code.
        var target: LanguageModel? = extensionTargetLanguage
        val origin = originLanguageLive.value

        if (target == null || !target.isValid()) {
            val lastTranslation = TranslationPrefs.getInstance().getLastTranslationLanguage()
            if (lastTranslation.isNotEmpty()) {
                target = LanguageModel(lastTranslation, lastTranslation.languageDisplayName())
            }
            // A target equal to the origin is rejected so the translation never matches the speech
            // language.
            if (target == null || !target.isValid() || target == origin) {
                target = defaultLanguage
                // Takes up to two entries from the set in iteration order, skipping the first if
                // it equals the origin; with one entry the target can still equal the origin.
                if (target == origin) {
                    val iterator = availableLanguages.iterator()
                    if (iterator.hasNext()) {
                        target = iterator.next()
                    }
                    if (target == origin && iterator.hasNext()) {
                        target = iterator.next()
                    }
                }
            }
        }

        // An existing pick is kept, so a reresolve does not overwrite a language the user is
        // choosing.
        if (pickedLanguageLive.value == null) {
            pickedLanguageLive.value = target
        }
        targetLanguageLive.value = target
        // The chosen target joins the set so the loaded lists will skip it.
        availableLanguages.add(target)
    }

    /**
     * Get system default language code from resources.
     * Applies language aliases.
     *
     * @return Normalized language code
     */
    private fun getSystemLanguageCode(): String {
        val app = RecorderApplication.getInstance()
        val locale = app.getResources().getConfiguration().locale
        val code = locale.getLanguage()

        // Maps the legacy Java code for Indonesian to its current code, e.g. "in" becomes "id".
        if (languageAliases.containsKey(code)) {
            return languageAliases.getValue(code)
        }
        return code
    }

    /**
     * Add recommended languages from resources, plus the last used speech and translation languages.
     *
     * @param resources Application resources
     */
    private fun addRecommendedLanguages(resources: Resources) {
        // The set ignores duplicates by code, so a last-used language already recommended is not
        // added twice.
        val recommendedArray = resources.getStringArray(R.array.language_recommend)
        val length = recommendedArray.size
        if (length > 0) {
            for (i in 0 until length) {
                val languageCode = recommendedArray[i]
                val displayName = languageCode.languageDisplayName()
                availableLanguages.add(LanguageModel(languageCode, displayName))
            }
        }

        val lastSpeech = TranslationPrefs.getInstance().getLastSpeechLanguage()
        if (lastSpeech.isNotEmpty()) {
            val lastDisplay = lastSpeech.languageDisplayName()
            availableLanguages.add(LanguageModel(lastSpeech, lastDisplay))
        }

        val lastTranslation = TranslationPrefs.getInstance().getLastTranslationLanguage()
        if (lastTranslation.isNotEmpty()) {
            val lastDisplay = lastTranslation.languageDisplayName()
            availableLanguages.add(LanguageModel(lastTranslation, lastDisplay))
        }
    }

    /**
     * Refresh the default language from the system locale if no speech language is stored.
     */
    fun refreshDefaultLanguage() {
        // A stored speech language takes priority, so the system locale is only followed when none
        // is saved.
        val lastSpeech = TranslationPrefs.getInstance().getLastSpeechLanguage()
        if (lastSpeech.isEmpty()) {
            defaultLanguageCode = getSystemLanguageCode()
            defaultLanguage = LanguageModel(defaultLanguageCode, defaultLanguageCode.languageDisplayName())
            originLanguageLive.value = defaultLanguage
        }
    }

    /**
     * Set the ready flag.
     */
    fun markReady() {
        readyFlag.value = true
    }

    // ========================================
    // Lifecycle
    // ========================================

    override fun onCleared() {
        super.onCleared()
        availableLanguages.clear()
        speechLanguages.clear()
        translationLanguages.clear()
    }

    // ========================================
    // Helpers
    // ========================================

    /**
     * Check if a language is already in the available languages set.
     *
     * @param language Language to check
     * @return true if the language is in the set
     */
    fun containsLanguage(language: LanguageModel): Boolean {
        return availableLanguages.contains(language)
    }
}
