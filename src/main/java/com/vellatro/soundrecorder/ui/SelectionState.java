package com.vellatro.soundrecorder.ui;

import android.util.SparseArray;

import app.recording.RecorderItem;

/**
 * A list page that RecorderActivity drives through event.CalType commands.
 */
public interface SelectionState {
    void pausePlayViews();
    void showPlayViews();
    void hidePlayViews();
    void onHostResume();
    void invalidateViews();
    void queryFileAsync();
    void setSelectMode();
    void setUnselectMode();
    void updatePlayViewHolder();
    void selectAll(boolean selectAll);
    void clearPlayer();
    void updateAudioIcon();
    void onPageChanged(int position);
    boolean isSelectMode();
    int getSelectedCount();
    SparseArray<RecorderItem> getSelectedItems();
    boolean isAllSelected();
}
