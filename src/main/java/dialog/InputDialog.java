package dialog;

import android.content.Context;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * An alert dialog holding one text field.
 */
public class InputDialog extends AlertDialogHolder {
    private final EditText editText;

    public InputDialog(Context context) {
        super(context);
        editText = new EditText(context);
        // One line, so Enter does not add a line break.
        editText.setSingleLine(true);
        // Set in the constructor, before the dialog is shown, so AlertDialog lays the field out.
        setView(editText);
    }

    /** Puts text in the field with the cursor after it; the watcher, if any, sees later edits. */
    public void setInput(String text, String hint, TextWatcher watcher) {
        editText.setText(text);
        // Puts the cursor after the last character.
        editText.setSelection(editText.length());
        editText.setHint(hint);
        // Added after setText, so the initial text is not reported. Each call adds another
        // watcher, and earlier ones stay attached.
        if (watcher != null) editText.addTextChangedListener(watcher);
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

    public void setPositiveButton(int textId, OnClickListener listener) {
        setButton(BUTTON_POSITIVE, getContext().getText(textId), listener);
    }

    public void setNegativeButton(int textId, OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, getContext().getText(textId), listener);
    }

    public EditText getEditText() {
        return editText;
    }
}
