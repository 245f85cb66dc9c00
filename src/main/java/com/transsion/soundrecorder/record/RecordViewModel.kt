/*
 * Relays the screen's recording controls (start, pause, stop, cancel, save, rename, markers) to
 * the ActionPresenter and re-exposes that presenter's LiveData to the UI. It also mirrors the
 * DAO's audio extension rows into a local cache whenever the list LiveData emits, and
 * containsAudioId and hasTranscriptForAudio answer from that cache. Tab counts for call and
 * WhatsApp recordings are loaded on viewModelScope. The folder id, MIME type and from-other-app
 * flag must be set before startRecord, which reads them. Several getters return the same
 * recordingState object under different names.
 */
package com.transsion.soundrecorder.record

import android.app.Activity
import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope

import com.vellatro.soundrecorder.presenter.RenameRequest
import com.transsion.soundrecorder.RecordAudioRepository
import com.transsion.soundrecorder.RecordFormatUtils
import com.transsion.soundrecorder.base.DistinctLiveData
import com.transsion.soundrecorder.base.Event
import com.transsion.soundrecorder.base.SingleLiveEvent
import com.transsion.soundrecorder.database.AudioExtension
import com.transsion.soundrecorder.database.AudioExtensionDao
import com.transsion.soundrecorder.core.AmplitudeCache
import com.transsion.soundrecorder.core.MarkerManager
import com.transsion.soundrecorder.tracker.MarkPointService
import com.transsion.soundrecorder.tracker.TrackEvents
import com.transsion.soundrecorder.utils.SoundPoolUtils

import app.recording.RecorderItem
import app.util.ServerConfigUtil

import presenter.RenamePresenter

import recorder.ActionPresenter

import kotlinx.coroutines.launch

import java.io.File

class RecordViewModel(application: Application)
    : AndroidViewModel(application) {

    /**
     * The LiveData fields below are the presenter's own objects, not copies, so posting to them
     * here changes what the presenter holds.
     */
    private val repo: ActionPresenter = ActionPresenter.getInstance()

    // ── Exposed LiveData ──────────────────────────────────────────────────
    val nameEvent = repo.nameLive
    val pathEvent = repo.pathLive
    val savedEvent = repo.successLive
    val resultUriEvent = repo.fileUriLive
    val pendingTrigger = SingleLiveEvent<Boolean>()

    val recordingState: DistinctLiveData<Boolean> = repo.isRecordingLive

    /**
     * Starts false synchronously; in this class only checkPermission writes it, and only ever
     * true.
     */
    val recordingLive = MutableLiveData<Boolean>().apply { value = false }

    val scrollEdge  = MutableLiveData<NestScrollEdge>()
    val tabCount = MutableLiveData<Int>()

    /**
     * A single instance reused by setAppBarState, so each post hands observers the same object,
     * and a stored reference changes on the next call.
     */
    private val nestScrollEdge = NestScrollEdge()
    val tabCounts = MutableLiveData<Pair<Int, Int>>()

    /**
     * A null state counts as not recording.
     */
    val isRecording: Boolean get() = recordingState.value ?: false

    // ── Instance fields ───────────────────────────────────────────────────
    private val audioListLazy = lazy {
        // LiveData.map runs only while audioListLive has an active observer, so the cache and
        // needsSetup refresh only then; lookups use the last list that was emitted.
        AudioExtensionDao.getAllLive().map { list ->
            needsSetup = true
            audioIdSet.clear()
            // A null or empty list leaves the cache empty rather than stale.
            if (!list.isNullOrEmpty()) audioIdSet.addAll(list)
            list
        }
    }
    val audioListLive: LiveData<List<AudioExtension>> get() = audioListLazy.value

    var tabIndex = 0
        private set
    private var fromSelection = false
    private var folderId = -1L
    private var mimeType = "*/*"
    private val fileHelper = RenamePresenter()
    /**
     * A list, not a set: duplicate rows are kept and each lookup scans it linearly.
     */
    private val audioIdSet = mutableListOf<AudioExtension>()
    /**
     * postValue applies later on the main thread, so right after construction the value is null
     * and canRecord() returns false.
     */
    val recordEnabled = MutableLiveData<Boolean>().apply { postValue(true) }

    /**
     * Set in init unless updates are disabled, and on every list emission; nothing in this class
     * sets it back to false.
     */
    private var needsSetup = false
    fun needRefresh(): Boolean = needsSetup
    val guideShown = MutableLiveData<Boolean>()

    init {
        TrackEvents.trackLaunch()
        // The null reset below also uses postValue, so an observer attached before the main thread
        // runs it may first see the old name.
        if (!ServerConfigUtil.getInstance().isUpdateDisabled()) needsSetup = true
        /**
         *  重置需要弹出重命名的标志位
         */
        nameEvent.postValue(null)
    }

    fun containsAudioId(audioId: Long): Boolean =
        audioIdSet.any { audioId == it.audioId }

    fun hasTranscriptForAudio(audioId: Long): Boolean =
        audioIdSet.any { audioId == it.audioId && it.hasTransText() }

    fun initTabIndex(index: Int) {
        // Only the first non-zero index sticks: initTabIndex(2) then initTabIndex(1) leaves 2,
        // while -3 becomes 0 and leaves later calls open.
        if (tabIndex != 0) return
        tabIndex = index.coerceAtLeast(0)
    }

    fun isFromOtherApp(): Boolean = fromSelection

    fun setFromOtherApp(flag: Boolean) { fromSelection = flag }

    fun setFolderId(id: Long) { folderId = id }

    fun setRequestedType(mime: String) { mimeType = mime }

    fun setAppBarState(close: Boolean, far: Boolean) {
        nestScrollEdge.setEdges(close, far)
        // LiveData dispatches this assignment even though the object is the same one as before.
        scrollEdge.value = nestScrollEdge
    }

    fun postTabCount(size: Int) { tabCount.value = size }

    fun refreshTabCounts() {
        // viewModelScope runs on the main dispatcher, so the two queries run one after the other
        // and the Pair is assigned on the main thread.
        viewModelScope.launch {
            val callSize =
                RecordAudioRepository.getInstance().queryRecorderData(getApplication(), RecorderItem.AppItemType.APPITEM_CALL).size
            val whatsAppSize =
                RecordAudioRepository.getInstance().queryRecorderData(getApplication(), RecorderItem.AppItemType.APPITEM_WHATSAPP).size
            tabCounts.value = Pair(callSize, whatsAppSize)
        }
    }

    fun checkPermission(appItem: RecorderItem.AppItemType): Boolean {
        val hasPermission = RecordAudioRepository.getInstance().setCurrentAppItem(appItem)
        if (hasPermission) {
            recordingLive.value = true
        }
        return hasPermission
    }

    fun queryDeleteSoundFile() {
        viewModelScope.launch {
            SoundPoolUtils.getInstance().queryDeleteSoundFile()
        }
    }

    fun stopRecording() {
        // Calling this while idle does nothing, whereas finishRecording reaches the presenter
        // without this check.
        if (!isRecording) return
        repo.stopRecording()
    }

    fun cancelRecording() {
        repo.cancelRecording()
    }

    fun startRecord() {
        TrackEvents.trackRecord()
        // With the wildcard default, the saved format setting is used;
        // setRequestedType("audio/amr") would pass that string through unchanged.
        val recordingFormat = if (mimeType == "*/*") {
            RecordFormatUtils.getCurrentFormat(getApplication())
        } else {
            mimeType
        }

        repo.startRecording(recordingFormat, folderId, fromSelection)
    }

    fun canRecord(): Boolean = recordEnabled.value == true

    fun isSaveEnabled(): Boolean = repo.isSaveEnabled()

    fun checkCycleTrack() {
        viewModelScope.launch {
            MarkPointService.getInstance().checkCycleTrack()
        }
    }

    fun saveRecording(activity: Activity) {
        fileHelper.renameIfValid(activity)
    }

    fun renameRecording(activity: Activity, file: RenameRequest) =
        fileHelper.validateAndRename(activity, file)

    fun getCurrentPath(): String? {
        return repo.getCurrentPath()
    }

    fun clearPathEvent() {
        pathEvent.postValue(null)
    }

    fun setRecordingPaused(paused: Boolean = true) = repo.setPaused(paused)

    fun toggleRecording() {
        // isRecording reads the LiveData, so a null state takes the cancelRecording branch.
        TrackEvents.trackPause()
        // While recording this pauses; otherwise the paused recording goes on.
        if (isRecording) this.stopRecording() else cancelRecording()
    }

    fun releaseRecorder() = repo.releaseRecorder()

    fun release() = repo.release()

    // ── Members the screens call ──────────────────────────────────────────
    /** App-bar offset that follows the list's overscroll. */
    val translationY = MutableLiveData<Int>()

    /** True while the pager is not moving: list updates wait for it. */
    val pageIdleState = MutableLiveData(true)

    var emptyViewOffset = 0

    /**
     * Read on each nameEvent emission: names posted before initKeyguardMode map to null in
     * keyguardFileEvent, and every emission is null outside keyguard mode.
     */
    private var keyguardMode = false

    /** On the lock screen only: names of the files saved in this session. */
    val keyguardFileEvent: LiveData<Event<String>?> = nameEvent.map { event ->
        if (keyguardMode) event?.getContentIfNotHandled(KEYGUARD_SCOPE)?.let { Event(it) } else null
    }

    /**
     * Because this is lazy, the DAO list is not built until the first read; after that it emits
     * true on every list change.
     */
    val refreshList: LiveData<Boolean> by lazy { audioListLive.map { true } }

    /** Each change of the recorder's state, for the screen to bring its panel in line. */
    val notifyEvent: LiveData<Event<Boolean>> = recordingState.map { Event(true) }

    fun start() {
        checkCycleTrack()
        queryDeleteSoundFile()
    }

    fun loadData() = refreshTabCounts()

    fun setScrollOffset(offset: Int) {
        translationY.value = offset
    }

    fun getReadyForUpdate(): LiveData<Boolean> = pageIdleState

    /**
     * Only an explicit false blocks; a null value counts as ready.
     */
    fun isReadyForUpdate(): Boolean = pageIdleState.value != false

    fun setMaxFileSize(size: Long) {
        repo.maxFileSize = size
    }

    fun resumeRecording() = repo.setPaused(false)

    fun isBusy(): Boolean = repo.isBusy()

    fun initKeyguardMode() {
        keyguardMode = true
    }

    /**
     * This, getDismissDialogs and getRefreshEvent return the same recordingState object, while
     * notifyEvent turns every change, true or false, into a new Event(true).
     */
    fun getShowPopupEvent(): LiveData<Boolean> = recordingState


    fun getSavedFileEvent(): LiveData<Event<String>?> = nameEvent

    /** Its own per screen: the screen observes it with one shared (static) observer. */
    val closeSwipeEvent: LiveData<Boolean> = recordingState.map { it }

    fun getDismissDialogs(): LiveData<Boolean> = recordingState

    fun getRefreshEvent(): LiveData<Boolean> = recordingState

    fun getFileChangedEvent(): LiveData<List<AudioExtension>> = audioListLive

    fun getReloadEvent(): LiveData<Event<Boolean>> = savedEvent

    fun onItemAdded(type: RecorderItem.AppItemType) {
        // tabCounts holds only call and WhatsApp counts, so sound-recorder items skip the query.
        if (type != RecorderItem.AppItemType.APPITEM_SOUNDRECORD) refreshTabCounts()
    }

    /** A recording exists, running or paused. */
    fun hasStarted(): Boolean = repo.isRecording()

    /**
     * This and hasStarted ask the presenter directly instead of reading recordingState.
     */
    fun isPaused(): Boolean = repo.isPaused()

    /**
     * For a path of /rec/Memo 3.m4a this gives "Memo 3"; with no current path it gives an empty
     * string.
     */
    fun getRecordName(): String = getCurrentPath()?.let { File(it).nameWithoutExtension } ?: ""

    fun addMark(): Boolean {
        TrackEvents.trackFlag()
        // The cache position is converted with toInt(), and the storage's result says whether the
        // marker was added.
        return MarkerManager.getStorage()
            .tryAddMarker(AmplitudeCache.getInstance().getPosition().toInt(), getApplication())
    }

    fun finishRecording(save: Boolean = true) {
        if (save) TrackEvents.trackSave()
        // With save = false the presenter still gets stopRecording(false), and the save is not
        // tracked.
        repo.stopRecording(save)
    }

    companion object {
        private const val KEYGUARD_SCOPE = "keyguard"
    }
}
