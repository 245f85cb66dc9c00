/*
 * Shows a recording's transcript as a list under a header naming the spoken and translation
 * languages, and keeps the highlighted line in step with playback. It combines three
 * activity-scoped view models: the playback model supplies lines, play state and position; the
 * language model holds the dialog's choices; the translation model holds the header state and the
 * languages it shows. The observers wired in setupViews all end in setTranscript or
 * updateLanguageUi. A main-looper Handler starts polling the playback position once a second when
 * playback begins, and onDestroyView stops it.
 */
package com.transsion.soundrecorder.play

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.vellatro.soundrecorder.widget.WidgetThemeHelper
import com.transsion.soundrecorder.R
import com.transsion.soundrecorder.base.BaseFragment
import com.transsion.soundrecorder.base.OnItemChildClickListener
import com.transsion.soundrecorder.base.OnItemClickListener
import com.transsion.soundrecorder.base.StatusLiveData
import com.transsion.soundrecorder.database.AudioExtension
import com.transsion.soundrecorder.base.observeEventForScope
import com.transsion.soundrecorder.language.LanguageViewModel
import com.transsion.soundrecorder.language.SelectLanguageDialog
import com.transsion.soundrecorder.service.recognizer.SpeechRecognizerInfo
import com.transsion.soundrecorder.service.recognizer.SpeechRecognizerManager
import com.transsion.soundrecorder.utils.FilePaths
import com.transsion.soundrecorder.utils.SpanBuilder
import com.transsion.soundrecorder.view.FixedRecyclerView
import com.transsion.speechrecognizeservice.AudioText
import com.transsion.widgetslib.util.DialogHelper
import scroll.ScrollbarHelper
import viewbinding.TrackListBinding

class TranslationFragment :
    BaseFragment<TrackListBinding>(TrackListBinding::inflate),
    Handler.Callback {

    /**
     * Activity-scoped, so any fragment of the activity that asks for these classes gets the same
     * instances, and they survive this view being destroyed.
     */
    private val translationViewModel by activityViewModels<TranslationViewModel>()
    private val playbackViewModel by activityViewModels<PlayViewModel>()
    private val languageViewModel by activityViewModels<LanguageViewModel>()
    private val adapter = AudioTextAdapter()

    /**
     * Recreated in setupViews because onDestroyView sets it to null, so a view rebuilt on the same
     * fragment instance gets a fresh handler.
     */
    private var handler : Handler? = Handler(Looper.getMainLooper(), this)

    override fun setupViews() {
        val ui = binding!!
        if (handler == null) handler = Handler(Looper.getMainLooper(), this)

        // handleMessage and seekToItem cast items to AudioText, so the list is expected to hold
        // only that type.
        adapter.register(AudioText::class.java, AudioTextDelegate())
        // A tap on a row and a tap on a child view of a row both seek to that row.
        adapter.clickListener = object : OnItemClickListener {
            override fun onItemClick(position: Int) {
                seekToItem(position)
            }
        }
        adapter.childClickListener = object : OnItemChildClickListener {
            override fun onItemChildClick(position: Int, view: View) {
                seekToItem(position)
            }
        }
        ui.trackList.setHasFixedSize(true)
        ui.trackList.adapter = adapter
        ui.trackList.onTouchDownListener = object : FixedRecyclerView.OnTouchDownListener {
            override fun onTouchDown() {
                adapter.refreshAll()
            }
        }
        ScrollbarHelper.attach(ui.trackList, 0)

        // Polling starts only when playback turns on; because scheduleRefresh skips the call while
        // a refresh is already queued, repeated true values don't stack timers.
        playbackViewModel.isPlaying.observe(viewLifecycleOwner) {
            if (it) {
                scheduleRefresh()
            }
        }

        playbackViewModel.transTexts.observe(viewLifecycleOwner) { texts ->
            setTranscript(texts)
        }

        // Copying the spoken language in also redraws the header, through the
        // sourceLanguageLiveData observer.
        languageViewModel.originSetLive.observe(viewLifecycleOwner) {originSet ->
            if (originSet) {
                translationViewModel.updateSourceLanguage(languageViewModel.originLanguage)
            }
        }

        // A new result from transResult, observed under SCOPE_TRANS, marks the header as
        // translated and replaces the list.
        playbackViewModel.transResult.observeEventForScope(viewLifecycleOwner,SCOPE_TRANS) { texts ->
            applyTranscriptOnce(texts)
        }
        // Changes to any of the three header inputs redraw the header; updateLanguageUi returns
        // early while the state has no value.
        translationViewModel.sourceLanguageLiveData.observe(viewLifecycleOwner) {
            updateLanguageUi()
        }
        translationViewModel.targetLanguageLiveData.observe(viewLifecycleOwner) {
            updateLanguageUi()
        }
        translationViewModel.stateLiveData.observe(viewLifecycleOwner) {
            updateLanguageUi()
        }
        languageViewModel.targetLanguageLive.observe(viewLifecycleOwner) {
            // The target is adopted here only when none is held and a translation is marked set;
            // translationSetLive below overwrites it whenever it turns true.
            if (translationViewModel.targetLanguage == null && languageViewModel.isTranslationSet) {
                translationViewModel.updateTargetLanguage(it)
            }
        }
        // True shows the language pair; false falls back to showing only the spoken language.
        languageViewModel.translationSetLive.observe(viewLifecycleOwner) { isTranslated ->
            if (isTranslated) {
                translationViewModel.updateTargetLanguage(languageViewModel.targetLanguage)
                translationViewModel.setState(TRANS_STATE_TRANSLATED)
            } else {
                translationViewModel.setState(TRANS_STATE_COUNTRY)
            }
            updateLanguageUi()
        }

        playbackViewModel.transTexts.state.observe(viewLifecycleOwner) {
            // Each time a transcript finishes loading, the language model's translation-set flag
            // is reset.
            if (it == StatusLiveData.LoadState.Success) {
                languageViewModel.resetTranslationSet()
            }
        }

        playbackViewModel.amplitude.observe(viewLifecycleOwner) {
            ui.trackList.apply {
                // The amplitude value becomes the list's bottom padding in pixels, and the other
                // three sides stay unchanged.
                setPadding(paddingStart, paddingTop, paddingEnd, it)
            }
        }

        // The recording's saved transcript and languages (its t_audio_ext row), and new results.
        playbackViewModel.registerRecognizerCallback()
        playbackViewModel.recorderItem?.let { item ->
            val extensionLive = languageViewModel.loadAudioExtension(item.id)
            // The observer removes itself on its first value, so the saved row is applied once per
            // view. A null row still initializes the languages but reads no transcript.
            extensionLive.observe(viewLifecycleOwner, object : Observer<AudioExtension?> {
                override fun onChanged(extension: AudioExtension?) {
                    extensionLive.removeObserver(this)
                    languageViewModel.initLanguage(extension, resources)
                    extension?.let { playbackViewModel.readTransData(it.transPath) }
                }
            })
        }
        // The header names the languages: a tap picks the spoken language and transcribes while
        // there is no transcript (within the speech time and hourly caps), else picks the
        // translation language and translates.
        ui.headerLayout.setOnClickListener {
            // With 0 items the tap chooses the spoken language and may transcribe; with any items
            // it chooses the translation target.
            val transcribe = adapter.itemCount == 0
            languageViewModel.isSelectingOrigin = transcribe
            // The choices are read only after the dialog closes.
            SelectLanguageDialog.showDialog(requireContext(), languageViewModel).setOnDismissListener {
                val source = languageViewModel.originLanguage
                val target = languageViewModel.pickedLanguage
                val item = playbackViewModel.recorderItem
                // The conditions short-circuit in order, so the hourly quota is used only after
                // the language, item and storage checks pass.
                if (transcribe && source != null && item != null && playbackViewModel.checkStorageSpace()
                    && TranslationPrefs.getInstance().tryConsumeHourlyQuota()) {
                    languageViewModel.resetOrigin()
                    // The output path comes from the recording's data path and source.language,
                    // and is set before recognition starts.
                    playbackViewModel.setTransPath(FilePaths.getTransPath(item.data, source.language))
                    SpeechRecognizerManager.instance.startRecognize(SpeechRecognizerInfo(item, item.data, source))
                } else if (source != null && target != null && adapter.itemCount > 0) {
                    playbackViewModel.translate(source, target)
                }
            }
        }

        // Draws the header at once, before the LiveData observers deliver their values.
        renderCountry()
    }
    /**
     * Header for state 1: the label plus the source country, blank while no source is set.
     */
    private fun renderCountry() {
        val ui = binding!!
        ui.countText.text = getString(R.string.origin_language)
        ui.emptyText.text = translationViewModel.sourceLanguage?.country
    }

    /**
     * Header for state 2: the label plus the target language's name.
     */
    private fun renderLanguageName() {
        val ui = binding!!
        ui.countText.text = getString(R.string.target_language)
        ui.emptyText.text = translationViewModel.targetLanguage?.getLanguageName()
    }

    /**
     * Header for state 3: the source country, a one-way arrow, then the target name; a missing
     * language becomes empty text through orEmpty.
     */
    private fun renderLanguagePair() {
        val ui = binding!!
        ui.countText.text = getString(R.string.origin_to_target)

        val text = SpanBuilder().apply {
            append(translationViewModel.sourceLanguage?.country.orEmpty())
            setTextSize(resources.getDimension(R.dimen.trans_header_text_size).toInt())
            // Despite its name, color holds a drawable resource id, chosen between the RTL and LTR
            // arrows by DialogHelper.isRtl().
            val color  = WidgetThemeHelper.selectByFlag(
                DialogHelper.isRtl(),
                R.drawable.ic_tran_one_way_rtl,
                R.drawable.ic_tran_one_way
            )
            appendImage(requireContext().getDrawable(color)!!)
            setTextSize(resources.getDimension(R.dimen.trans_header_text_size).toInt())
            append(translationViewModel.targetLanguage?.getLanguageName().orEmpty())
        }.build()

        ui.emptyText.text = text
    }


    /**
     * Queues at most one MSG_REFRESH, 1000 ms ahead; once onDestroyView has nulled the handler,
     * this does nothing.
     */
    private fun scheduleRefresh() {
        if (handler?.hasMessages(MSG_REFRESH) == true) return
        handler?.sendMessageDelayed(Message.obtain(handler, MSG_REFRESH), TRANS_DELAY)
    }

    /**
     * Highlights the last line whose timestamp has been reached. With timestamps 0, 1500 and 4000
     * and position 2000, line 1 is selected. The check reschedules itself even while paused, so it
     * runs until onDestroyView removes the handler.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == MSG_REFRESH) {
            // The position is read only while the service plays; otherwise the highlight stays as
            // it is.
            val isPlaying = playbackViewModel.isServicePlaying()
            if (isPlaying) {
                val position = playbackViewModel.getServicePosition()
                // Select the last line whose timestamp has been reached
                var matched = false
                // Scanning from the end finds the latest reached line first, which gives the right
                // line only when items are sorted by ascending timestamp.
                for (pos in adapter.itemCount - 1 downTo 0) {
                    val item = adapter.items[pos] as AudioText
                    if (position >= item.timestamp) {
                        // Scrolling depends on selectPosition returning true, so a false result
                        // leaves the user's scroll position alone.
                        if (adapter.selectPosition(pos)) {
                            binding!!.trackList.scrollToPosition(pos)
                        }
                        matched = true
                        break
                    }
                }
                // No line matches when the list is empty or the position is before the first
                // timestamp, for example position 200 with the first line at 300; the list then
                // scrolls to the top only if clearSelection returns true.
                if (!matched && adapter.clearSelection()) {
                    binding!!.trackList.scrollToPosition(0)
                }
            }
            scheduleRefresh()
        }
        // Every message is reported as handled, including unknown ones.
        return true
    }

    private fun seekToItem(position: Int) {
        // Ignores positions past the end of the list, such as a click arriving after the list
        // shrank.
        if (position >= adapter.itemCount) return
        // Seeks only when selectPosition returns true.
        if (adapter.selectPosition(position)) {
            val item = adapter.items[position] as AudioText
            playbackViewModel.setPosition(item.timestamp.toInt())
        }
    }

    /**
     * Replaces the whole list and redraws every row, with no diffing.
     */
    private fun setTranscript(texts: List<AudioText>) {
        adapter.items = texts
        adapter.notifyDataSetChanged()
    }

    private fun applyTranscriptOnce(texts: List<AudioText>) {
        // The state is set first so the header redraws as a language pair; then the lines are
        // shown and the language model confirms the translation.
        translationViewModel.setState(TRANS_STATE_TRANSLATED)
        updateLanguageUi()
        setTranscript(texts)
        languageViewModel.confirmTranslation()
    }

    private fun updateLanguageUi() {
        // Maps states 1, 2 and 3 to the three header renderers and passes the same number to
        // setSelectMode; any other value skips the renderers but still reaches setSelectMode.
        val state = translationViewModel.stateLiveData.value ?: return
        when (state) {
            TRANS_STATE_COUNTRY -> renderCountry()
            TRANS_STATE_NAME -> renderLanguageName()
            TRANS_STATE_TRANSLATED -> renderLanguagePair()
        }
        adapter.setSelectMode(state)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing queued messages ends the polling loop; nulling the handler turns later
        // scheduleRefresh calls into no-ops until setupViews runs again.
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    companion object {
        private const val SCOPE_TRANS = "scope_trans"
        private const val MSG_REFRESH = 0xFF
        private const val TRANS_DELAY = 1000L
        /**
         * The header states are public; stateLiveData starts at 1, TRANS_STATE_COUNTRY.
         */
        const val TRANS_STATE_COUNTRY = 1
        const val TRANS_STATE_NAME = 2
        const val TRANS_STATE_TRANSLATED = 3
    }
}
