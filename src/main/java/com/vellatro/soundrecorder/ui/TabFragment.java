/*
 * Shows one tab's list of recordings. The tab's item type is stored as an enum ordinal in the
 * arguments and turned back into the type in onCreate. Item lists arrive from the fragment-scoped
 * RecordListViewModel through onItemsChanged. They are either deferred until the activity-scoped
 * RecordViewModel reports readiness, or passed to updateData. updateData keeps existing
 * selections, chooses an animated or full rebind of RecordListAdapter, and shows an EmptyView when
 * there are no items. Selection lives in mItems as select state 1 (selected) or 2 (not selected)
 * alongside mEditMode. mCanUpdateData and mHasUpdateRequest make later updates wait on a 200 ms
 * retry.
 */
package com.vellatro.soundrecorder.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import anim.ListItemAnimator;

import com.vellatro.soundrecorder.R;
import com.vellatro.soundrecorder.RecorderActivity;
import com.vellatro.soundrecorder.RecorderApplication;
import com.vellatro.soundrecorder.dialog.RenameDialog;
import com.vellatro.soundrecorder.view.EmptyView;
import com.transsion.soundrecorder.base.EventObserverKt;
import com.transsion.soundrecorder.record.NestScrollEdge;
import com.transsion.soundrecorder.record.RecordViewModel;
import com.transsion.soundrecorder.service.recognizer.SpeechRecognizerManager;
import com.transsion.widgetslib.view.damping.OSScrollbarLayout;
import com.transsion.widgetslib.view.swipmenu.OSSwipeMenuLayout;

import dialog.AlertDialogHolder;

import presenter.RecordItemPresenter;

import app.recording.RecorderItem;

import app.ui.ConfigUtils;
import app.ui.DialogFactory;
import app.ui.ScreenUtils;

import app.util.RecorderUtils;

import scroll.ScrollbarController;
import scroll.ScrollbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SelectionState overrides below either pass straight to the adapter or read and write the
 * select states held in mItems.
 */
public class TabFragment extends Fragment implements SelectionState {
    private static final String TAG = "TabFragment";
    private static final String PARAM_TYPE = "param_type";
    /**
     * Scoped to the activity, so its readiness, refresh, reload and dismiss signals, scroll offset
     * and empty-view offset are shared with the activity.
     */
    private RecordViewModel mRecordViewModel;
    /**
     * Set when loadData starts a view-model load and cleared only when loadData finds the fragment
     * not resumed; while it is set, onResume skips its own reload.
     */
    private boolean mIsRefreshing;
    /**
     * Rows as last applied; after an animated update it is replaced by the adapter's list, and
     * list positions index into it directly.
     */
    private List<RecorderItem> mItems = new ArrayList();
    private OSScrollbarLayout mRecyclerContainer;
    private RecyclerView mRecyclerView;
    private RecordListAdapter mItemListAdapter;
    private boolean mEditMode = false;
    /**
     * Scoped to this fragment; holds the tab's item type, the item LiveData and the flag for an
     * update deferred by onItemsChanged.
     */
    private RecordListViewModel mViewModel;
    /**
     * Delete-confirmation dialog; it is dismissed and reconfigured together with the rename
     * dialog.
     */
    private AlertDialogHolder mProgress;
    private RenameDialog mRenameDialog;
    /**
     * Answer channel for a pending swipe-delete confirmation; it is cleared after each answer.
     */
    private Consumer<Boolean> mCallback;
    private RecordItemPresenter mActionPresenter;
    private EmptyView emptyView = null;
    /**
     * Set by the first updateData with non-null data, so onPageSelected shows the empty view only
     * after a real load.
     */
    private boolean mIsDataLoaded = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a 200 ms retry from updateData is queued, so further updates in that window do
     * not queue another retry.
     */
    private boolean mHasUpdateRequest = false;
    /**
     * Gate for applying a non-empty list; it is cleared by each applied or empty update and
     * reopened only by the queued retry.
     */
    private boolean mCanUpdateData = true;

    /**
     * Reads the swipe layout's static view cache, so the result is true only when a cached menu
     * exists and is open.
     */
    public static boolean isSwipeMenuOpen() {
        OSSwipeMenuLayout swipeMenuLayout = OSSwipeMenuLayout.getViewCache();
        return swipeMenuLayout != null && swipeMenuLayout.isMenuOpen();
    }

    public static TabFragment newInstance(RecorderItem.AppItemType itemType) {
        Log.d(TAG, "newInstance mAppItem: " + itemType);
        TabFragment tabFragment = new TabFragment();
        Bundle bundle = new Bundle();
        // Only the ordinal fits in the Bundle; onCreate maps it back to one of three known types.
        bundle.putInt(PARAM_TYPE, itemType.ordinal());
        tabFragment.setArguments(bundle);
        return tabFragment;
    }

    /**
     * If attaching fails and null comes back, the list gets no scroll offset or edge handling at
     * all. Otherwise offsets go to applyScrollOffset, and the shared edge state switches top and
     * bottom damping for as long as the view lives.
     */
    private void setupScrollbar() {
        ScrollbarController scrollbarController = ScrollbarHelper.attach(mRecyclerView, 0);
        if (scrollbarController == null) return;
        scrollbarController.setEnabled(true);
        scrollbarController.setDampingEnabled(true);
        scrollbarController.setTopEnabled(true);
        scrollbarController.setOnScrollOffsetListener(this::applyScrollOffset);
        mRecordViewModel.getScrollEdge().observe(getViewLifecycleOwner(), state -> applyScrollState(scrollbarController, state));
    }

    /**
     * The container always follows the offset. Only a positive offset is stored in the shared
     * model (for example 12.7 becomes 12) and moves the empty view, and the empty view moves only
     * while the list has no items.
     */
    private void applyScrollOffset(float offset) {
        mRecyclerContainer.setScrollOffset(offset);
        if (offset > 0f && mItemListAdapter != null) {
            mRecordViewModel.setScrollOffset((int) offset);
            if (emptyView != null && mItemListAdapter.getItemCount() == 0) {
                emptyView.setTranslationY((int) offset);
            }
        }
    }

    private static void applyScrollState(ScrollbarController scrollbarController, NestScrollEdge state) {
        scrollbarController.setTopEnabled(state.getEdgeReached());
        scrollbarController.setBottomEnabled(state.getFarEdgeReached());
    }

    /**
     * The null check makes this run once per view; onDestroyView clears the adapter, so the next
     * view builds a new one here. In pick mode no click, long-click or swipe listeners are set.
     */
    private void setupAdapter() {
        if (mItemListAdapter != null) return;
        mItemListAdapter = new RecordListAdapter(getActivity(), this, getAppItemType());
        mItemListAdapter.setPermissionCallback(this::refreshActivity);
        syncSelectionMode();
        if (!((RecorderActivity) requireActivity()).isPickMode()) {
            mItemListAdapter.setClickListener(mItemCheckListener);
            mItemListAdapter.setLongClickListener(mItemClickListener);
            mItemListAdapter.setSwipeListener(mItemActionListener);
        }
        mRecyclerView.setLayoutManager(new LinearLayoutManager(RecorderApplication.getAppContext()));
        mRecyclerView.setItemAnimator(new ListItemAnimator(true));
        mRecyclerView.setAdapter(mItemListAdapter);
        // Needs mRecyclerView and the view lifecycle owner, so this can only run after
        // onCreateView.
        setupScrollbar();
    }

    private void refreshActivity() {
        if (getActivity() != null) {
            ((RecorderActivity)requireActivity()).refreshUiState();
        }
    }

    /**
     * Replaces the whole list and redraws every row; it is used for any change the animated paths
     * do not handle.
     */
    private void applyListToAdapter(List items) {
        if (mItemListAdapter != null) {
            mItemListAdapter.setItems(items);
            mItemListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * When readiness turns true and onItemsChanged had deferred an update, the flag is cleared and
     * the latest LiveData value is applied.
     */
    private void handlePendingData(Boolean isExecuting) {
        if (isExecuting && mViewModel.hasPendingUpdate()) {
            mViewModel.setPendingUpdate(false);
            updateData(mViewModel.getItems().getValue());
        }
    }

    private void refreshAdapterIfNeeded(Boolean shouldUpdate) {
        if (shouldUpdate && mItemListAdapter != null) {
            mItemListAdapter.notifyDataSetChanged();
        }
    }

    private void reloadOnFlag(Boolean flag) {
        if (flag) loadData();
    }

    private void onDismissDialogsRequested(Boolean shouldDismiss) {
        if (shouldDismiss) {
            RecorderUtils.dismissDialogs(new Dialog[]{
                    mRenameDialog == null ? null : mRenameDialog.getDialog(),
                    mProgress
            });
        }
    }

    /**
     * Applies the list only when the shared model is ready; otherwise it marks a pending update
     * for handlePendingData to replay.
     */
    private void onItemsChanged(List items) {
        if (mRecordViewModel.isReadyForUpdate()) {
            updateData(items);
        } else {
            mViewModel.setPendingUpdate(true);
        }
    }

    private void updateActivityTab(RecorderActivity activity) {
        activity.refreshPageState(toTabIndex(getAppItemType()));
    }

    /**
     * Runs from a posted callback, so the fragment may have been detached in between. Selection
     * mode is exited only when this tab is the current one and the new data left nothing selected.
     */
    private void updateTabAfterUpdate(RecorderActivity activity) {
        if (getActivity() == null) {
            return;
        }
        activity.refreshPageState(toTabIndex(getAppItemType()));
        if (activity.getCurrentAppItemType() == getAppItemType() && getSelectedCount() == 0) {
            activity.exitSelectionMode();
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        if (mItemListAdapter != null) mItemListAdapter.setSelectionMode(selectionMode);
    }

    /**
     * If a swipe menu is open, open dialogs are dismissed, the menu is closed and the rebind waits
     * 350 ms. Otherwise the rebind is still posted with zero delay, so it runs after the current
     * message.
     */
    private void scheduleListUpdate(List items) {
        int delay = 0;
        if (isSwipeMenuOpen()) {
            dismissDialogs();
            OSSwipeMenuLayout.getViewCache().closeMenu();
            delay = 350;
        }
        mHandler.postDelayed(() -> applyListToAdapter(items), delay);
    }

    /**
     * The offset is computed once and kept in the shared model; a positive stored value skips the
     * work. The listener removes itself once the container's visible top is below zero rows, e.g.
     * screen 2400, item 200, top 300 gives (2400-200)/2-300 = 800. A result of zero or less is
     * measured again when a later view is created.
     */
    private void adjustEmptyViewPosition() {
        if (mRecordViewModel.getEmptyViewOffset() > 0) {
            return;
        }
        // Measure once the container is laid out on screen
        mRecyclerContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Rect currentVisible = new Rect();
                mRecyclerContainer.getGlobalVisibleRect(currentVisible);
                if (currentVisible.top > 0) {
                    mRecyclerContainer.removeOnLayoutChangeListener(this);
                    int itemHeight = (int) getResources().getDimension(R.dimen.sound_record_item_height);
                    int screenHeight = ScreenUtils.getPhysicalHeight2();
                    Log.d(TAG, "getRealScreenHeight: " + screenHeight);
                    int translationY = (screenHeight - itemHeight) / 2 - currentVisible.top;
                    mRecordViewModel.setEmptyViewOffset(translationY);
                }
            }
        });
    }

    private void observeViewModel() {
        mRecordViewModel.getReadyForUpdate().observe(getViewLifecycleOwner(), this::handlePendingData);

        mRecordViewModel.getRefreshList().observe(getViewLifecycleOwner(), this::refreshAdapterIfNeeded);

        RecorderItem.AppItemType type = getAppItemType();
        if (type == RecorderItem.AppItemType.APPITEM_SOUNDRECORD) {
            // Only the sound-record tab reacts to reload events.
            EventObserverKt.observeEventForScope(mRecordViewModel.getReloadEvent(), this, TAG, this::reloadOnFlag);
        }

        mRecordViewModel.getDismissDialogs().observe(getViewLifecycleOwner(), this::onDismissDialogsRequested);

        mViewModel.getItems().observe(getViewLifecycleOwner(), this::onItemsChanged);
    }


    /**
     * Loads straight through the view model, without loadData's isResumed check, because this runs
     * from onViewCreated before the fragment resumes. It does so only for the activity's current
     * tab and only with the required permissions.
     */
    private void refreshIfCurrent() {
        if (RecorderUtils.hasMustPermissions(RecorderApplication.getAppContext())
                && getActivity() instanceof RecorderActivity
                && this == ((RecorderActivity) getActivity()).getCurrentFragment()) {
            mViewModel.loadData();
        }
    }

    private void syncSelectionMode() {
        // Copies the activity's pick-mode flag into the adapter.
        if (mItemListAdapter != null && getActivity() instanceof RecorderActivity) {
            mItemListAdapter.setPickMode(((RecorderActivity) getActivity()).isPickMode());
        }
    }    private RecordListAdapter.ItemLongClickListener mItemClickListener = new RecordListAdapter.ItemLongClickListener() {
        // The first long press enters edit mode, marks the row selected, updates the holder's
        // checkbox and play button at once, and redraws all rows. It then tells the activity and
        // scrolls back to the row after layout. In edit mode a long press behaves like a normal
        // click.
        @Override
        public void onItemLongClick(RecordListAdapter.RecordViewHolder holder) {
            if (!(getActivity() instanceof  RecorderActivity)) {
                return;
            }
            final RecorderActivity mainActivity = (RecorderActivity) getActivity();
            // Used as an index into mItems, so mItems must stay in the adapter's order.
            final int position = holder.getBindingAdapterPosition();

            if (!isEditMode()) {
                enterEditMode();
                mItems.get(position).setSelectState(1);
                mItemListAdapter.showSelection();
                holder.selectBox.setChecked(true);
                holder.selectBox.setVisibility(View.VISIBLE);
                holder.playButton.setVisibility(View.INVISIBLE);
                mItemListAdapter.notifyDataSetChanged();
                mainActivity.enterEditMode();
                mRecyclerView.post(() -> {
                    mRecyclerView.scrollToPosition(position);
                });
            } else {
                if (mItemCheckListener != null) {
                    mItemCheckListener.onItemClick(holder);
                }
            }
        }
    };

    private  RecordListAdapter.ItemClickListener mItemCheckListener =  new RecordListAdapter.ItemClickListener() {
        // In edit mode this toggles the row. The item's state is set from the checkbox before it
        // flips: a checked box becomes state 2 and unchecked, an unchecked box becomes state 1 and
        // checked. The activity is told in either mode.
        @Override
        public void onItemClick(RecordListAdapter.RecordViewHolder holder) {
            int position = holder.getBindingAdapterPosition();
            RecorderActivity mainActivity = null;
            if (getActivity() instanceof RecorderActivity) {
                mainActivity = (RecorderActivity) getActivity();
            }
            if (mEditMode) {
                mItems.get(position).setSelectState(holder.selectBox.isChecked() ? 2 : 1);
                holder.selectBox.setChecked(!holder.selectBox.isChecked());
                holder.selectBox.setVisibility(View.VISIBLE);
                holder.playButton.setVisibility(View.INVISIBLE);
            }
            if (mainActivity != null) {
                mainActivity.onItemSelected(mEditMode, mItemListAdapter.getItem(position));
            }
        }
    };

    /**
     * Each swipe action is ignored after onDestroyView, because the presenter is null from then
     * on.
     */
    private final RecordListAdapter.SwipeActionListener mItemActionListener =
            new RecordListAdapter.SwipeActionListener() {
                @Override
                public void delete(RecorderItem record) {
                    if (mActionPresenter != null) {
                        mActionPresenter.deleteSingleItem(record);
                    }
                }

                @Override
                public void rename(RecorderItem record) {
                    if (mActionPresenter != null && getActivity() != null) {
                        // Kept in a field so the dialog can be dismissed and reconfigured later.
                        mRenameDialog = new RenameDialog(getActivity(), record, mRecordViewModel);
                    }
                }

                @Override
                public void share(RecorderItem record) {
                    if (mActionPresenter != null) {
                        mActionPresenter.shareSingleItem(record);
                    }
                }

                @Override
                public void confirmDelete(RecorderItem recordItem, Consumer<Boolean> callback) {
                    if (mActionPresenter == null || getActivity() == null) {
                        return;
                    }
                    mCallback = callback;
                    mProgress = DialogFactory.createOptionDialog(
                            getActivity(),
                            false,
                            (d, w) -> onConfirmClick(d, w),
                            (d, w) -> onCancelClick(d, w));
                }

                /**
                 * Listener for delete confirm button
                 */
                private void onConfirmClick(DialogInterface dialog, int which) {
                    // Without all-files access, confirming does nothing and the callback stays
                    // pending.
                    if (!RecorderUtils.hasAllFilesAccess()) {
                        return;
                    }
                    if (mCallback != null) {
                        mCallback.accept(true);
                        mCallback = null;
                    }
                }

                /**
                 * Listener for delete cancel button
                 */
                private void onCancelClick(DialogInterface dialog, int which) {
                    mCallback.accept(false);
                    mCallback = null;
                }
            };

    /**
     * Passes on any pending answer and clears the callback even when none was stored.
     */
    public void resolveCallback(boolean result) {
        if (mCallback != null) {
            mCallback.accept(result);
        }
        mCallback = null;
    }

    /**
     * Null before onCreate, and also when the stored ordinal matched none of the three known
     * types.
     */
    public RecorderItem.AppItemType getAppItemType() {
        if (mViewModel == null) {
            return null;
        }
        return mViewModel.getAppItemType();
    }

    /**
     * Does nothing before the adapter exists; otherwise it also reports the addition for this tab
     * to the shared model.
     */
    public void addListItem(RecorderItem recorderItem) {
        if (mItemListAdapter != null) {
            mItemListAdapter.addItem(recorderItem);
            mRecordViewModel.onItemAdded(getAppItemType());
        }
    }

    public boolean hasPendingAnimation() {
        if (mItemListAdapter != null) {
            return mItemListAdapter.hasPendingAnimation();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity-scoped model must exist before observeViewModel and onResume read it.
        mRecordViewModel = new ViewModelProvider(requireActivity()).get(RecordViewModel.class);
        mViewModel = new ViewModelProvider(this).get(RecordListViewModel.class);
        Bundle bundle = getArguments();
        Log.d(TAG, "onCreate bundle: " + bundle);
        if (bundle != null) {
            // A missing argument (-1) leaves the type unset, so loadData returns early and the tab
            // never loads.
            int type = bundle.getInt(PARAM_TYPE, -1);
            if (type != -1) {
                RecorderItem.AppItemType value = null;
                if (type == RecorderItem.AppItemType.APPITEM_SOUNDRECORD.ordinal()) {
                    value = RecorderItem.AppItemType.APPITEM_SOUNDRECORD;
                } else if (type == RecorderItem.AppItemType.APPITEM_CALL.ordinal()) {
                    value = RecorderItem.AppItemType.APPITEM_CALL;
                } else if (type == RecorderItem.AppItemType.APPITEM_WHATSAPP.ordinal()) {
                    value = RecorderItem.AppItemType.APPITEM_WHATSAPP;
                }
                mViewModel.setAppItemType(value);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRecyclerContainer = (OSScrollbarLayout) inflater.inflate(R.layout.fragment, container, false);
        mRecyclerView = mRecyclerContainer.findViewById(android.R.id.list);
        updatePadding();
        // One presenter per view; onDestroyView detaches it.
        mActionPresenter = new RecordItemPresenter((RecorderActivity) getActivity());
        return mRecyclerContainer;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mActionPresenter != null) {
            mActionPresenter.onDetach();
            mActionPresenter = null;
        }
        if (mItemListAdapter != null) {
            mItemListAdapter.release();
            mItemListAdapter = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the empty view so it does not outlive the fragment.
        hideEmptyView();
    }

    /**
     * Reloads only when the shared model asks for it and no load started by loadData is in
     * progress; under test automation nothing is reloaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        if (RecorderUtils.isMonkeyRunning()) {
            return;
        }
        if (!mIsRefreshing && mRecordViewModel.needRefresh()) {
            loadData();
        }
    }

    /**
     * The bottom padding is the navigation padding plus either the edit-mode padding or, outside
     * edit mode, the sound-record tab's padding. Other tabs get only the navigation padding. For
     * example 56 + 24 = 80 px.
     */
    public void updatePadding() {
        if (mRecyclerView == null) {
            return;
        }
        float paddingBottom = 0;
        int paddingBottomPxInt = 0;
        if (mEditMode) {
            paddingBottom = getResources().getDimension(R.dimen.recyclerview_edit_paddingbottom);
            paddingBottomPxInt = (int) paddingBottom;
        } else if (getAppItemType() == RecorderItem.AppItemType.APPITEM_SOUNDRECORD) {
            paddingBottom = getResources().getDimension(R.dimen.recyclerview_padding);
            paddingBottomPxInt = (int) paddingBottom;
        }
        paddingBottomPxInt += (int) getResources().getDimension(R.dimen.navigation_padding);
        mRecyclerView.setPadding(0, 0, 0, paddingBottomPxInt);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ConfigUtils.applyConfigurationToAll(newConfig, new AlertDialogHolder[]{
                mRenameDialog == null ? null : mRenameDialog.getDialog(), mProgress});
        updatePadding();
    }

    /**
     * Returns early when detached or when the data is null. The adapter is created lazily on the
     * first real data.
     */
    private void updateData(List<RecorderItem> data) {
        Log.d(TAG, "updateData");
        if (getActivity() == null || data == null) {
            return;
        }
        mIsDataLoaded = true;
        setupAdapter();
        RecorderActivity activity = (RecorderActivity) getActivity();
        // The activity filters the list in place before the fragment reads it.
        activity.filterKeyguardItems(data);
        Log.d(TAG, "updateData, data.isEmpty = " + data.isEmpty());
        // An empty list always redraws and shows the empty view. It leaves edit mode if this tab
        // is current and editing, and clears mCanUpdateData, so the next non-empty list goes
        // through the 200 ms retry.
        if (data.isEmpty()) {
            mItems.clear();
            mItemListAdapter.setItems(mItems);
            showEmptyView(false);
            mItemListAdapter.notifyDataSetChanged();
            if (activity.getCurrentAppItemType() == getAppItemType() && isEditMode()) {// empty,handle edit mode.
                activity.refreshUiState();
                activity.exitSelectionMode();
            } else {
                mRecyclerView.post(() -> updateActivityTab(activity));
            }
            mCanUpdateData = false;
            return;
        }
        Log.d(TAG, "updateData, data.size = " + data.size());
        // Need to judge whether it is in an editable state and retain the selected item
        if (!activity.isPickMode()) {
            ArrayList<Long> selectItemId = new ArrayList<>();
            if (isEditMode()) {
                for (RecorderItem recorderItem : mItems) {
                    if (recorderItem.getSelectState() == 1) {
                        selectItemId.add(recorderItem.getId());
                    }
                }
            }
            if (!selectItemId.isEmpty()) {
                for (RecorderItem item : data) {
                    if (item.isDeleted()) {
                        Log.d(TAG, "item isInvalid");
                        continue;
                    }
                    if (selectItemId.contains(item.getId())) {
                        item.setSelectState(1);
                    }
                }
            }
        }
        Log.d(TAG, "updateData, mCanUpdateData = " + mCanUpdateData + ", mHasUpdateRequest = " + mHasUpdateRequest);
        // The first open call clears the gate and applies the list. A later call queues one retry
        // that reopens the gate and reloads, so that reload's result is the one applied. If an
        // animation is running, the gate is cleared anyway and nothing is queued until the next
        // call.
        if (mCanUpdateData) {
            mCanUpdateData = false;
            Log.d(TAG, "updateData, mItemListAdapter = " + (mItemListAdapter == null ? false : true));
            if (mItemListAdapter != null && mItemListAdapter.isExecutingAnimation()) {
                Log.d(TAG, "updateData, mItemListAdapter.isExecutingAnimation");
                return;
            }
            if (mItemListAdapter != null) {
                updateListWithAnimation(data);
                // Reads the list back from the adapter, so selection code works on what the
                // adapter holds.
                mItems = mItemListAdapter.getItems();
                mRecyclerView.post(() -> updateTabAfterUpdate(activity));
            }
            hideEmptyView();
            mRecyclerView.setVisibility(View.VISIBLE);
        } else if (!mHasUpdateRequest) {
            mHasUpdateRequest = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHasUpdateRequest = false;
                    mCanUpdateData = true;
                    loadData();
                }
            }, 200);
        }
    }

    /**
     * Only an update with exactly one more item, for example 5 to 6, replaces the list and scrolls
     * to the top. A shorter list, for example 5 to 3, uses updateItems. Any other change, an
     * unchanged list or an empty adapter gets a full rebind through scheduleListUpdate.
     */
    private void updateListWithAnimation(List<RecorderItem> data) {
        List<RecorderItem> filterList = data;
        Log.d(TAG, "updateListWithAnimation, filterList = " + filterList.size());
        if (mItemListAdapter.getItemCount() > 0 && mItemListAdapter.hasItemsChanged(filterList)) {
            if (filterList.size() == mItemListAdapter.getItemCount() + 1) {
                // One item more: replace the list and scroll to the top
                mItemListAdapter.replaceItems(filterList);
                mRecyclerView.scrollToPosition(0);
            } else if (filterList.size() < mItemListAdapter.getItemCount()) {
                mItemListAdapter.updateItems(filterList);
            } else {
                scheduleListUpdate(filterList);
            }
        } else {
            scheduleListUpdate(filterList);
        }
    }

    private void dismissDialogs() {
        RecorderUtils.dismissDialogs(new Dialog[]{
                mRenameDialog == null ? null : mRenameDialog.getDialog(), mProgress});
    }

    @Override
    public void refreshItems() {
        if (mItemListAdapter != null) {
            mItemListAdapter.refreshItems();
        }
    }

    @Override
    public int getSelectedCount() {
        int count = 0;
        for (RecorderItem item: mItems) {
            if (item.getSelectState() == 1) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void enterEditMode() {
        mEditMode = true;
    }

    /**
     * Compares by ordinal the tab type at newPosition with this tab's type. The own tab shows the
     * empty view with the update icon only when it has no items after a completed load; any other
     * tab hides it.
     */
    @Override
    public void onPageSelected(int newPosition) {
        if (getActivity() == null) {
            return ;
        }
        final List<RecorderItem.AppItemType> finalData = ((RecorderActivity) requireActivity()).getTabItemTypes();
        if (getAppItemType() != null && mItemListAdapter != null) {
            if (finalData.get(newPosition).ordinal() == getAppItemType().ordinal()) {
                if (mItemListAdapter.getItemCount() == 0 && mIsDataLoaded) {
                    showEmptyView(true);
                }
            } else {
                hideEmptyView();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        observeViewModel();
        refreshIfCurrent();
        adjustEmptyViewPosition();
    }

    @Override
    public void hideSelection() {
        if (mItemListAdapter != null) {
            mItemListAdapter.setSelectionShown(false);
        }
    }

    /**
     * Reloads unconditionally, except under test automation or while an adapter animation is
     * running.
     */
    @Override
    public void resume() {
        Log.v(TAG, "resume");
        if (RecorderUtils.isMonkeyRunning()) {
            return;
        }
        if (mItemListAdapter != null && mItemListAdapter.isExecutingAnimation()) {
            Log.d(TAG, "isExecutingAnimation");
            return;
        }
        loadData();
    }

    @Override
    public void resetItems() {
        if (mItemListAdapter != null) {
            mItemListAdapter.resetItems();
        }
    }

    /**
     * Needs a known tab type and the required permissions. When the fragment is not resumed it
     * only resets mIsRefreshing, so onResume can load again.
     */
    @Override
    public void loadData() {
        if (getAppItemType() == null || !RecorderUtils.hasMustPermissions(RecorderApplication.getAppContext())) {
            return;
        }
        // When the check on isResumed() fails, the refreshing flag is reset so that onResume may load
        // again.
        if (!isResumed()) {
            mIsRefreshing = false;
            return;
        }
        mIsRefreshing = true;
        mViewModel.loadData();
    }

    @Override
    public boolean isEditMode() {
        return mEditMode;
    }

    /**
     * selectAll sets edit mode before clearing the selections, so the flag must be reset after the
     * call.
     */
    @Override
    public void exitEditMode() {
        selectAll(false);
        mEditMode = false;
    }

    @Override
    public void stopAnimation() {
        if (mItemListAdapter != null) {
            mItemListAdapter.stopAnimation();
        }
    }

    @Override
    public void invalidateList() {
        if (mRecyclerView != null) {
            mRecyclerView.invalidate();
        }
    }

    /**
     * An id of -1 means nothing to refresh. The row's index in mItems is used as the adapter
     * position, and only the first match is redrawn.
     */
    @Override
    public void refreshRecognizingItem() {
        long selectItemId = SpeechRecognizerManager.getInstance().getFirstRecorderId();
        if (selectItemId == -1) {
            return;
        }
        int position = 0;
        for (RecorderItem item : mItems) {
            if (selectItemId == item.getId()) {
                mItemListAdapter.notifyItemChanged(position);
                break;
            }
            position++;
        }
    }

    /**
     * Sets every row to 1 or 2 and enters edit mode. The redraw is skipped while a swipe menu is
     * open.
     */
    @Override
    public void selectAll(boolean selectAll) {
        int selectState = selectAll ? 1 : 2;
        enterEditMode();
        for (RecorderItem item: mItems) {
            item.setSelectState(selectState);
        }
        if (mItemListAdapter != null && !isSwipeMenuOpen()) {
            mItemListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keys are indices in mItems, e.g. items 0 and 3 selected give keys 0 and 3 but size 2.
     */
    @Override
    public SparseArray<RecorderItem> getSelectedItems() {
        SparseArray<RecorderItem> result = new SparseArray<RecorderItem>();
        for(int i = 0; i < mItems.size(); i++) {
            if (1 == mItems.get(i).getSelectState()) {
                result.put(i, mItems.get(i));
            }
        }
        return result;
    }

    /**
     * Touches only the rows currently attached to the RecyclerView; each must contain the checkbox
     * view.
     */
    public void clearCheckBoxes() {
        if (null != mRecyclerView) {
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                View view = mRecyclerView.getChildAt(i);
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                checkBox.setChecked(false);
            }
        }
    }

    /**
     * An empty list counts as all selected, because the loop never runs.
     */
    @Override
    public boolean isAllSelected() {
        for(int i = 0; i < mItems.size(); i++) {
            if (1 != mItems.get(i).getSelectState()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void showSelection() {
        if (mItemListAdapter != null) {
            mItemListAdapter.showSelection();
        }
    }

    /**
     * Null or an unknown type falls back to the first tab.
     */
    private int toTabIndex(RecorderItem.AppItemType type) {
        if (type == null) {
            return 0;
        }
        switch (type) {
            case APPITEM_CALL:
                return 1;
            case APPITEM_WHATSAPP:
                return 2;
            case APPITEM_SOUNDRECORD:
            default:
                return 0;
        }
    }

    /**
     * Reuses or creates the view and places it below the top by the shared offset from
     * adjustEmptyViewPosition.
     */
    private void showEmptyView(boolean isShowUpdateIcon) {
        // This does nothing unless isAdded() holds. A reused empty view is detached from its old parent
        // before it is added again, because a view can have only one parent.
        if (!isAdded()) {
            return;
        }
        if (emptyView == null) {
            emptyView = new EmptyView(requireContext());
        } else {
            ViewParent parent = emptyView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(emptyView);
            }
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = mRecordViewModel.getEmptyViewOffset();
        mRecyclerContainer.addView(emptyView, layoutParams);
        emptyView.show(isShowUpdateIcon);
    }

    /**
     * Returns whether a menu was open, so a caller can treat the event as consumed.
     */
    public boolean closeSwipeMenu() {
        if (!isSwipeMenuOpen()) {
            return false;
        }
        OSSwipeMenuLayout.getViewCache().smoothCloseMenu();
        return true;
    }

    public void onItemUnselected(RecorderItem item) {
        if (mItemListAdapter != null) {
            mItemListAdapter.playItem(item);
        }
    }

    @Override
    public void pausePlayViews() {
        if (mItemListAdapter != null) {
            mItemListAdapter.showPausedIcon();
        }
    }

    @Override
    public void showPlayViews() {
        if (mItemListAdapter != null) {
            mItemListAdapter.refreshPlayingHolder();
        }
    }

    @Override
    public void hidePlayViews() {
        if (mItemListAdapter != null) {
            mItemListAdapter.resetPlayingHolder();
        }
    }

    @Override
    public void updatePlayViewHolder() {
        if (mItemListAdapter != null) {
            mItemListAdapter.bindSeekBar(true);
        }
    }

    @Override
    public void clearPlayer() {
        if (mItemListAdapter != null) {
            mItemListAdapter.stopPlaying();
            mItemListAdapter.resetPlayingHolder();
        }
    }

    /**
     * Destroys and forgets the view, so the next showEmptyView builds a new one.
     */
    private void hideEmptyView() {
        if (emptyView == null) {
            return;
        }
        emptyView.hide();
        emptyView.onDestroy();
        mRecyclerContainer.removeView(emptyView);
        emptyView = null;
    }
}
