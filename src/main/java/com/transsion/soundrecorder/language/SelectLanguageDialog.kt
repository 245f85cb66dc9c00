/*
 * Presents a language picker dialog with a sectioned language list, a letter index bar and a
 * search box, and writes the chosen language back to the view model. On creation the views are
 * bound, then the view model's loaded signal fills one shared item list (recommended section,
 * other section) that backs the main adapter and feeds the letter bar. Scrolling the list
 * highlights the matching letter, and touching a letter posts a message to a main-thread handler
 * that scrolls the list. Typing filters the same items into a second list that replaces the letter
 * bar until the query is empty.
 */
package com.transsion.soundrecorder.language

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.RecorderUtils
import com.vellatro.soundrecorder.widget.WidgetThemeHelper
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.base.OnItemClickListener
import com.transsion.soundrecorder.utils.getDimensionPixelSize
import com.transsion.soundrecorder.utils.setGone
import com.transsion.soundrecorder.utils.setVisible
import com.transsion.widgetslib.view.letter.LetterSelectorLayout
import scroll.ScrollbarHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import dialog.LifecycleDialog
import java.util.Locale
import com.vellatro.soundrecorder.xpopup.util.PopupUtils

class SelectLanguageDialog(
    context: Context, val languageViewModel: LanguageViewModel
) : LifecycleDialog(context) {
    private lateinit var rvLanguages: RecyclerView
    private lateinit var rvSearch: RecyclerView
    private lateinit var letterLayout: LetterSelectorLayout
    private lateinit var txvSearch: AutoCompleteTextView
    private lateinit var ivDelete: ImageView
    private lateinit var placeholderView: View
    private var letterSelector: LetterSelectorLayout.Indexer? = null
    /**
     * Number of rows before the full language list: the recommended languages plus the two section
     * titles, set in updateData.
     */
    private var headerCount = 0
    private val languageAdapter = LanguageAdapter()
    private val searchAdapter = LanguageAdapter()
    private val sortHelper = LanguageManager.helper
    /**
     * Cleared while the user drags on the letter bar so list scrolling does not fight the bar's
     * highlight; set again only by the handler's delayed empty message.
     */
    private var isScrollSyncEnabled = true
    /**
     * Idle delay in milliseconds before scroll syncing resumes.
     */
    private val scrollSyncDelay = 500
    /**
     * Backing list for the main adapter; the same instance is assigned to languageAdapter.items,
     * so click positions index it directly.
     */
    private val languageItems = mutableListOf<Any>()
    private val searchResults = mutableListOf<Any>()

    /**
     * A message carrying a letter scrolls the list to the first language row (past the headers)
     * whose label of country, upper-cased, equals it; the leading marker letter scrolls to row 0.
     * A message with no letter only re-enables scroll syncing. For example, a touch on "F" scrolls
     * to the first row whose label is "F", and an idle event 500 ms later turns syncing back on.
     */
    private val messageHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            val helper = sortHelper ?: return
            val letter = msg.obj as String?
                ?: run {
                    isScrollSyncEnabled = true
                    return
                }

            when {
                letter.equals("\u2606", ignoreCase = true) -> scrollToIndex(0) // Scroll to top
                else -> {
                    languageItems.forEachIndexed { index, item ->
                        if (index >= headerCount && item is LanguageModel) {
                            if (helper.getLable(item.country)
                                    .uppercase(Locale.getDefault()) == letter
                            ) {
                                scrollToIndex(index)
                                return
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Dimensions are resolved on first use rather than at construction.
     */
    private val marginLarge by lazy {
        context.resources.getDimensionPixelSize(R.dimen.sr_margin_Large) }
    private val marginMedium by lazy {
        context.resources.getDimensionPixelSize(R.dimen.sr_margin_medium) }
    private val marginStart by lazy {
        context.resources.getDimensionPixelSize(R.dimen.dialog_margin_top) }
    private val marginEnd by lazy {
        context.resources.getDimensionPixelSize(R.dimen.margin_260) }

    private val marginTop: Int
        get() {
            return marginStart
        }

    private val marginBottom: Int
        get() {
            return marginEnd
        }

    /**
     * A missing id throws at once instead of yielding null; the unchecked cast means a wrong view
     * type fails as a ClassCastException where the result is assigned.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : View> findViewById(id: Int): T {
        return super.findViewById<View>(id)!! as T
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before bindViews looks up views, and observers are added only
        // after the adapters exist.
        setContentView(R.layout.dialog_select_language)
        bindViews()
        observeViewModel()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops pending letter and re-enable messages so none runs after the dialog leaves the
        // window.
        messageHandler.removeCallbacksAndMessages(null)
    }

    private fun bindViews() {
        rvLanguages = findViewById(R.id.rv_languages)
        rvSearch = findViewById(R.id.rv_search)
        letterLayout =findViewById(R.id.letter_layout)
        txvSearch = findViewById(R.id.txv_search)
        ivDelete = findViewById(R.id.iv_delete)
        placeholderView = findViewById(R.id.v_placeholder)

        setupLanguageLists()
        setupLetterLayout()
        setupSearchBox()
    }

    private fun setupLanguageLists() {
        languageAdapter.register(String::class.java, LanguageTitleBinder())
        languageAdapter.register(LanguageModel::class.java, LanguageModelBinder())
        // Title rows are strings, so the safe cast ignores clicks on them; a language click
        // selects it, marks it in both adapters and closes the dialog.
        languageAdapter.clickListener = object : OnItemClickListener{
            override fun onItemClick(position: Int) {
                val item = languageItems[position] as? LanguageModel
                item?.let { model ->
                    languageViewModel.selectLanguage(model)
                    languageAdapter.selectedModel = model
                    searchAdapter.selectedModel = model
                    languageAdapter.notifyDataSetChanged()
                    dismiss()
                }
            }

        }
        rvLanguages.adapter = languageAdapter

        searchAdapter.register(String::class.java, LanguageTitleBinder())
        searchAdapter.register(LanguageModel::class.java, LanguageModelBinder())
        // Positions here index searchResults; a click updates both selections and redraws both
        // lists but leaves the dialog open.
        searchAdapter.clickListener = object : OnItemClickListener{
            override fun onItemClick(position: Int) {
                val item = searchResults[position] as? LanguageModel
                item?.let { model ->
                    languageViewModel.selectLanguage(model)
                    languageAdapter.selectedModel = model
                    searchAdapter.selectedModel = model
                    searchAdapter.notifyDataSetChanged()
                    languageAdapter.notifyDataSetChanged()
                }
            }
        }
        searchAdapter.items = searchResults
        rvSearch.adapter = searchAdapter

        ScrollbarHelper.attach(rvLanguages, 0)

        rvLanguages.setOnScrollChangeListener(View.OnScrollChangeListener{ v, scrollX, scrollY, oldScrollX, oldScrollY  ->
            onListScrolled(v, scrollX, scrollY, oldScrollX, oldScrollY )
        })
    }

    /**
     * Derives the bar's letter from the first visible row: any row up to headerCount maps to the
     * marker letter, a title row leaves the bar unchanged, and a language row maps to its
     * upper-cased label. Exceptions, such as an index past the adapter's items, are printed and
     * ignored.
     */
    private fun onListScrolled(v:View , scrollX:Int, scrollY:Int, oldScrollX:Int, oldScrollY:Int){
        try {
            if (isScrollSyncEnabled) {
                val layoutManager = rvLanguages.layoutManager
                if (layoutManager is LinearLayoutManager) {
                    val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                    val sortLetter: String? = if (firstVisiblePosition <= headerCount) {
                        "\u2606"
                    } else {
                        val language = languageAdapter.items[firstVisiblePosition]
                        if (language !is LanguageModel) {
                            return
                        }
                        sortHelper?.getLable(language.country)?.uppercase(Locale.getDefault())
                    }
                    letterSelector?.selectLetter(sortLetter)
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun setupLetterLayout() {
        // getIndexer can return null, in which case letterSelector stays null and every later call
        // on it does nothing.
        letterSelector = letterLayout.getIndexer(true, false)?.apply {
            init(context)
            setListener(object : LetterSelectorLayout.Indexer.OnLetterChangeListener{
                override fun onLetterChanged(
                    letter: String?,
                    index: Int,
                    type: Int,
                    eventSourceFromUser: Boolean
                ) {
                    // User events of type 1 or 3 stop scroll syncing and scroll to the letter; any
                    // other event reposts a delayed empty message of that type, so repeated events
                    // restart the 500 ms wait instead of stacking.
                    if(eventSourceFromUser && (type==1 || type==3)){
                        isScrollSyncEnabled = false
                        letterSelector?.selectLetter(letter)
                        messageHandler.obtainMessage(type, letter).sendToTarget()
                    }else{
                        // Re-enable scroll syncing once the letter bar has been idle for a while
                        messageHandler.removeMessages(type)
                        messageHandler.sendEmptyMessageDelayed(type,scrollSyncDelay.toLong())
                    }
                }

                override fun shouldHandle(): Boolean = true

            })

            setActive(true)
        }
    }

    private fun setupSearchBox() {
        // Both the keyboard search action and every text change run the same filter.
        txvSearch.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    val query = txvSearch.text.toString().trim()
                    filterLanguages(query)
                    true
                }
                else -> false
            }
        }


        txvSearch.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val query = s.toString().trim()
                if (query.isEmpty()) {
                    ivDelete.setGone()
                } else {
                    ivDelete.setVisible()
                }
                filterLanguages(query)
            }

        })

        // Clearing the text fires afterTextChanged with an empty query, which hides this icon and
        // restores the letter bar.
        ivDelete.setOnClickListener {
            txvSearch.setText("")
        }
    }

    /**
     * An empty query hides the search list and shows the letter bar again. Otherwise the results
     * start with a title string and then take every language row whose country contains the query
     * ignoring case; a country of "French" matches the query "EN". The title is added even when
     * nothing matches, and a language in both sections appears twice.
     */
    private fun filterLanguages(query: String) {
        if (query.isEmpty()) {
            searchResults.clear()
            searchAdapter.notifyDataSetChanged()
            letterLayout.setVisible()
            rvSearch.setGone()
        } else {
            searchResults.clear()
            searchResults.add(context.getString(R.string.search_language))

            languageAdapter.items.forEach { language ->
                if (language is LanguageModel &&
                    language.country.lowercase().contains(query.lowercase())
                ) {
                    searchResults.add(language)
                }
            }

            letterLayout.setGone()
            rvSearch.setVisible()
            searchAdapter.notifyDataSetChanged()
        }
    }

    private fun scrollToIndex(index: Int) {
        // scrollToPositionWithOffset with offset 0 places the row at the top of the list; the cast
        // throws if the list has another layout manager.
        rvLanguages.scrollToPosition(index)
        (rvLanguages.layoutManager as LinearLayoutManager)
            .scrollToPositionWithOffset(index,0)
    }

    private fun observeViewModel() {
        // The list source depends on the mode: speech languages when picking the origin,
        // translation languages otherwise.
        if (languageViewModel.isSelectingOrigin) {
            languageViewModel.speechLoaded.observe(this){
                updateListView(languageViewModel.speechLanguages)
            }
        } else {
            languageViewModel.translationLoaded.observe(this){
                updateListView(languageViewModel.translationLanguages)
            }
        }

        // Marks the current selection before any data arrives; readyFlag later triggers the
        // placement of the dialog.
        loadInitialLanguages()
        languageViewModel.readyFlag.observe(this){
            adjustDialogLayout()
        }
    }

    private fun loadInitialLanguages() {
        // In origin mode both adapters mark the origin language; otherwise the main list marks
        // pickedLanguage and the search list marks targetLanguage.
        if (languageViewModel.isSelectingOrigin) {
            languageAdapter.selectedModel = languageViewModel.originLanguage
            searchAdapter.selectedModel = languageViewModel.originLanguage
        } else {
            languageAdapter.selectedModel = languageViewModel.pickedLanguage
            searchAdapter.selectedModel = languageViewModel.targetLanguage
        }
        languageAdapter.notifyDataSetChanged()
    }

    /**
     * A null list is ignored. The coroutine runs in the dialog's lifecycle scope, and the list is
     * built while holding the view model's loadMutex; the letter bar and adapter are refreshed
     * after the lock is released.
     */
    private fun updateListView(languages: List<LanguageModel>?) {
        languages?.let { list ->
            lifecycleScope.launch {
                languageViewModel.loadMutex.withLock {
                    updateData(list)
                }
                letterSelector?.refresh()
                languageAdapter.items = languageItems
                languageAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Runs on the main thread. Items are appended in order: recommend title, recommended
     * languages, other title, full list. When picking a target, the origin language is left out of
     * the recommended rows, and it is left out of the full list only if it was absent from the
     * recommended ones. With origin English, recommended [English, Spanish] and list [English,
     * French, Spanish], the rows are: title, Spanish, title, English, French, Spanish.
     */
    private suspend fun updateData(list: List<LanguageModel>) = withContext(Dispatchers.Main) {
        val surroundRecommended = !languageViewModel.isSelectingOrigin
        // Recommended languages plus the two section titles
        headerCount = languageViewModel.availableLanguages.size + 2

        buildLetterIndex(list)

        val targetLanguage = languageViewModel.originLanguage
        var isInRecommendationIncluded = false

        languageItems.add(context.getString(R.string.recommend))

        if (surroundRecommended) {
            languageViewModel.availableLanguages.forEach { language ->
                if (language == targetLanguage) {
                    isInRecommendationIncluded = true
                } else {
                    languageItems.add(language)
                }
            }
        } else {
            languageItems.addAll(languageViewModel.availableLanguages)
        }

        languageItems.add(context.getString(R.string.other_language))

        if (!surroundRecommended || isInRecommendationIncluded) {
            languageItems.addAll(list)
        } else {
            list.forEach { language ->
                if (language != targetLanguage) {
                    languageItems.add(language)
                }
            }
        }
    }

    /**
     * Sorts with the helper and builds the bar's letters: the marker letter first, then each
     * distinct non-empty label in sorted order. With no helper, only the marker letter is set.
     */
    private fun buildLetterIndex(languages: List<LanguageModel>) {
        sortHelper?.sort(languages)
        val sortLetters = mutableListOf<String>().apply {
            add("\u2606")
            languages.forEach { language ->
                sortHelper?.getLable(language.string)?.let { letter ->
                    if (letter.isNotEmpty() && !contains(letter)) {
                        add(letter)
                    }
                }
            }
        }
        letterSelector?.setLetters(sortLetters.toTypedArray())
    }

    private fun adjustDialogLayout() {
        val decorView = getDialogView()
        if (decorView != null) {
            decorView.layoutParams?.apply {
                if (this is FrameLayout.LayoutParams) {
                    // Fold devices anchor the dialog to the bottom edge only; others also center
                    // it horizontally.
                    gravity = if (RecorderUtils.isFoldDevice()) {
                        Gravity.BOTTOM
                    } else {
                        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    }
                }

                if (this is ViewGroup.MarginLayoutParams) {
                    // Fold devices use a fixed top margin; other devices choose between marginTop
                    // and marginBottom based on the device and screen-height flag.
                    topMargin = if (RecorderUtils.isFoldDevice()) {
                        decorView.context.getDimensionPixelSize(R.dimen.margin_210)
                    } else {
                        WidgetThemeHelper.selectByFlag(
                            RecorderUtils.isItelOrGo()
                                    && PopupUtils.isTall(decorView.context),
                            marginTop,
                            marginBottom
                        )
                    }
                }
            }
            // Assigning the params back makes the view apply the values changed in place above.
            decorView.layoutParams = decorView.layoutParams
        }
        refreshLayout()
    }

    companion object {
        fun showDialog( context: Context, languageViewModel: LanguageViewModel
        ) : SelectLanguageDialog{
            // Creates the dialog, shows it and returns it to the caller.
            return SelectLanguageDialog(context, languageViewModel).also { it.show() }
        }
    }
}
