/*
 * Builds preconfigured dialogs from string resource ids and forwards configuration changes to
 * existing dialogs. createDialog does the work: each id greater than zero adds its title, message
 * or button to an AlertDialogHolder builder, the builder is shown, and the positive button may
 * then be recolored. createDialogWithPositive only calls it with a null negative listener. The
 * apply methods pass a Configuration to each non-null holder.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import com.vellatro.soundrecorder.R
import dialog.AlertDialogHolder
import dialog.InputDialog

object ConfigUtils {

/**
 * Creates an input dialog with given configuration.
 */
@JvmStatic
fun createInputDialog(
    context: Context,
    title: Int,
    input: String,
    positiveButton: Int,
    negativeButton: Int
): InputDialog {
    // The input dialog is returned unshown, with an empty hint, null button listeners and
    // cancelable set.
    return InputDialog(context).apply {
        setInput(input, "", null)
        setHint("")
        setTitle(title)
        setPositiveButton(positiveButton, null)
        setNegativeButton(negativeButton, null)
        setCancelable(true)
    }
}

/**
 * Creates a dialog with specified configuration.
 */
@JvmStatic
fun createDialog(
    context: Context,
    highlightOnDismiss: Boolean,
    title: Int,
    message: Int,
    positiveButton: Int,
    negativeButton: Int,
    positiveListener: DialogInterface.OnClickListener,
    onCancelled: DialogInterface.OnClickListener?,
    cancelable: Boolean = true
): AlertDialogHolder {
    val builder = AlertDialogHolder.Builder(context)
    
    // An id of zero or below means that part is left out, so passing 0 for the title yields a
    // dialog with no title.
    if (title > 0) {
        builder.setTitle(title)
    }
    if (message > 0) {
        builder.setMessage(message)
    }
    if (positiveButton > 0) {
        builder.setPositiveButton(positiveButton, positiveListener)
    }
    if (negativeButton > 0) {
        builder.setNegativeButton(negativeButton, onCancelled)
    }
    
    builder.setCancelable(cancelable)
    // show() returns the holder, and the positive button is looked up on it afterwards; if
    // getButton returns null, nothing is recolored.
    val dialog = builder.show()

    if (highlightOnDismiss) {
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        button?.setTextColor(context.resources.getColor(R.color.auto_stop_dlg_item, null))
    }
    
    return dialog
}

/**
 * Creates a dialog without a listener for the negative button.
 */
@JvmStatic
fun createDialogWithPositive(
    context: Context,
    isButtonRed: Boolean,
    titleId: Int,
    messageId: Int,
    positiveButtonId: Int,
    negativeButtonId: Int,
    positiveListener: DialogInterface.OnClickListener,
    cancelable: Boolean
): AlertDialogHolder {
    return createDialog(
        context,
        isButtonRed,
        titleId,
        messageId,
        positiveButtonId,
        negativeButtonId,
        positiveListener,
        null,
        cancelable
    )
}

/**
 * Applies configuration from source to target dialog.
 */
@JvmStatic
fun applyConfiguration(source: Configuration?, target: AlertDialogHolder?) {
    target?.updateConfiguration(source)
}

/**
 * Applies configuration from source to a list of dialogs.
 */
@JvmStatic
fun applyConfigurationToAll(source: Configuration?, dialogs: Array<AlertDialogHolder?>?) {
    dialogs?.forEach { dialog ->
        dialog?.updateConfiguration(source)
    }
}
}
