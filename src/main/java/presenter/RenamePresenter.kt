/*
 * Validates a requested rename of a recording and runs it on a background thread, then acts on the
 * result. On success it renames matching entries, refreshes the list, shows a toast and clears any
 * kept request. When write permission is missing, it launches the system write-request prompt and
 * keeps the request for a later renameIfValid call. Each validation failure shows one toast and
 * stops.
 */
package presenter

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import app.recording.RecordItemUtils
import app.recording.RecorderItem
import app.recording.RecordingFileUtils
import app.recording.RecordingFileUtils.RenameResult
import app.util.EmojiFilter
import app.util.RecorderUtils
import app.util.ThreadRunner
import event.CalType
import com.vellatro.soundrecorder.R
import com.vellatro.soundrecorder.RecorderActivity
import com.vellatro.soundrecorder.presenter.RenameRequest
import java.io.File

class RenamePresenter {
    private var request: RenameRequest? = null

    fun renameIfValid(activity: Activity?) {
        // Only a request kept after a permission prompt can be re-run here; with none kept,
        // nothing happens.
        if (request?.isValid() == true){
            validateAndRename(activity,request!!)
        }
    }

    fun validateAndRename(activity: Activity?,request: RenameRequest){
        if (activity == null){
            return
        }
        // newName comes from srcFileName, while dest is built from newFileName. The name checks
        // use the first; the existence check uses the second.
        val newName = request.srcFileName
        val name = RecorderUtils.removeIllegalChars(newName)
        val dest = File(request.newFileName)
        val audio: RecorderItem? = request.audioItem
        if (audio == null){
            return
        }
        // Checks run in order and the first failure wins: empty name, unchanged title, a non-empty
        // removeIllegalChars result, emoji, then an existing destination file.
        if (TextUtils.isEmpty(newName)) {
            RecorderUtils.showToastById(activity,
                    R.string.sound_message_title_empty,
                    RecorderUtils.displayMode)
        } else if (newName == audio.title) {
            RecorderUtils.showToastById(activity,
                    R.string.sound_message_title_unchaged,
                    RecorderUtils.displayMode)
        } else if (!TextUtils.isEmpty(name)) {
            RecorderUtils.showToastById(activity,
                    R.string.sound_message_name_have_char,
                    RecorderUtils.displayMode)
        } else if (EmojiFilter.containsEmoji(newName)){
            RecorderUtils.showToastById(activity,
                    R.string.is_contains_emoji,
                    RecorderUtils.displayMode)
        } else if (dest.exists()) {
            RecorderUtils.showToastById(activity,
                    R.string.has_same_title,
                    RecorderUtils.displayMode)
        } else {
            val helper = ThreadRunner.getInstance()
            helper.execute(object : ThreadRunner.BackgroundCallback<RenameResult?>() {
                public override fun compute(): RenameResult {
                    // The same request object is the one kept if the result asks for permission,
                    // so its retry flag travels with it.
                    return RecordingFileUtils.renameRecording(activity, audio, newName, request.retry)
                }

                public override fun onResult(result: RenameResult?) {
                    if (result === RenameResult.OK) {
                        // Entries whose ids match the old data path also get the new file name; a
                        // null or empty id list skips the update.
                        var matchingIds = RecordItemUtils.getMatchingIds(
                                activity,
                                audio.data)
                        if (matchingIds != null && matchingIds.size > 0) {
                            RecordItemUtils.updateMatchingNames(
                                    activity,
                                    request.newFileName,
                                    matchingIds)
                        }
                        (activity as RecorderActivity).dispatchCalType(CalType.CALTYPE_QUERYFILEAYSNC)
                        RecorderUtils.showToastById(activity,
                                R.string.rename_result,
                                RecorderUtils.displayMode)
                        // Drops any request kept from an earlier permission prompt so that
                        // renameIfValid will not repeat it.
                        clearRequest()
                    } else if (result === RenameResult.SAME_NAME) {
                        RecorderUtils.showToastById(activity,
                                R.string.name_already_exists,
                                RecorderUtils.displayMode)
                    } else if (result === RenameResult.NEED_PERMISSION) {
                        val uris: MutableList<Uri?> = ArrayList()
                        uris.add(RecorderUtils.getMediaUri(audio.id,
                                audio.isVideo))
                        // createWriteRequest builds a PendingIntent that asks the user to grant
                        // write access to this recording's URI.
                        val pi = MediaStore.createWriteRequest(activity.contentResolver, uris)
                        try {
                            // Launched with request code 3, no fill-in intent and no flags.
                            activity.startIntentSenderForResult(pi.intentSender,
                                    3,
                                    null,
                                    0,
                                    0,
                                    0)
                            // Kept only after the launch succeeds, so a failed launch leaves
                            // nothing to retry.
                            this@RenamePresenter.request = request
                        } catch (e: Exception) {
                            Log.e("rename", "catch exception durning calling intent sender for rename")
                        }
                    } else {
                        // Any other result, including null, is logged and reported as a general
                        // rename failure.
                        Log.d("rename", "rename fail:$result")
                        RecorderUtils.showToastById(activity,
                                R.string.failed_to_rename_sound_recording,
                                RecorderUtils.displayMode)
                    }
                }
            })
        }
    }

    fun clearRequest(){
        request = null
    }
}
