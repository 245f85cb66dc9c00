/*
 * Adapts a list of recordings into swipeable rows that show playback, selection, search
 * highlighting, mark and speech-recognition state for each recording. Rows are bound in bindItem
 * from the item and from shared playback state held by the PlayerController, RecordViewModel and
 * SpeechRecognizerManager singletons. Playback events arrive through actionCallback and are drawn
 * on the single playingHolder row, whose seek bar is wired by bindSeekBar. Swipe actions (share,
 * rename, delete) are forwarded to a SwipeActionListener, and a confirmed delete may first run a
 * row fold animation while swipeInProgress blocks progress updates. Call release when the screen
 * is done, since it stops playback and clears the context.
 */
package com.vellatro.soundrecorder.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.vellatro.soundrecorder.R;
import com.vellatro.soundrecorder.RecorderActivity;
import com.vellatro.soundrecorder.RecorderApplication;
import com.vellatro.soundrecorder.view.CircleProgressView;
import com.transsion.soundrecorder.RecordAudioRepository;
import com.transsion.soundrecorder.record.RecordViewModel;
import com.transsion.soundrecorder.service.play.AudioPlayServiceConnection;
import com.transsion.soundrecorder.service.recognizer.SpeechRecognizerManager;
import com.transsion.soundrecorder.utils.SoundPoolUtils;
import com.transsion.widgetslib.util.DialogHelper;
import com.transsion.widgetslib.view.swipmenu.OSSwipeMenuLayout;

import java.util.ArrayList;
import java.util.List;

import app.recording.BaseItemAdapter;
import app.recording.ItemViewHolder;
import app.recording.RecordItemUtils;
import app.recording.RecorderItem;
import app.util.AudioPlayer;
import app.util.RecorderUtils;
import player.PlayerController;
import helper.FastClickGuard;
import app.ui.ScreenUtils;
import ipc.PermissionCallback;
import ipc.ServiceCallback;
import swipemenu.ItemListLayout;
import swipemenu.SwipeMenuItem;

public class RecordListAdapter extends BaseItemAdapter<RecorderItem> {

    /**
     * Highlight colour for search matches, read from the theme attribute in the constructor.
     */
    private final int textColor;
    /**
     * Corner radius in pixels, used by outlineProvider to round each row on HiOS.
     */
    private final float cornerRadius;
    /**
     * Pixel size applied as the top and bottom margin of each row on HiOS.
     */
    private final int padding;

    public interface ItemLongClickListener {
        void onItemLongClick(RecordViewHolder holder);
    }

    public interface SwipeActionListener {
        void confirmDelete(RecorderItem item, Consumer<Boolean> callback);

        void delete(RecorderItem item);

        void share(RecorderItem item);

        void rename(RecorderItem item);
    }

    public interface ItemClickListener {
        void onItemClick(RecordViewHolder holder);
    }

    private ItemLongClickListener longClickListener;
    private ItemClickListener clickListener;
    /**
     * Receives player events from the PlayerController it is registered with in the constructor
     * and turns them into row updates.
     */
    private ServiceCallback actionCallback = new ServiceCallback() {
        @Override
        public Intent getIntent() {
            Intent mIntent = null;
            if (context instanceof RecorderActivity) {
                mIntent = new Intent(context, RecorderActivity.class);
                // Passes the tab currently selected in the main screen as its enum ordinal.
                mIntent.putExtra("select_num", ((RecorderActivity)context).getCurrentAppItemType().ordinal());
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (context instanceof RecordItemSearchActivity) {
                mIntent = new Intent(context, RecordItemSearchActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            return mIntent;
        }

        @Override
        public void onConnected() {
            if (RecordAudioRepository.getInstance().hasValidPositions()) {
                for (int position : RecordAudioRepository.getInstance().getPositions()) {
                    notifyItemChanged(position);
                }
                RecordAudioRepository.getInstance().resetPositions();
            } else {
                notifyDataSetChanged();
            }
            refreshPlayingHolder();
        }

        @Override
        public void onDisconnected() {
            showPausedIcon();
        }

        @Override
        public void onError() {
            resetPlayingHolder();
        }

        @Override
        public void onStateChanged(int progress) {
            updateProgress(progress);
        }
    };

    private Context context;
    private PermissionCallback permissionCallback;
    private boolean swipeEnabled = true;
    private boolean swipeInProgress = false;
    private RecordViewHolder playingHolder;
    private SwipeActionListener swipeListener;
    private PlayerController playerController;
    private SelectionState selectionState;
    private String keyword;
    private boolean selectionMode = false;
    private RecordViewModel viewModel;
    private boolean seeking = false;
    private RecorderItem.AppItemType itemType;
    private RecyclerView recyclerView;

    /**
     * Rounds the row's outline to the card radius so clipping gives rounded corners.
     */
    private final ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
        }
    };

    /**
     * When fragment is null the context must be an AppCompatActivity, because it is cast both for
     * the player controller and for the ViewModel owner.
     */
    public RecordListAdapter(Context context, TabFragment fragment, RecorderItem.AppItemType appItemType) {
        // The fragment becomes the selection state, so TabFragment implements SelectionState and
        // edit mode is read from it in bindItem; it may be null.
        super(context, R.layout.adapter_record_list);
        this.context = context;
        selectionState = fragment;
        itemType = appItemType;

        if (fragment != null) {
            // With a fragment, playback is tied to the fragment's view lifecycle instead of the
            // activity.
            playerController = new PlayerController(fragment.getContext(), fragment.getViewLifecycleOwner());
        } else {
            playerController = new PlayerController(context, (AppCompatActivity) context);
        }
        playerController.registerCallback(actionCallback);
        // The ViewModel is scoped to the activity, so every adapter in the same activity shares
        // one RecordViewModel.
        viewModel = new ViewModelProvider((AppCompatActivity) context).get(RecordViewModel.class);

        textColor = RecorderUtils.getThemeColor(context, R.attr.spkiOsListHighLightTextColor);
        cornerRadius = context.getResources().getDimension(R.dimen.card_radius);
        padding = context.getResources().getDimensionPixelSize(R.dimen.margin_8);
    }

    @Override
    protected ItemViewHolder createItemViewHolder(View view) {
        return new RecordViewHolder(view);
    }

    /**
     * Runs after the delete dialog answers. On yes, any playback of this recording is stopped
     * first; an open swipe menu leads to the fold animation and a sound, otherwise the item is
     * deleted at once. On no, an open menu is closed.
     */
    private void handleSwipeConfirm(RecorderItem item, OSSwipeMenuLayout menuLayout, RecordViewHolder holder, Boolean confirmed) {
        if (confirmed) {
            if (playerController.getPlayerState(item.getId()) != PlayerController.PlayerState.PLAYERSTATE_NONE) {
                playerController.stopCurrent();
            }
            if (menuLayout.isMenuOpen()) {
                // Set before the delay so progress updates stop moving the seek bar while the row
                // folds away; onSwipeDeleteDone clears it.
                swipeInProgress = true;
                menuLayout.postDelayed(() -> requestSwipeConfirm(menuLayout, holder, item), 10);
                SoundPoolUtils.getInstance().play();
            } else {
                swipeListener.delete(item);
            }
        } else if (menuLayout.isMenuOpen()) {
            menuLayout.smoothCloseMenu();
        }
    }

    /**
     * Maps a tapped swipe button to share, rename or delete; taps that come too fast after the
     * last one are dropped.
     */
    private void onSwipeMenuItemClick(OSSwipeMenuLayout menuLayout, RecorderItem item, RecordViewHolder holder, View view, int menuPosition, int index) {
        if (FastClickGuard.isFastClick()) {
            return;
        }
        boolean isRtl = menuLayout.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        if (isRtl) {
            // Buttons are laid out in reverse in right-to-left layouts, so the index is mirrored
            // to keep the order share 0, rename 1, delete 2; for example an RTL tap on index 0
            // becomes 2, which is delete.
            index = 2 - index;
        }
        if (1 == index) {
            if (swipeListener != null) {
                swipeListener.rename(item);
            }
        } else if (index == 0) {
            if (swipeListener != null) {
                swipeListener.share(item);
            }
        } else if (2 == index) {
            if (swipeListener != null) {
                // Deletion goes through the listener's confirmation, whose answer is passed to
                // handleSwipeConfirm.
                swipeListener.confirmDelete(item, confirmed -> handleSwipeConfirm(item, menuLayout, holder, confirmed));
            }
        }
    }

    private void requestSwipeConfirm(OSSwipeMenuLayout menuLayout, RecordViewHolder holder, RecorderItem item) {
        // The row animates away and, once done, the item is deleted through onSwipeDeleteDone.
        menuLayout.startDeleteAnimation(holder, position -> onSwipeDeleteDone(item, position));
    }

    private void onSwipeDeleteDone(RecorderItem itemToDelete, int position) {
        swipeListener.delete(itemToDelete);
        swipeInProgress = false;
    }

    /**
     * Builds three buttons on the right side only, in the order share, rename, delete that
     * onSwipeMenuItemClick relies on.
     */
    private void createSwipeMenu(int position, ItemListLayout leftMenu, ItemListLayout rightMenu) {
        // After release the context is null, so no menu is built.
        if (context == null) {
            return;
        }
        SwipeMenuItem deleteItem = new SwipeMenuItem(context, position);
        deleteItem.setBackgroundRes(RecorderUtils.getThemeResourceId(context, R.attr.spkiOsSwipeMenuDeleteBackground));
        deleteItem.setIconRes(RecorderUtils.getThemeResourceId(context, R.attr.spkiOsSwipeMenuDeleteDrawable));

        SwipeMenuItem shareItem = new SwipeMenuItem(context, position);
        shareItem.setBackgroundRes(RecorderUtils.getThemeResourceId(context, R.attr.spkiOsSwipeMenuShareBackground));
        shareItem.setIconRes(RecorderUtils.getThemeResourceId(context, R.attr.spkiOsSwipeMenuShareDrawable));

        SwipeMenuItem renameItem = new SwipeMenuItem(context, position);
        renameItem.setBackgroundRes(RecorderUtils.getThemeResourceId(context, R.attr.spkiOsSwipeMenuRenameBackground));
        renameItem.setIconRes(RecorderUtils.getThemeResourceId(context, R.attr.spkiOsSwipeMenuRenameDrawable));

        rightMenu.addItem(shareItem);
        rightMenu.addItem(renameItem);
        rightMenu.addItem(deleteItem);
    }

    /**
     * In selection mode the row gets the card background on HiOS only, and its end and bottom
     * padding are made equal to the start and top padding.
     */
    private void applyItemStyle(RecordViewHolder holder) {
        if (selectionMode) {
            int paddingStart = holder.itemLayout.getPaddingStart();
            int paddingTop = holder.itemLayout.getPaddingTop();
            holder.itemLayout.setBackgroundResource(RecorderUtils.isHios ? R.drawable.ho_card_bg : 0);
            holder.itemLayout.setPadding(paddingStart, paddingTop, paddingStart, paddingTop);
        }
    }

    public void setLongClickListener(ItemLongClickListener listener) {
        longClickListener = listener;
    }

    public void setSwipeListener(SwipeActionListener listener) {
        swipeListener = listener;
    }

    public void setPermissionCallback(PermissionCallback callback) {
        permissionCallback = callback;
    }

    public void setSwipeEnabled(boolean enabled) {
        // No rebind when the value has not changed.
        if (swipeEnabled == enabled) {
            return;
        }
        swipeEnabled = enabled;
        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean enabled) {
        if (selectionMode == enabled) {
            return;
        }
        selectionMode = enabled;
        notifyDataSetChanged();
    }

    public void setKeyword(String str) {
        // A null or empty string leaves the previous keyword in place.
        if (!TextUtils.isEmpty(str)) {
            keyword = str;
            notifyDataSetChanged();
        }
    }

    private void bindItemListeners(RecordViewHolder holder) {
        // Listeners are only attached when set, so a listener set after a row is bound takes
        // effect at its next bind.
        if (clickListener != null) {
            holder.itemLayout.setOnClickListener(view -> onItemClicked(holder, view));
        }
        if (longClickListener != null) {
            holder.itemLayout.setOnLongClickListener(view -> onItemLongClicked(holder, view));
        }
    }

    private void setupSwipeMenu(RecordViewHolder holder, int position, RecorderItem item) {
        OSSwipeMenuLayout swipeLayout = (OSSwipeMenuLayout) holder.itemView;
        // Swiping is allowed only outside selection mode and while swipe is enabled.
        swipeLayout.setSwipeEnable(!selectionMode && swipeEnabled);
        // The position is captured at bind time and handed to each menu item.
        swipeLayout.setMenuCreator((leftMenu, rightMenu) -> createSwipeMenu(position, leftMenu, rightMenu));
        swipeLayout.setOnMenuItemClickListener((view, menuPosition, buttonIndex) -> onSwipeMenuItemClick(swipeLayout, item, holder, view, menuPosition, buttonIndex));
        if (RecorderUtils.isHios) {
            swipeLayout.setOutlineProvider(outlineProvider);
            swipeLayout.setClipToOutline(true);
            ScreenUtils.setMargins(swipeLayout, null, padding, null, padding);
        }
    }

    private AudioPlayer getPlaybackHandle() {
        return playerController.getAudioPlayer();
    }

    /**
     * The next three methods redraw only playingHolder and do nothing when no row is playing.
     */
    protected void refreshPlayingHolder() {
        if (playingHolder != null) {
            playingHolder.showPlayingControls();
        }
    }

    protected void resetPlayingHolder() {
        if (playingHolder != null) {
            playingHolder.hideControls();
            playingHolder = null;
        }
    }

    protected void showPausedIcon() {
        if (playingHolder != null) {
            playingHolder.showPausedControls();
        }
    }

    /**
     * Updates the playing row's seek bar and elapsed time, skipped while a swipe delete runs or
     * the user drags the seek bar. Positions under 500 ms round to zero seconds and show the zero
     * duration instead: 499 gives 0.499, rounded 0, while 500 gives 1 and is formatted.
     */
    protected void updateProgress(int position) {
        if (!swipeInProgress && !seeking && playingHolder != null) {
            playingHolder.seekBar.setProgress(position);
            if (Math.round((float)position / 1000.0f) != 0) {
                playingHolder.positionText.setText(RecorderUtils.formatDuration(context, position));
            } else {
                playingHolder.positionText.setText(String.format(context.getResources().getString(R.string.second_duration), 0, 0, 0));
            }
        }
    }

    /**
     * True when the ViewModel holds this audio id; it shows the marker group and play icon.
     */
    private boolean isMarked(long id) {
        return viewModel.containsAudioId(id);
    }

    /**
     * True when a transcript exists for the recording; it adds the loop icon.
     */
    private boolean isFlagged(long id) {
        return viewModel.hasTranscriptForAudio(id);
    }

    private void onItemClicked(RecordViewHolder holder, View view) {
        clickListener.onItemClick(holder);
    }

    /**
     * Returns true so the long press is consumed and no click follows it.
     */
    private boolean onItemLongClicked(RecordViewHolder holder, View view) {
        longClickListener.onItemLongClick(holder);
        return true;
    }

    @Override
    protected void bindItem(int position, View view) {
        RecordViewHolder holder = (RecordViewHolder) view.getTag();
        RecorderItem item = getItem(position);
        PlayerController.PlayerState state = playerController.getPlayerState(item.getId());
        // Resets the controls first so a recycled row never keeps another recording's play state.
        holder.hideControls();
        switch (state) {
            case PLAYERSTATE_PLAYING:
                holder.showPlayingControls();
                playingHolder = holder;
                break;
            case PLAYERSTATE_PAUSED:
                holder.showPausedControls();
                playingHolder = holder;
                break;
            default:
                // A recycled row now showing a stopped item must stop being the playing row.
                if (playingHolder == holder) {
                    playingHolder = null;
                }
                break;
        }
        // Rewires and refreshes playingHolder's seek bar, which may be a row other than this one.
        bindSeekBar(true);
        boolean selecting = selectionState != null && selectionState.isEditMode();
        // Visibility values are View constants: 0 visible, 4 invisible, 8 gone; the play button
        // becomes invisible rather than gone so the row layout keeps its space.
        holder.selectBox.setVisibility(selecting ? 0 : 8);
        holder.playButton.setVisibility(selecting ? 4 : 0);
        // Select state 1 is checked; resetItems uses 2 for unselected.
        holder.selectBox.setChecked(selecting && item.getSelectState() == 1);
        String title = RecorderUtils.getFileNameWithoutExtension(item.getDisplayName());
        SpannableString highlighted = RecorderUtils.highlightText(title, keyword, textColor);
        // Gravity 21 is right with vertical centring and 19 is left with vertical centring, so the
        // name lines up with the layout direction; text direction 0 inherits from the parent.
        if (DialogHelper.isRtl()) {
            holder.nameText.setTextDirection(0);
            holder.nameText.setGravity(21);
        } else {
            holder.nameText.setTextDirection(0);
            holder.nameText.setGravity(19);
        }
        // Falls back to the plain title when highlighting returns null.
        holder.nameText.setText(highlighted != null ? highlighted : title);
        // Show an end icon on the name when the recording has marks
        boolean hasMarks = RecordItemUtils.getTags(getContext(), item.getData()).size() > 0;
        holder.nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, hasMarks ? R.drawable.ic_main_tag : 0, 0);
        holder.dateText.setText(item.getDateText(getContext()));
        holder.durationText.setText(item.getDurationText(getContext()));
        holder.summaryText.setText(item.getSummary());
        // All marker and recognition icons are hidden first, then shown below only as the item's
        // state calls for.
        holder.playIcon.setVisibility(8);
        holder.loopIcon.setVisibility(8);
        holder.progressGroup.setVisibility(8);
        holder.progressIcon.setVisibility(8);
        holder.progressCircle.setVisibility(8);
        if (isMarked(item.getId())) {
            holder.progressGroup.setVisibility(0);
            holder.playIcon.setVisibility(0);
            if (isFlagged(item.getId())) {
                holder.loopIcon.setVisibility(0);
            }
        }
        int recognizeProgress = SpeechRecognizerManager.getInstance().getStateFor(item.getId());
        // Recognition still running (0 to 99) shows the progress circle in the marker group in
        // place of the play icon; other values hide the circle and its icon.
        if (recognizeProgress >= 0 && recognizeProgress < 100) {
            holder.progressGroup.setVisibility(0);
            holder.progressIcon.setVisibility(0);
            holder.progressCircle.setVisibility(0);
            holder.progressCircle.setProgress(recognizeProgress);
            holder.playIcon.setVisibility(8);
        } else {
            holder.progressIcon.setVisibility(8);
            holder.progressCircle.setVisibility(8);
        }
        // A new listener per bind captures this row and this item.
        holder.playButton.setOnClickListener(new PlayClickListener(holder, item));
        setupSwipeMenu(holder, position, item);
        bindItemListeners(holder);
        applyItemStyle(holder);
    }

    @Override
    protected void initItemView(View itemView, ItemViewHolder itemViewHolder) {
        RecordViewHolder viewHolder = (RecordViewHolder) itemViewHolder;
        viewHolder.itemLayout = itemView.findViewById(R.id.record_item);
        viewHolder.playButton = (ImageView) itemView.findViewById(R.id.play);
        viewHolder.positionText = (TextView) itemView.findViewById(R.id.record_duration);
        viewHolder.seekBar = (SeekBar) itemView.findViewById(R.id.play_seekbar);
        viewHolder.durationText = (TextView) itemView.findViewById(R.id.record_time);
        viewHolder.dateText = (TextView) itemView.findViewById(R.id.date);
        viewHolder.nameText = (TextView) itemView.findViewById(R.id.name);
        viewHolder.summaryText = (TextView) itemView.findViewById(R.id.summary);
        viewHolder.controlsLayout = (LinearLayout) itemView.findViewById(R.id.playback_controls);
        viewHolder.selectBox = (CheckBox) itemView.findViewById(R.id.item_select_box);
        viewHolder.playIcon = (ImageView) itemView.findViewById(R.id.play_progress_icon);
        viewHolder.loopIcon = (ImageView) itemView.findViewById(R.id.loop_icon);
        viewHolder.progressIcon = (ImageView) itemView.findViewById(R.id.recognize_progress_icon);
        viewHolder.progressGroup = (FrameLayout) itemView.findViewById(R.id.marker_container);
        viewHolder.progressCircle = (CircleProgressView) itemView.findViewById(R.id.recognize_progress_view);
    }

    /**
     * Starts playback of one row's recording when its play button is tapped, or asks for
     * permissions when the required ones are missing.
     */
    private class PlayClickListener implements View.OnClickListener {
        private RecordViewHolder holder;
        private RecorderItem item;

        public PlayClickListener(RecordViewHolder holder2, RecorderItem copy) {
            holder = holder2;
            item = copy;
        }

        @Override
        public void onClick(View v) {
            if (RecorderUtils.hasMustPermissions(RecorderApplication.getAppContext())) {
                playerController.setCurrentItem(item);
                // Marks this row as the one that playback events update.
                playingHolder = holder;
                if (itemType != null) {
                    viewModel.checkPermission(itemType);
                }
            } else if (permissionCallback != null) {
                permissionCallback.requestPermission();
            }
        }
    }

    /**
     * Sets the playing row's seek bar range from the player's duration and attaches its listener;
     * with no player or no playing row nothing happens. The max is 100 less than the duration: a
     * 60000 ms recording gives 59900.
     */
    public void bindSeekBar(boolean updateProgress) {
        final AudioPlayer player = getPlaybackHandle();
        if (player == null) {
            return;
        }
        if (playingHolder == null) {
            return;
        }
        int duration = player.getDuration();
        playingHolder.seekBar.setMax(duration - 100);
        playingHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking is applied once, with the final position, when the drag ends.
                seeking = false;
                if (playingHolder != null) {
                    int progress = playingHolder.seekBar.getProgress();
                    AudioPlayServiceConnection.getInstance().seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While true, updateProgress and onProgressChanged leave the seek bar to the
                // user's finger.
                seeking = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!seeking && playingHolder != null) {
                    // A change by the user outside a drag seeks at once, and the bar and time are
                    // then set from the player's actual position, which may differ from the
                    // requested one.
                    if (fromUser && player.isPrepared()) {
                        AudioPlayServiceConnection.getInstance().seekTo(progress);
                        int position = AudioPlayServiceConnection.getInstance().getCurrentPosition();
                        playingHolder.seekBar.setProgress(position);
                        if (Math.round(position / 1000.0f) != 0) {
                            playingHolder.positionText.setText(RecorderUtils.formatDuration(context, position));
                        } else {
                            playingHolder.positionText.setText(String.format(context.getResources().getString(R.string.second_duration), 0, 0, 0));
                        }
                    }
                }
            }
        });
        // Brings the bar and time up to the player's current position straight away instead of
        // waiting for the next progress event.
        if (updateProgress) {
            int currentPosition = AudioPlayServiceConnection.getInstance().getCurrentPosition();
            updateProgress(currentPosition);
        }
    }

    /**
     * Replaces the list, refreshes every row, then notifies the count difference as rows inserted
     * at the top.
     */
    public void replaceItems(List<RecorderItem> items) {
        int oldCount = getItemCount();
        setItems(items);
        // The whole range is refreshed and then the rows added at the top are notified.
        notifyItemRangeChanged(0, items.size());
        notifyItemRangeInserted(0, items.size() - oldCount);
    }

    public void stopPlaying() {
        playerController.stop();
    }

    /**
     * Recording ids serve as row ids, which hasItemsChanged and updateItems compare against.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    /**
     * Playback is stopped before the controller is released.
     */
    public void release() {
        stopPlaying();
        playerController.release();
        // Clears the context; menu creation checks for null, but code that still uses context
        // afterwards must not run.
        context = null;
    }

    public boolean isSwipeInProgress() {
        return swipeInProgress;
    }

    public void playItem(RecorderItem item) {
        playerController.play(item);
    }

    public boolean isPlayerActive() {
        return playerController.isActive();
    }

    /**
     * True when the sizes differ or any position holds a different id; for ids [4, 7] against rows
     * [4, 9] the loop returns true at index 1.
     */
    public boolean hasItemsChanged(List<RecorderItem> items) {
        boolean itemsChanged = true;
        if (items.size() == getItemCount()) {
            for (int index = 0; index < items.size(); index++) {
                if (items.get(index).getId() != getItemId(index)) {
                    return true;
                }
            }
            itemsChanged = false;
        }
        return itemsChanged;
    }

    /**
     * Replaces the list and animates removal of rows whose id is absent from the new list. The ids
     * are compared before setItems, because afterwards getItemId reads the new list.
     */
    public void updateItems(List<RecorderItem> items) {
        List<Integer> removedIndices = new ArrayList<>();
        int offset = 0;

        for (int index = 0; index < getItemCount(); index++) {
            boolean match = true;
            for (int otherIndex = 0; otherIndex < items.size(); otherIndex++) {
                RecorderItem item = items.get(otherIndex);
                if (item != null && getItemId(index) == item.getId()) {
                    match = false;
                }
            }
            // The flag stays true when no new item has this row's id, so the row counts as
            // removed.
            if (match) {
                removedIndices.add(index);
            }
        }

        setItems(items);
        notifyItemRangeChanged(0, items.size());

        for (Integer removedIndex : removedIndices) {
            // Each earlier removal shifts later rows up by one, so old indices 1 and 3 are
            // notified as 1 and then 2.
            notifyItemRemoved(removedIndex - offset);
            offset++;
        }
    }

    /**
     * Holds one row's child views and switches its playback controls; the play button shows a
     * pause icon only while playing.
     */
    public class RecordViewHolder extends ItemViewHolder {
        public View itemLayout;
        public ImageView playButton;
        public TextView positionText;
        public SeekBar seekBar;
        public TextView durationText;
        public TextView dateText;
        public TextView nameText;
        public TextView summaryText;
        public LinearLayout controlsLayout;
        public CheckBox selectBox;
        public ImageView playIcon;
        public ImageView loopIcon;
        public ImageView progressIcon;
        private FrameLayout progressGroup;
        private CircleProgressView progressCircle;

        public RecordViewHolder(View itemView) {
            super(itemView);
        }

        public void hideControls() {
            // Hides the seek bar area and shows the play icon.
            controlsLayout.setVisibility(8);
            playButton.setImageResource(RecorderUtils.getThemeResourceId(context, R.attr.spkiOsPlayDrawable));
        }

        public void showPausedControls() {
            controlsLayout.setVisibility(0);
            playButton.setImageResource(RecorderUtils.getThemeResourceId(context, R.attr.spkiOsPlayDrawable));
        }
        public void showPlayingControls() {
            controlsLayout.setVisibility(0);
            playButton.setImageResource(RecorderUtils.getThemeResourceId(context, R.attr.spkiOsPauseDrawable));
        }
    }

    public void setClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /** A list that picks a recording for another app has no swipe menu. */
    public void setPickMode(boolean pickMode) {
        // Pick mode maps straight onto the swipe switch, so it and setSwipeEnabled share one flag.
        setSwipeEnabled(!pickMode);
    }

    public void showSelection() {
        setSelectionMode(true);
    }

    public void setSelectionShown(boolean shown) {
        setSelectionMode(shown);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void exitSelectionMode() {
        setSelectionMode(false);
    }

    public void refreshItems() {
        notifyDataSetChanged();
    }

    /** Unselects every item (select state 2). */
    public void resetItems() {
        // Only the item objects change; the views follow from the full rebind.
        for (RecorderItem item : getItems()) {
            item.setSelectState(2);
        }
        notifyDataSetChanged();
    }

    public void addItem(RecorderItem item) {
        // Changes the list held by the base adapter in place and inserts the new row at the top.
        getItems().add(0, item);
        notifyItemInserted(0);
    }

    /** True while a swiped row folds away before its delete. */
    public boolean isExecutingAnimation() {
        // Same flag as isSwipeInProgress.
        return swipeInProgress;
    }

    public boolean hasPendingAnimation() {
        // Checks the RecyclerView's item animator, which exists only once the adapter is attached.
        return recyclerView != null && recyclerView.getItemAnimator() != null && recyclerView.getItemAnimator().isRunning();
    }

    public void stopAnimation() {
        if (recyclerView != null && recyclerView.getItemAnimator() != null) {
            recyclerView.getItemAnimator().endAnimations();
        }
    }

}
