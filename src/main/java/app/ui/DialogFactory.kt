/*
 * Supplies the recorder's ready-made dialogs: delete confirmation, file details, a plain message
 * and one whose back key finishes the activity. The delete dialogs go through
 * ConfigUtils.createDialog with title id 0, so they show no title and get their positive button
 * recolored. The details and message dialogs use AlertDialogHolder.Builder directly. Each method
 * shows the dialog before returning it.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import app.recording.RecorderItem
import com.vellatro.soundrecorder.R
import com.vellatro.soundrecorder.widget.WidgetThemeHelper
import dialog.AlertDialogHolder
import app.ui.ConfigUtils.createDialog
import app.ui.ConfigUtils.createDialogWithPositive

object DialogFactory {

/**
 * Creates confirmation dialog
 */
@JvmStatic
fun createConfirmDialog(
    context: Context,
    positiveListener: DialogInterface.OnClickListener,
    negativeListener: DialogInterface.OnClickListener
): AlertDialogHolder {
    val dialog = createDialog(
        context,
        true,
        0,
        R.string.confirm_delete_records,
        R.string.sure,
        R.string.cancel,
        positiveListener,
        negativeListener
    )
    // These calls run on the already shown dialog, keeping it cancelable and letting a tap outside
    // dismiss it.
    dialog.setCancelable(true)
    dialog.setCanceledOnTouchOutside(true)
    return dialog
}

@JvmStatic
fun createPositiveDialog(
    context: Context,
    isMultiple: Boolean,
    positiveListener: DialogInterface.OnClickListener
): AlertDialogHolder {
    // Same as createOptionDialog, with no listener for the cancel button.
    return createOptionDialog(context, isMultiple, positiveListener)
}

/**
 * Creates dialog for deleting records
 */
@JvmStatic
@JvmOverloads
fun createOptionDialog(
    context: Context,
    isMultiple: Boolean,
    positiveListener: DialogInterface.OnClickListener,
    onClickCancel: DialogInterface.OnClickListener? = null
): AlertDialogHolder {
    // The message id comes from WidgetThemeHelper.selectByFlag, given isMultiple and the two
    // delete-confirmation strings.
    return createDialog(
        context,
        true,
        0,
        WidgetThemeHelper.selectByFlag(isMultiple, R.string.confirm_delete_records, R.string.confirm_delete_record),
        R.string.sure,
        R.string.cancel,
        positiveListener,
        onClickCancel
    )
}

/**
 * Creates file info dialog
 */
@JvmStatic
fun createFileInfoDialog(context: Context, data: RecorderItem): AlertDialogHolder {
    val filePath = data.data
    // Everything before the last '/' is the folder, e.g. "/sdcard/Rec/a.mp3" gives "/sdcard/Rec".
    val folder_path = filePath.substring(0, filePath.lastIndexOf('/'))
    
    // Four "label: value" lines for name, folder, duration text and size, with no trailing newline
    // after the last.
    val messageBuilder = buildString {
        append(context.getString(R.string.file_name)).append(": ").append(data.fileName).append("\n")
        append(context.getString(R.string.storage_path)).append(": ")
            .append(context.resources.getString(R.string.format_text, folder_path)).append("\n")
        append(context.getString(R.string.time)).append(": ")
            .append(context.resources.getString(R.string.format_text, data.getDurationText(context))).append("\n")
        append(context.getString(R.string.size)).append(": ").append(data.size)
    }
    
    return AlertDialogHolder.Builder(context)
        .setTitle(R.string.menu_item_details)
        .setMessage(messageBuilder)
        .setPositiveButton(R.string.ok, null)
        .show()
}

/**
 * Shows a simple message dialog
 */
@JvmStatic
fun showMessageDialog(context: Context, content: String): AlertDialogHolder {
    return AlertDialogHolder.Builder(context)
        .setMessage(content)
        .setPositiveButton(R.string.ok, null)
        .show()
}

/**
 * Creates a dialog whose back key finishes the activity
 */
@JvmStatic
fun createKeyDismissDialog(
    context: Activity,
    positiveListener: DialogInterface.OnClickListener
): AlertDialogHolder {
    // Negative id 0 leaves out the second button, false skips the recolor, and the final false
    // makes the dialog not cancelable.
    val dialog = createDialogWithPositive(
        context,
        false,
        R.string.unmount_sd_card_vail,
        R.string.dlg_confirm_unmount_external_storage,
        R.string.button_back,
        0,
        positiveListener,
        false
    )
    
    // The listener returns true for every key, so the dialog consumes all key events; only back
    // also finishes the activity.
    dialog.setOnKeyListener { di, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            context.finish()
        }
        true
    }
    
    return dialog
}
}
