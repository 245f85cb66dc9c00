/*
 * Builds and shows an input dialog filled with the recording's name minus its extension. On OK it
 * rebuilds a full path in the same folder with the old extension, and passes both the bare name
 * and that path to the view model. Nothing typed is checked here.
 */
package com.vellatro.soundrecorder.dialog;

import android.app.Activity;
import android.content.Context;

import com.vellatro.soundrecorder.R;
import com.vellatro.soundrecorder.presenter.RenameRequest;
import com.transsion.soundrecorder.record.RecordViewModel;
import com.transsion.soundrecorder.tracker.TrackEvents;

import java.io.File;

import app.recording.RecorderItem;
import app.util.RecorderUtils;
import dialog.AlertDialogHolder;
import dialog.InputDialog;

/**
 * Asks for a new name of one recording and hands it to RecordViewModel.renameRecording, which checks
 * it and renames the file. The dialog shows itself when built.
 */
public class RenameDialog {
    private final InputDialog dialog;

    public RenameDialog(Context context, RecorderItem item, RecordViewModel viewModel) {
        String displayName = item.getDisplayName();
        // Keeps the dot: "memo.m4a" gives ".m4a", and a name with no dot gives "".
        String extension = displayName.lastIndexOf('.') >= 0 ? displayName.substring(displayName.lastIndexOf('.')) : "";
        dialog = new InputDialog(context);
        dialog.setTitle(R.string.rename);
        dialog.setInput(RecorderUtils.getFileNameWithoutExtension(displayName), context.getString(R.string.rename_hint), null);
        dialog.setPositiveButton(android.R.string.ok, (d, which) -> {
            String newName = dialog.getEditText().getText().toString();
            // Example: data /sdcard/Rec/memo.m4a with input "talk" gives /sdcard/Rec/talk.m4a.
            String newPath = new File(item.getData()).getParent() + File.separator + newName + extension;
            // The context must be an Activity, or this cast throws when OK is pressed.
            viewModel.renameRecording((Activity) context, new RenameRequest(newName, newPath, item, true));
        });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setCancelable(true);
        dialog.show();
        TrackEvents.trackRenamePage(dialog.getEditText().getInputType());
    }

    /**
     * Lets the owning screen return this dialog from getDialogs, so it follows configuration
     * changes.
     */
    public AlertDialogHolder getDialog() {
        return dialog;
    }
}
