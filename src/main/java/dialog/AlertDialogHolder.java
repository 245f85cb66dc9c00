/*
 * An AlertDialog with a builder of its own: the Builder stores a title, message, up to two
 * buttons, single-choice items and cancelability, and create() makes a new dialog and applies
 * whatever was set to it. updateConfiguration lets a dialog that is already built lay itself out
 * again for a new configuration.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's alert dialog: an AppCompat AlertDialog that can be told about configuration changes.
 */
public class AlertDialogHolder extends AlertDialog {

    public AlertDialogHolder(Context context) {
        super(context);
    }

    /** Passes a new configuration on to the dialog's views, which then lay out again. */
    public void updateConfiguration(Configuration configuration) {
        // Does nothing for a null configuration or before the dialog has a window.
        if (configuration != null && getWindow() != null) {
            getWindow().getDecorView().dispatchConfigurationChanged(configuration);
            getWindow().getDecorView().requestLayout();
        }
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        /**
         * A string resource id; 0, the default, means no positive button is added.
         */
        private int positiveText;
        private DialogInterface.OnClickListener positiveListener;
        /**
         * Same rule as positiveText, for the negative button.
         */
        private int negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private CharSequence[] items;
        /**
         * -1 leaves every item unchecked.
         */
        private int checkedItem = -1;
        private DialogInterface.OnClickListener itemListener;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            // Title and message text are read when set; button texts are read in apply.
            title = context.getText(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            message = context.getText(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveText = textId;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeText = textId;
            negativeListener = listener;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                DialogInterface.OnClickListener listener) {
            this.items = items;
            this.checkedItem = checkedItem;
            itemListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public AlertDialogHolder create() {
            AlertDialogHolder dialog = new AlertDialogHolder(context);
            apply(dialog);
            return dialog;
        }

        /**
         * Each call builds and shows a new dialog from the same settings.
         */
        public AlertDialogHolder show() {
            AlertDialogHolder dialog = create();
            dialog.show();
            return dialog;
        }

        void apply(AlertDialogHolder dialog) {
            if (title != null) dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            if (positiveText != 0) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(positiveText), positiveListener);
            }
            if (negativeText != 0) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeText), negativeListener);
            }
            if (items != null) {
                // The items go in a single-choice ListView that is given to the dialog as its
                // custom view.
                ListView list = new ListView(context);
                list.setAdapter(new ArrayAdapter<>(context,
                        android.R.layout.simple_list_item_single_choice, items));
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (checkedItem >= 0) list.setItemChecked(checkedItem, true);
                list.setOnItemClickListener((parent, view, position, id) -> {
                    // A tap only reports the dialog and the item's position; the dialog stays open
                    // unless the listener closes it. The listener is read at tap time.
                    if (itemListener != null) itemListener.onClick(dialog, position);
                });
                dialog.setView(list);
            }
            // Defaults to true, so the back key cancels the dialog unless setCancelable(false) was
            // called.
            dialog.setCancelable(cancelable);
        }
    }
}
