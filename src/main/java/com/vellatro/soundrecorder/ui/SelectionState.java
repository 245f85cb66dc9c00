/*
 * Commands a list page carries out: pausing, showing and hiding its play views, loading and
 * refreshing its data and items, entering and leaving edit mode, selecting all or none, and
 * reporting the count and the SparseArray of selected RecorderItem entries.
 */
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
    void resume();
    void invalidateList();
    void loadData();
    void enterEditMode();
    void exitEditMode();
    void updatePlayViewHolder();
    void selectAll(boolean selectAll);
    void clearPlayer();
    void refreshRecognizingItem();
    void onPageSelected(int position);
    boolean isEditMode();
    int getSelectedCount();
    SparseArray<RecorderItem> getSelectedItems();
    boolean isAllSelected();
    void refreshItems();
    void hideSelection();
    void resetItems();
    void stopAnimation();
    void showSelection();
}
