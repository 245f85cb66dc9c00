/*
 * Presenter for the recording list: it deletes, shares or returns selected recordings and
 * requeries the list when external audio media changes. onAttach registers a MediaAudioObserver
 * with this presenter as listener. onDetach unregisters it and dismisses any delete dialog before
 * the base clears the activity. Deletes run in an AsyncTask that refreshes the list and shows a
 * result toast. The sharing flag lives in the companion, so all instances share it; onResume and
 * onDestroy clear it.
 */
package presenter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.util.Log
import android.util.SparseArray
import android.net.Uri
import app.recording.RecorderItem
import app.recording.RecordingFileUtils
import app.util.RecorderUtils
import event.CalType
import com.vellatro.soundrecorder.R
import com.vellatro.soundrecorder.RecorderActivity
import com.transsion.soundrecorder.service.play.AudioPlayServiceConnection
import com.transsion.soundrecorder.tracker.TrackEvents
import dialog.AlertDialogHolder
import observer.Listener
import observer.MediaAudioObserver
import config.RecorderConfig

class RecordItemPresenter(activity: RecorderActivity?)
    : BasePresenter(activity), Listener {
    private var observer: MediaAudioObserver? = null

    override fun onSettingChanged(isExists: Boolean) {
        // Media changes during an active recording are ignored; otherwise the playback connection
        // rechecks the recording file and the activity dispatches the list query event.
        if (!RecorderConfig.get().isStarted) {
            AudioPlayServiceConnection.getInstance().checkRecordingFile()
            (getActivity() as RecorderActivity).dispatchCalType(CalType.CALTYPE_QUERYFILEAYSNC)
        }
    }

    public override fun onAttach() {
        super.onAttach()
        observer = MediaAudioObserver(this)
        observer?.register()
    }

    public override fun onDetach() {
        observer?.unregister()
        observer = null
        if (progressDialog != null) {
            progressDialog?.dismiss()
            progressDialog = null
        }
        super.onDetach()
    }

    public override fun onDestroy() {
        super.onDestroy()
        sharing = false
    }

    /**
     * This passes silent = false, so the progress dialog is shown. Unlike deleteCheckedItems, it
     * skips the all-files check and does not exit selection mode.
     */
    fun deleteCheckedSilently(){
        val checkedItems = (getActivity() as RecorderActivity).selectedItems
        runDeleteTask(checkedItems, false)
    }

    @SuppressLint("StaticFieldLeak")
    private fun runDeleteTask(checkedItems: SparseArray<RecorderItem>,silent:Boolean) {
        val deleteTask: AsyncTask<Void, Void, *> = DeleteTask(silent, checkedItems)
        deleteTask.execute(null)
    }

    /**
     * Puts the item at key 0 and deletes with silent = true: no progress dialog, but the result
     * toast still appears.
     */
    fun deleteSingleItem(checkedItem: RecorderItem) {
        val checkList = SparseArray<RecorderItem>()
        checkList.put(0, checkedItem)
        runDeleteTask(checkList, true)
    }

    fun deleteCheckedItems() {
        val checkedItems = (getActivity() as RecorderActivity).selectedItems
        deleteAndNotify(checkedItems)
    }

    /**
     * Without all-files access nothing is deleted, no message is shown and selection mode stays
     * on.
     */
    private fun deleteAndNotify(checkedItems: SparseArray<RecorderItem>) {
        if (RecorderUtils.hasAllFilesAccess()) {
            runDeleteTask(checkedItems, false)
            (getActivity() as RecorderActivity).exitSelectionMode()
        }
    }

    val isSharing: Boolean
        get() = sharing

    /** The first-run guide shows until it is accepted. */
    fun isGuideShowing(): Boolean = !RecorderUtils.isPermissionGuideAccepted()

    /** Back on the screen, a share started from it is over. */
    fun onResume() {
        sharing = false
    }

    /** Hands the one selected recording back to the app that asked for it. */
    fun confirmSelection() {
        val items = (getActivity() as RecorderActivity).selectedItems
        // Only exactly one selected item is returned; with zero or several selected, no result is
        // set and the activity stays open.
        if (items.size() == 1) {
            val item = items.valueAt(0)
            // The read grant flag lets the receiving app open the content URI.
            getActivity()?.setResult(Activity.RESULT_OK, Intent().setData(RecorderUtils.getMediaUri(item.id, item.isVideo))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            getActivity()?.finish()
        }
    }

    fun shareSingleItem(checkedItem: RecorderItem) {
        val checkedItems = SparseArray<RecorderItem>()
        checkedItems.put(0, checkedItem)
        shareItems(checkedItems)
        TrackEvents.trackRecordlistShare()
    }

    fun shareItems(checkedItems: SparseArray<RecorderItem>) {
        val size = checkedItems.size()
        if (size == 0) {
            return
        }
        // More than 300 items shows a toast and shares nothing; exactly 300 is still shared.
        if (size > 300) {
            RecorderUtils.showToastById(getContext(), R.string.share_more, RecorderUtils.displayMode)
            return
        }
        // shareMulti is fixed at false, so the item count alone picks the mode: one item is shared
        // singly, two or more as multiple.
        val shareMulti = false
        val uris: ArrayList<Uri> = ArrayList()
        for (i in 0 until size) {
            uris.add(RecorderUtils.getMediaUri(checkedItems.valueAt(i).id,
                    checkedItems.valueAt(i).isVideo))
        }
        // Set before the share starts; isSharing reports true until onResume or onDestroy clears
        // it.
        sharing = true
        RecordingFileUtils.shareAudio(getActivity(),
                uris,
                size > 1 || shareMulti)
        TrackEvents.trackRecordlistShare()
    }

    private inner class DeleteTask(private val silent:Boolean,private val items: SparseArray<RecorderItem>) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg params: Void?): Boolean {
            // Runs off the main thread. If onDetach has already run, deleteItems receives a null
            // context.
            val result = RecordingFileUtils.deleteItems(getContext(), items)
            Log.i(TAG, "delete finished.")
            return result
        }

        /**
         * Runs before the background work. The non-cancelable dialog with zero dim stays until
         * onPostExecute or onDetach dismisses it.
         */
        override fun onPreExecute() {
            if (!silent){
                progressDialog = AlertDialogHolder.Builder(getActivity())
                        .setMessage(R.string.deleting)
                        .show()
                progressDialog?.setCancelable(false)
                progressDialog?.window?.let { window ->
                    val lp = window.attributes
                    lp.dimAmount = 0f
                    window.attributes = lp
                }
            }
        }

        override fun onPostExecute(result: Boolean) {
            var msg: String?
            if (progressDialog != null && !silent && progressDialog?.isShowing == true){
                progressDialog?.dismiss()
                progressDialog = null
            }
            // After onDetach the activity and context are gone: no list to refresh, no toast.
            (getActivity() as? RecorderActivity ?: return).dispatchCalType(CalType.CALTYPE_QUERYFILEAYSNC)
            // Example: a successful delete of 3 items formats the plural string with 3. One item
            // uses the singular string, and any failure uses the failed string.
            if (result) {
                val size = items.size()
                Log.d(TAG, "onPostExecute, size = $size")
                if (size > 1) {
                    msg = getContext()?.getString(R.string.delete_files_finish, size)
                } else {
                    msg = getContext()?.getString(R.string.delete_file_finish)
                }
            } else {
                msg = getContext()?.getString(R.string.delete_file_failed)
            }
            RecorderUtils.showToast(getContext(), msg, RecorderUtils.displayMode)
        }
    }

    /**
     * Holds the dialog from the latest non-silent delete so that onPostExecute or onDetach can
     * dismiss it.
     */
    private var progressDialog: AlertDialogHolder? = null

    companion object {
        private const val TAG = "RecordItemPresenter"
        private var sharing = false
    }
}
