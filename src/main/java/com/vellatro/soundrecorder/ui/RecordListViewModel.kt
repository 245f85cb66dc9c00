/*
 * Holds the recording list for one AppItemType. loadData queries the repository in viewModelScope,
 * replaces the repository's items for that type and then publishes the list through items.
 * pendingUpdate is exposed to Java callers as hasPendingUpdate().
 */
package com.vellatro.soundrecorder.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.transsion.soundrecorder.RecordAudioRepository
import kotlinx.coroutines.launch
import app.recording.RecorderItem
import app.recording.RecorderItem.AppItemType

class RecordListViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * loadData does nothing while this is null, so it must be set before loading.
     */
    var appItemType: AppItemType? = null
    val items = MutableLiveData<List<RecorderItem>>()

    /** Set when a loaded list could not be shown yet; the page applies it once it may. */
    @get:JvmName("hasPendingUpdate")
    var pendingUpdate = false

    fun loadData() {
        appItemType?.run {
            // viewModelScope runs on the main dispatcher and is cancelled when the ViewModel is
            // cleared, so setting items.value directly is allowed here.
            viewModelScope.launch {
                val repo = RecordAudioRepository.getInstance()
                val items = repo.queryRecorderData(getApplication(), this@run)
                // The repository is updated before observers see the new list.
                repo.replaceItems(items, this@run)
                this@RecordListViewModel.items.value = items
            }
        }
    }
}
