/*
 * Main screen of the recorder: it hosts a tab pager of recording lists, a record popup panel, a
 * search bar and a foot bar for acting on selected items, and it also returns a recording to
 * another app that started it to get one. Permission state lives in needRequestPermissions, which
 * gates the privacy flow, start-up recording, clicks and onStart work until a permission request,
 * the guide dialog or the app settings screen reports back. View-model events drive popup
 * refreshes, file queries and tab changes. dispatchCalType sends each UI command to every tab
 * fragment. refreshUiState re-derives tabs, foot bar, popup colour and title from whether the
 * current fragment is in edit mode.
 */
package com.vellatro.soundrecorder;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.vellatro.soundrecorder.dialog.RecordPerGuideDialog;
import com.vellatro.soundrecorder.dialog.RenameDialog;
import com.vellatro.soundrecorder.ui.NoSlidingViewPager;
import com.vellatro.soundrecorder.ui.RecordItemSearchActivity;
import com.vellatro.soundrecorder.ui.SelectionState;
import com.vellatro.soundrecorder.ui.TabFragment;
import com.vellatro.soundrecorder.ui.RecordPagerAdapter;
import com.vellatro.soundrecorder.widget.WallpaperChangedReceiver;
import com.vellatro.soundrecorder.widget.WidgetThemeHelper;
import com.vellatro.soundrecorder.service.RecordingEngine;
import com.transsion.island.sdk.tuner.IslandEnableConfig;
import com.transsion.island.sdk.tuner.Tunable;
import com.transsion.soundrecorder.base.EventObserverKt;
import com.transsion.soundrecorder.core.AmplitudeCache;
import com.transsion.soundrecorder.record.RecordPopupView;
import com.transsion.soundrecorder.record.RecordViewModel;
import com.transsion.soundrecorder.secondarywidget.view.AnimationHelper;
import com.transsion.soundrecorder.setting.SettingActivity;
import com.transsion.soundrecorder.tracker.MarkPointService;
import com.transsion.soundrecorder.tracker.TrackEvents;
import com.transsion.soundrecorder.utils.ContextResKt;
import com.transsion.soundrecorder.utils.ContextValidator;
import com.transsion.soundrecorder.utils.SoundPoolUtils;
import com.transsion.soundrecorder.service.recognizer.RecognizerListener;
import com.transsion.soundrecorder.service.recognizer.SpeechRecognizerManager;
import com.transsion.speechrecognizeservice.AudioText;
import com.transsion.widgetslib.view.swipmenu.OSSwipeMenuLayout;
import com.transsion.widgetslib.widget.FootOperationBar;
import com.transsion.widgetslib.widget.SearchBar;
import com.transsion.widgetslib.widget.tablayout.OSTabLayout;
import com.transsion.widgetslib.widget.tablayout.TabLayout;

import dialog.AlertDialogHolder;
import anim.search.SearchAnimManager;
import event.CalType;
import helper.FastClickGuard;
import app.ui.ConfigUtils;
import app.ui.DialogFactory;
import app.ui.ScreenUtils;
import startup.AppInitializer;
import island.IslandNotifier;
import presenter.RecordItemPresenter;
import app.recording.RecorderItem;
import app.recording.RecorderItem.AppItemType;
import state.PopupState;
import kotlin.Pair;
import config.RecorderConfig;
import app.util.RecorderUtils;
import app.util.ServerConfigUtil;

import java.util.ArrayList;
import java.util.List;

import static app.recording.RecorderItem.AppItemType.APPITEM_CALL;
import static app.recording.RecorderItem.AppItemType.APPITEM_SOUNDRECORD;
import static app.recording.RecorderItem.AppItemType.APPITEM_WHATSAPP;

public class RecorderActivity extends ActionBarBaseActivity {
    private static final String TAG = "RecorderActivity";
    private SearchBar searchBar;
    private ImageView backIcon;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private CheckBox selectAllCheckBox;
    private RecordItemPresenter presenter;
    /**
     * Stays true while permissions are still being asked for. checkPrivacyFlow,
     * startRecordingIfAllowed, onClick and onStart all check it before doing anything.
     */
    private boolean needRequestPermissions = false;
    /**
     * Set once the privacy flow has been started, so later calls to checkPrivacyFlow do not start
     * it again on this instance.
     */
    private boolean privacyShown = false;
    private FootOperationBar footBar = null;
    private boolean firstLaunch = true;
    /**
     * File names recorded in keyguard mode. filterKeyguardItems uses it to narrow the lists, and
     * it survives recreation through onSaveInstanceState and restoreKeyguardList.
     */
    private final ArrayList<String> keyguardList = new ArrayList<>();
    private CollapsingToolbarLayout collapsingToolbar;
    private NoSlidingViewPager viewPager;
    private RecordPagerAdapter pagerAdapter;
    /**
     * Popup panel colours picked by updatePopupColor: colorAlt in edit mode, colorTop on the
     * recording page, colorDefault on any other page.
     */
    private int colorTop, colorDefault, colorAlt;
    /**
     * Set in onResume and cleared in onPause. onTuningChanged reads it so the island message is
     * sent only while the screen is not in front.
     */
    private boolean isResumed;
    private RecordViewModel viewModel;
    private KeyguardManager keyguardManager;

    private RecordPopupView popupView;
    private AlertDialogHolder permissionDialog;
    private AlertDialogHolder itemDialog;
    private AlertDialogHolder confirmDialog;
    private RenameDialog renameDialog;
    private Dialog keyguardDialog;


    /**
     * Main-thread handler for the delayed guide dialog and popup colour updates. onDestroy removes
     * all of its callbacks, so nothing posted runs after the activity is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TabLayout tabLayout;
    private OSTabLayout osTabLayout;

    private final View.OnClickListener clickListener = view -> onClick(view);

    /**
     * Sends one command to every pager page that implements SelectionState, including off-screen
     * pages. It does nothing once pagerAdapter is null, which is the case after onDestroy releases
     * it.
     */
    public void dispatchCalType(CalType calType) {
        if (pagerAdapter == null) {
            return;
        }
        int count = pagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            Fragment object = pagerAdapter.getItem(i);
            if (object instanceof SelectionState) {
                switch (calType) {
                    case CALLTYPE_PAUSEPLAYVIEWS:
                        ((SelectionState) object).pausePlayViews();
                        break;

                    case CALLTYPE_SHOWPLAYVIEWS:
                        ((SelectionState) object).showPlayViews();
                        break;

                    case CALLTYPE_HIDEPLAYVIEWS:
                        ((SelectionState) object).hidePlayViews();
                        break;

                    case CALTYPE_RESUME:
                        ((SelectionState) object).resume();
                        break;

                    case CALTYPE_INVALIDATEVIEWS:
                        ((SelectionState) object).invalidateList();
                        break;

                    case CALTYPE_QUERYFILEAYSNC:
                        ((SelectionState) object).loadData();
                        break;

                    case CALTYPE_SETSELECTMODE:
                        ((SelectionState) object).enterEditMode();
                        break;

                    case CALTYPE_SETUNSELECTMODE:
                        ((SelectionState) object).exitEditMode();
                        break;

                    case CALTYPE_UPDATEPLAYVIEWHOLDER:
                        ((SelectionState) object).updatePlayViewHolder();
                        break;

                    // Select-all applies only to the page on screen and ends the loop there.
                    // Unselect-all, below, clears every page.
                    case CALTYPE_SELECTALL:
                        if (object == getCurrentFragment()) {
                            ((SelectionState) object).selectAll(true);
                            return;
                        }
                        break;

                    case CALTYPE_UNSELECTALL:
                        ((SelectionState) object).selectAll(false);
                        break;

                    case CALLTYPE_CLEAR_PLAYER:
                        ((SelectionState) object).clearPlayer();
                        break;

                    case CALTYPE_UPDATEAUDIOICON:
                        ((SelectionState) object).refreshRecognizingItem();
                        break;

                    // Every page gets the index of the current page, so each fragment can tell
                    // whether it has just become visible.
                    case CALLTYPE_PAGE_CHANGED:
                        ((SelectionState) object).onPageSelected(viewPager.getCurrentItem());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean isFirstPageSelected() {
        return isRecordPage(viewPager.getCurrentItem());
    }

    /**
     * If the guide was accepted, the flag takes the result of the permission check. If not, the
     * flag is forced true and the guide activity starts after 140 ms. That delayed start is
     * dropped if the activity is destroyed first, because onDestroy clears the handler.
     */
    private void requestPermissionsIfNeeded() {
        if (RecorderUtils.isPermissionGuideAccepted()) {
            needRequestPermissions = RecorderUtils.checkAndRequestPermissions(this, handler);
        } else {
            needRequestPermissions = true;
            handler.postDelayed(() -> showGuideDialog(), 140);
        }
    }

    public boolean isDeviceSupported() {
        //always supported
        return true;
    }

    public boolean isKeyguardMode() {
        return false;
    }

    /** Started by another app to record or pick a recording for it. */
    public boolean isPickMode() {
        return viewModel.isFromOtherApp();
    }

    /**
     * Any recognizer callback, whether error, stop, progress or results, only tells the pages to
     * redraw the icon of the item being recognized. onDestroy removes this listener.
     */
    private final RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onError(String errInfo) {
            dispatchCalType(CalType.CALTYPE_UPDATEAUDIOICON);
        }

        @Override
        public void onStopped() {
            dispatchCalType(CalType.CALTYPE_UPDATEAUDIOICON);
        }

        @Override
        public void onProgressChanged(int progress) {
            dispatchCalType(CalType.CALTYPE_UPDATEAUDIOICON);
        }

        @Override
        public void onResultsReceived(List<AudioText> results) {
            dispatchCalType(CalType.CALTYPE_UPDATEAUDIOICON);
        }
    };

    private void showGuideDialog() {
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, RecordPerGuideDialog.class);
        // The guide's answer comes back in onActivityResult as GUIDE_PERMISSION_REQUEST and is
        // handled by onPermissionResult.
        startActivityForResult(intent, GUIDE_PERMISSION_REQUEST);
    }

    /**
     * Nothing happens if the dialog is already showing, so repeated denials do not stack dialogs.
     * Its confirm button opens the app details settings.
     */
    public void showPermissionDialog() {
        if (RecorderUtils.isDialogShowing(permissionDialog)) {
            return;
        }
        if (!isFinishing()) {
            permissionDialog = ConfigUtils.createDialog(this, false, R.string.permission_title, R.string.permission_message,
                    R.string.audio_permission_set, R.string.cancel, (dialog, which) -> onPermissionDialogConfirm(dialog, which), null, true);
        }
    }

    private void onPermissionDialogConfirm(DialogInterface dialog, int which) {
        openAppSettings();
    }

    /**
     * Opens the system details page for this package. The return is handled by onStorageGranted,
     * which checks the permissions again instead of trusting the result code. If no activity can
     * handle the intent, the screen finishes.
     */
    private void openAppSettings() {
        try {
            Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            it.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(it, REQUEST_PERMISSIONS);
        } catch (Exception e) {
            Log.e(TAG, "can't find the acitvity");
            finish();
        }
    }

    /**
     * Nothing happens while permissions are pending. The privacy flow is shown at most once per
     * instance, but AppInitializer.init runs on every call that gets past the permission check.
     */
    private void checkPrivacyFlow() {
        if (needRequestPermissions) {
            return;
        }
        if (!privacyShown) {
            showPrivacyFlow();
        }
        AppInitializer.INSTANCE.init();
    }

    /**
     * Starting the flow marks privacyShown. In keyguard mode it is skipped and the flag stays
     * false.
     */
    private void showPrivacyFlow() {
        if (!isKeyguardMode()) {
            MarkPointService.getInstance().startPrivacyFlow(this, getFragmentManager());
            privacyShown = true;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "on create");
        super.onCreate(savedInstanceState);

        // Applied before setContentView so the theme affects the inflated layout.
        RecorderUtils.applyWindowTheme(this);
        ContextValidator.INSTANCE.check(this);

        // An intent that RecorderUtils rejects ends the activity before the view model or any view
        // is created.
        if (RecorderUtils.isInvalidIntent(getIntent())) {
            finish();
            return;
        }
        // The view model must exist before handleIntentExtras and initViews, because both use it;
        // initAppBar, for example, observes its translation.
        viewModel = new ViewModelProvider(this).get(RecordViewModel.class);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        restoreKeyguardList(savedInstanceState);

        handleIntentExtras();

        setContentView(R.layout.activity_recorder);
        initViews();
        // Runs after the views exist and before checkPrivacyFlow and handleAppLaunchOnce, which
        // both read the flag it sets.
        requestPermissionsIfNeeded();


        presenter = new RecordItemPresenter(this);
        presenter.onAttach();
        observeRecordEvents();
        observeKeyguardEvents();
        observeTabEvents();
        viewModel.start();
        viewModel.loadData();

        // May start recording at once if the application-wide start flag is set and permissions
        // allow it.
        handleAppLaunchOnce();
        SpeechRecognizerManager.getInstance().addListener(recognizerListener);
        checkPrivacyFlow();
        initPopupAndSearch();
        initIslandConfig();
        Log.d(TAG, "onCreate end");
    }

    private void initPopupAndSearch() {
        showPopup();
        if (!isKeyguardMode()) {
            SearchAnimManager.getInstance().reset();
        }
    }

    /**
     * The app bar and search bar are set up before the toolbar, and all three colours are read
     * before initPager. Tab layouts start hidden; onTabCountChanged shows them once more than one
     * tab exists.
     */
    private void initViews() {
        initAppBar();
        initSearchBar();
        toolbar = findViewById(R.id.toolbar);
        backIcon = findViewById(R.id.back_icon);
        selectAllCheckBox = findViewById(R.id.check_box_all);

        setSupportActionBar(toolbar);
        backIcon.setOnClickListener(clickListener);
        selectAllCheckBox.setOnClickListener(clickListener);

        colorTop = getResources().getColor(R.color.record_panel_top);
        colorDefault = RecorderUtils.getThemeColor(this, 2130968882);
        colorAlt = getResources().getColor(RecorderUtils.isDarkTheme(this) ? R.color.edit_panel_dark : R.color.edit_panel_light);
        initPager();
        if (isKeyguardMode()) {
            setViewsVisibility(View.GONE, osTabLayout, tabLayout);
        }
    }

    private void initSearchBar() {
        searchBar = (SearchBar) findViewById(R.id.searchbar);
        TextView searchTitle = searchBar.findViewById(R.id.search_tip_text);
        searchTitle.setElegantTextHeight(false);
        searchBar.getEditText().setElegantTextHeight(false);
        searchBar.setIsIDLE(true);
        searchBar.setHint(getResources().getString(R.string.search_hint));
        // Clicks go to onSearchBarClick, which ignores them while the bar is disabled in selection
        // mode.
        searchBar.setSearchBarClickListener(view -> onSearchBarClick(view));
    }

    private void initAppBar() {
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        // Turns every collapse offset into the view model's app bar state; see updatePadding.
        appBarLayout.addOnOffsetChangedListener((appBarLayout1, verticalOffset) -> updatePadding(appBarLayout1, verticalOffset));
        collapsingToolbar = findViewById(R.id.title_view);
        viewModel.getTranslationY().observe(this, this::onTranslationChanged);
    }

    /**
     * Builds the tabs. The recordings tab is always added first. The call and APPITEM_WHATSAPP
     * tabs are added only outside keyguard mode, and only when the server config enables them.
     * tabItems records which types were configured, and onTabCountChanged later adds or removes
     * those tabs from the adapter.
     */
    private void initPager() {
        viewPager = findViewById(R.id.pager);
        // Swiping is turned off, so pages change only through the tab layout or selectTab.
        viewPager.setNoScroll(true);
        // Keeps as many pages on each side as there are item types, so each tab fragment stays
        // alive and still receives dispatchCalType commands when off screen.
        viewPager.setOffscreenPageLimit(AppItemType.values().length);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // The state value 0 is the idle scroll state, so the view model learns when a page
                // change has settled.
                viewModel.getPageIdleState().setValue(i == 0);
            }

            @Override
            public void onPageSelected(int position) {
                boolean isFirstPage = isRecordPage(position);
                updatePopupVisibility(isFirstPage);
                schedulePopupUpdate(false, isFirstPage);
                dispatchCalType(CalType.CALLTYPE_PAGE_CHANGED);
                OSSwipeMenuLayout.closeAll();
            }
        });
        // Refreshed before the enable flags below are read, so the tab set follows the latest
        // server config.
        ServerConfigUtil.getInstance().updateServerConfig();

        // Cleared because tabItems is rebuilt from scratch each time the pager is built.
        tabItems.clear();
        pagerAdapter = new RecordPagerAdapter(getSupportFragmentManager(), context);
        pagerAdapter.addTab(TabFragment.newInstance(APPITEM_SOUNDRECORD), context.getResources().getString(R.string.tab_recordings), APPITEM_SOUNDRECORD, -1);
        tabItems.add(APPITEM_SOUNDRECORD);
        if (!isKeyguardMode()) {
            if (ServerConfigUtil.getInstance().isCallerRecordEnabled()) {
                pagerAdapter.addTab(TabFragment.newInstance(APPITEM_CALL), context.getResources().getString(R.string.tab_call), APPITEM_CALL, -1);
                tabItems.add(APPITEM_CALL);
            }
            if (ServerConfigUtil.getInstance().isWhatsappRecordEnabled()) {
                pagerAdapter.addTab(TabFragment.newInstance(APPITEM_WHATSAPP), context.getResources().getString(R.string.tab_messenger), APPITEM_WHATSAPP, -1);
                tabItems.add(APPITEM_WHATSAPP);
            }
        }
        viewPager.setAdapter(pagerAdapter);
        setupTabs();
        setViewsVisibility(View.GONE, osTabLayout, tabLayout);
    }

    /**
     * Links the inner tab layout to the pager so tabs follow the adapter titles. The selection
     * indicator and the tooltip on every tab view are removed.
     */
    private void setupTabs() {
        osTabLayout = findViewById(R.id.tablayout);
        tabLayout = osTabLayout.getTabLayout();
        tabLayout.setTabTextColors(getColor(R.color.tab_text_normal), getColor(RecorderUtils.getThemeResourceId(this, 2130968887)));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(1);
        tabLayout.setSelectedTabIndicator(null);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tabAt = tabLayout.getTabAt(i);
            if (tabAt != null) {
                tabAt.view.setTooltipText(null);
            }
        }
    }

    /**
     * Handles the foot bar actions on the current page's selection. Action 2 deletes after a
     * confirm dialog, 0 shares, 3 shows file info and 1 renames; 3 and 1 use only the first
     * selected item. Each handled tap ends with refreshUiState. A tap that comes too fast after
     * the previous one is dropped before any of this.
     */
    private final FootOperationBar.OnFootOptBarClickListener footOptionListener = new FootOperationBar.OnFootOptBarClickListener() {
        @Override
        public void onFootOptBarClick(int action) {
            if (FastClickGuard.isFastClick()) {
                return;
            }
            SparseArray<RecorderItem> items = getSelectedItems();
            switch (action) {
                case 2:
                    TrackEvents.trackDelete();
                    if (isFinishing()) {
                        break;
                    }
                    // The second argument is true for any count other than one, so for example 3
                    // selected items produce the plural form of the dialog. Only the confirm
                    // button deletes and plays the sound.
                    confirmDialog = DialogFactory.createOptionDialog(RecorderActivity.this, items.size() != 1, (dialog, which) -> {
                        presenter.deleteCheckedItems();
                        SoundPoolUtils.getInstance().play();
                    });
                    break;
                case 0:
                    presenter.shareItems(items);
                    break;
                case 3:
                    if (items.size() > 0) {
                        TrackEvents.trackInfo();
                        if (isFinishing()) {
                            break;
                        }
                        itemDialog = DialogFactory.createFileInfoDialog(RecorderActivity.this, items.valueAt(0));
                    }
                    break;
                case 1:
                    if (items.size() > 0) {
                        TrackEvents.trackRename();
                        if (isFinishing()) {
                            break;
                        }
                        renameDialog = new RenameDialog(RecorderActivity.this, items.valueAt(0), viewModel);
                    }
                    break;
                default:
                    break;
            }
            refreshUiState();
        }
    };

    /**
     * Dismisses the rename, confirm and info dialogs. The permission dialog is not in this set and
     * stays open; getDialogs reports all four.
     */
    public void dismissDialogs() {
        Dialog[] dialogs = new Dialog[3];
        dialogs[0] = renameDialog == null ? null : renameDialog.getDialog();
        dialogs[1] = confirmDialog;
        dialogs[2] = itemDialog;
        RecorderUtils.dismissDialogs(dialogs);
    }

    protected void handleIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getType();
            if (type != null) {
                if (RecordingEngine.isSupportedMimeType(type)) {
                    viewModel.setRequestedType(type);
                } else if ("audio/*".equals(type) || "*/*".equals(type)) {
                    viewModel.setRequestedType("*/*");
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                viewModel.setFromOtherApp(true);
            }

            String action = intent.getAction();
            if (Intent.ACTION_GET_CONTENT.equals(action) || MediaStore.Audio.Media.RECORD_SOUND_ACTION.equals(action)) {
                viewModel.setFromOtherApp(true);
                long limit = intent.getLongExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, -1);
                viewModel.setMaxFileSize(limit);
            }
        }

        Log.d(TAG, "isFromOtherApp:" + viewModel.isFromOtherApp() + ",mRequestedType:");
    }

    /**
     * True for the file-list action. handleBackAction then finishes the screen instead of moving
     * the task to the back.
     */
    private boolean isFromFileListIntent() {
        return getIntent() != null && "com.android.soundrecorder.EXTRA_FILE_LIST".equals(getIntent().getAction());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, for example from an interrupted request, is ignored.
        if (grantResults.length <= 0) {
            return;
        }

        boolean isAllGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
                break;
            }
        }

        switch (requestCode) {
            // With storage granted, the flag clears, the privacy flow runs, every page reloads its
            // files and the wallpaper receiver refreshes. A denial shows the dialog that leads to
            // app settings.
            case REQUEST_STORAGE_PERMISSION:
                if (isAllGranted) {
                    needRequestPermissions = false;
                    checkPrivacyFlow();
                    dispatchCalType(CalType.CALTYPE_QUERYFILEAYSNC);
                    WallpaperChangedReceiver.refresh();
                } else {
                    showPermissionDialog();
                }
                break;
            // In keyguard mode with the device unlocked, the normal launcher screen is opened and
            // this task removed. A recording in progress resumes only if all permissions were
            // granted. startRecord is called whatever the grant result.
            case KEYGUARD_REQUEST_PERMISSION:
                if (isAllGranted && isKeyguardMode() && !keyguardManager.isKeyguardLocked()) {
                    launchMainActivity();
                    finishAndRemoveTask();
                }
                if (isAllGranted && viewModel.isRecording()) {
                    viewModel.resumeRecording();
                }
                viewModel.startRecord();
                break;
        }
    }

    /**
     * Back follows this order: leave selection mode; otherwise close an open swipe menu and stop
     * playback; otherwise finish for external callers and the file-list intent; otherwise send the
     * task to the back.
     */
    public void handleBackAction() {
        if (isSelectionMode()) {
            exitSelectionMode();
        } else {
            TabFragment fragment = (TabFragment) getCurrentFragment();
            boolean needSwipe = fragment.closeSwipeMenu();
            if (needSwipe) {
                //need close swipe menu
                clearPlayer();
            } else if (viewModel.isFromOtherApp() || isFromFileListIntent()) {
                finish();
            } else {
                handleBackPress();
            }
        }
    }

    public void clearPlayer() {
        dispatchCalType(CalType.CALLTYPE_CLEAR_PLAYER);
    }

    /**
     * In normal mode the task moves to the back instead of finishing, so the activity and its
     * popup stay alive.
     */
    private void handleBackPress() {
        if (isKeyguardMode()) {
            finish();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Connects the view-model streams: popup visibility, the result URI for an external caller,
     * popup refresh notices and the per-tab item counts.
     */
    private void observeRecordEvents() {
        viewModel.getShowPopupEvent().observe(this, visible -> onVisibleChanged(visible));
        EventObserverKt.observeEvent(viewModel.getResultUriEvent(), this, fileUri -> onFileUriChanged(fileUri));
        EventObserverKt.observeEventForScope(viewModel.getNotifyEvent(), this, TAG, notify -> onNotifyChanged(notify));
        viewModel.getTabCounts().observe(this, this::onTabCountChanged);
    }

    private void onVisibleChanged(Boolean visible) {
        if (!visible) {
            return;
        }
        showPopup();
        dismissDialogs();
    }

    /**
     * Only an external caller gets an answer. A URI is returned with read permission granted and
     * RESULT_OK; a null URI gives RESULT_CANCELED. The activity then finishes.
     */
    private void onFileUriChanged(Uri uri) {
        if (viewModel.isFromOtherApp()) {
            if (uri != null) {
                setResult(RESULT_OK, new Intent().setData(uri).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } else {
                setResult(RESULT_CANCELED, new Intent().setData(uri).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }
            finish();
        }
    }

    private void onNotifyChanged(Boolean notify) {
        if (!notify) {
            return;
        }
        updatePopupState();
    }

    /**
     * The popup is refreshed only while it is showing and the view model is not busy.
     */
    private void updatePopupState() {
        if (popupView == null || !popupView.isShowing() || viewModel.isBusy()) {
            return;
        }
        popupView.updateState();
        popupView.refresh();
    }

    private void observeKeyguardEvents() {
        if (isKeyguardMode()) {
            viewModel.initKeyguardMode();
        }
        // New keyguard file names are collected for filtering. A saved-file event shows a message
        // only in keyguard mode while the device is locked.
        EventObserverKt.observeEvent(viewModel.getKeyguardFileEvent(), this, keyguardFileName -> recordKeyguardItem(keyguardFileName));
        EventObserverKt.observeEvent(viewModel.getSavedFileEvent(), this, fileName -> loadSoundIfNeeded(fileName));
    }

    private void recordKeyguardItem(String fileName) {
        if (isKeyguardMode() && fileName != null) {
            keyguardList.add(fileName);
        }
    }

    private void loadSoundIfNeeded(String fileName) {
        if (isKeyguardMode() && fileName != null && RecorderUtils.isKeyguardLocked()) {
            DialogFactory.showMessageDialog(this, getString(R.string.saved_file, fileName));
        }
    }

    /**
     * The file-changed stream is observed only when the app has access to all files; each emission
     * makes every page query its files again.
     */
    private void observeTabEvents() {
        viewModel.getCloseSwipeEvent().observe(this, RecorderActivity::closeSwipeMenu);
        // file changes can be watched only with access to all files
        if (RecorderUtils.hasAllFilesAccess()) {
            viewModel.getFileChangedEvent().observe(this, selectedItems -> onSelectedItemsChanged(selectedItems));
        }
        viewModel.getRefreshEvent().observe(this, enabled -> onEnabledChanged(enabled));
    }

    /**
     * Closes whichever swipe menu OSSwipeMenuLayout has cached, and only when the event value is
     * true.
     */
    private static void closeSwipeMenu(Boolean isEnabled) {
        if (!isEnabled) {
            return;
        }
        OSSwipeMenuLayout viewCache = OSSwipeMenuLayout.getViewCache();
        if (viewCache != null) {
            viewCache.smoothClose();
        }
    }

    private void onSelectedItemsChanged(List selectedItems) {
        queryFilesAsync();
    }

    private void onEnabledChanged(Boolean enabled) {
        if (enabled) {
            refreshUiState();
        }
    }

    /**
     * Last call and APPITEM_WHATSAPP counts. They start at -1 so the first real emission, even
     * with both counts at 0, never equals them and is always applied.
     */
    private Pair<Integer, Integer> tabCounts = new Pair<>(-1, -1);
    private List<AppItemType> tabItems = new ArrayList<>();

    /**
     * Adds or removes the call and APPITEM_WHATSAPP tabs to match their item counts, but only for
     * types listed in tabItems. For example, with counts (0, 4) and tabs [recordings, call], the
     * call tab is removed and an APPITEM_WHATSAPP tab added. The tab strip is then shown only when
     * more than one tab remains, and a page requested in the intent is selected.
     */
    private void onTabCountChanged(Pair<Integer, Integer> sizes) {
        int callSize = sizes.getFirst();
        int whatsappSize = sizes.getSecond();
        Log.d(TAG, "liveData, size = " + callSize + ", " + whatsappSize);

        int previousCallSize = tabCounts.getFirst();
        int previousWhatsappSize = tabCounts.getSecond();
        // Identical counts end here. This skips rebuilding the adapter, and it also skips
        // selectPageFromIntent.
        if (callSize == previousCallSize && whatsappSize == previousWhatsappSize) {
            Log.d(TAG, "tabs size is same");
            return;
        }

        tabCounts = sizes;
        List<AppItemType> tabTypes = pagerAdapter.getAppItems();
        for (AppItemType appItem : tabItems) {
            if (appItem == APPITEM_SOUNDRECORD) {
                continue;
            }
            int index = indexOfItem(tabTypes, appItem);
            Log.d(TAG, "liveData, findAppItemIndex = " + index);
            if (appItem == APPITEM_CALL) {
                if (callSize <= 0 && index != -1) {
                    pagerAdapter.removeTab(index);
                } else if (callSize > 0 && index == -1) {
                    pagerAdapter.addTab(TabFragment.newInstance(APPITEM_CALL), context.getResources().getString(R.string.tab_call), APPITEM_CALL, APPITEM_CALL.ordinal());
                }
            } else if (appItem == APPITEM_WHATSAPP) {
                if (whatsappSize <= 0 && index != -1) {
                    pagerAdapter.removeTab(index);
                } else if (whatsappSize > 0 && index == -1) {
                    pagerAdapter.addTab(TabFragment.newInstance(APPITEM_WHATSAPP), context.getResources().getString(R.string.tab_messenger), APPITEM_WHATSAPP, -1);
                }
            }
        }
        pagerAdapter.notifyDataSetChanged();
        if (pagerAdapter.getAppItems().size() <= 1) {
            setViewsVisibility(View.GONE, osTabLayout, tabLayout);
        } else {
            setViewsVisibility(View.VISIBLE, osTabLayout, tabLayout);
        }
        selectPageFromIntent();
    }

    /**
     * Returns the position of the first entry of that type, or -1 when the type has no tab.
     */
    private int indexOfItem(List<AppItemType> items, AppItemType appItem) {
        for (AppItemType item : items) {
            if (item == appItem) {
                return items.indexOf(item);
            }
        }
        return -1;
    }

    /**
     * Reads the requested enum ordinal from the select_num extra and resets it to -1, so the
     * request is used once. If that type has no tab, a toast is shown instead.
     */
    private void selectPageFromIntent() {
        int selectNum = getIntent().getIntExtra("select_num", -1);
        Log.d(TAG, "selectPage, selectNum = " + selectNum);
        if (selectNum != -1) {
            getIntent().putExtra("select_num", -1);
            int index = findTabIndex(selectNum);
            if (index != -1) {
                selectTab(index);
            } else {
                RecorderUtils.showToastById(context, R.string.tab_unavailable, RecorderUtils.displayMode);
            }
        }
    }

    //when a new intent comes, select number is not -1 and need select tab from it.
    public void handleSelectNumIntent() {
        int selectNum = getIntent().getIntExtra("select_num", -1);
        Log.d(TAG, "selectNum = " + selectNum);
        if (selectNum != -1) {
            getIntent().putExtra("select_num", -1);
            if (isSelectionMode()) {
                exitSelectionMode();
            }
            int index = findTabIndex(selectNum);
            if (index != -1) {
                dismissDialogs();
                selectTab(index);
            } else {
                RecorderUtils.showToastById(context, R.string.tab_unavailable, RecorderUtils.displayMode);
            }
        } else {
            handleAppLaunchOnce();
        }
    }

    /**
     * The application-wide flag is cleared before recording starts, so later calls do nothing
     * until it is set again.
     */
    private void handleAppLaunchOnce() {
        if (RecorderApplication.startRecordOnLaunch) {
            RecorderApplication.startRecordOnLaunch = false;
            startRecordingIfAllowed();
        }
    }

    /**
     * Maps an enum ordinal to a tab position. For example, with tabs [recordings,
     * APPITEM_WHATSAPP], the ordinal of APPITEM_WHATSAPP gives 1 and the ordinal of APPITEM_CALL
     * gives -1.
     */
    private int findTabIndex(int appItemIndex) {
        List<AppItemType> tabTypes = pagerAdapter.getAppItems();
        if (tabTypes == null || tabTypes.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < tabTypes.size(); i++) {
            int type = tabTypes.get(i).ordinal();
            if (type == appItemIndex) {
                return i;
            }
        }
        return -1;
    }

    private void selectTab(int index) {
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.select();
        }
    }

    private void initIslandConfig() {
        islandConfig = new IslandEnableConfig(this);
        // Listens to both named settings. islandTunable stays registered until releaseIslandConfig
        // runs in onDestroy.
        islandConfig.addTunable(islandTunable, "os_island_recorder_switch", "os_island_switch");
    }

    private IslandEnableConfig islandConfig = null;

    private final Tunable islandTunable = (s, s1) -> onTuningChanged(s, s1);

    private void onTuningChanged(String key, String newValue) {
        Log.d(TAG, "key = " + key + ", newValue = " + newValue);
        // A switch value of "1" while the screen is paused sends the current recording time to the
        // island notifier.
        if ("1".equals(newValue) && !isResumed) {
            sendIslandMessage();
        }
    }

    private void releaseIslandConfig() {
        if (islandConfig == null) {
            return;
        }
        islandConfig.removeTunable(islandTunable);
        islandConfig = null;
    }

    /**
     * Does nothing if already recording. If permissions are pending it asks again and stops while
     * they are still pending. Missing required permissions lead to the settings dialog; otherwise
     * recording starts only if RecorderUtils allows it.
     */
    private void startRecordingIfAllowed() {
        if (viewModel.isRecording()) {
            return;
        }
        if (needRequestPermissions) {
            Log.v(TAG, "mNeedRequestPermissions true, start checkAndBuildPermissions!");
            needRequestPermissions = RecorderUtils.checkAndRequestPermissions(this, null);
            if (needRequestPermissions) {
                return;
            }
        }
        if (!RecorderUtils.hasMustPermissions(getApplicationContext())) {
            showPermissionDialog();
        } else if (RecorderUtils.canStartRecording(this)) {
            viewModel.startRecord();
        }
    }

    @Override
    public void onBackPressed() {
        // While recording, back never leaves selection mode or finishes the screen; it only moves
        // the task to the back in normal mode.
        if (viewModel.isRecording()) {
            handleBackPress();
        } else {
            handleBackAction();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Edit mode is cleared while pagerAdapter still exists; it is released further down, after
        // which dispatchCalType would do nothing.
        if (isSelectionMode()) {
            dispatchCalType(CalType.CALTYPE_SETUNSELECTMODE);
        }
        SpeechRecognizerManager.getInstance().removeListener(recognizerListener);
        SoundPoolUtils.getInstance().release();
        releaseIslandConfig();
        if (presenter != null) {
            presenter.onDetach();
            presenter.onDestroy();
            presenter = null;
        }
        handler.removeCallbacksAndMessages(null);
        if (pagerAdapter != null) {
            pagerAdapter.release();
            pagerAdapter = null;
        }
        if (popupView != null && popupView.isShowing()) {
            popupView.destroy();
            popupView = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // setIntent comes first so the select_num lookup reads the new intent, not the one the
        // activity was created with.
        handleSelectNumIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        isResumed = false;
    }

    /**
     * Restores visibility and fragment state, then handles three cases. The stop-playback action
     * clears the player and asks for transient audio focus. A normal return refreshes the popup. A
     * widget launch shows the popup. Tab counts are reloaded only when several tabs are configured
     * and no guide is showing; otherwise the intent's page is selected directly.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        isResumed = true;
        updateSearchAndPopupVisibility();
        dispatchCalType(CalType.CALTYPE_RESUME);
        refreshUiState();
        if ("com.android.soundrecorder.stopplay".equals(getIntent().getAction())) {
            clearPlayer();
            AudioManager am = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else if (!WidgetThemeHelper.isWidgetLaunched()) {
            updatePopupState();
        } else {
            showPopup();
        }
        if (popupView != null && popupView.isShowing()) {
            popupView.onHostResume();
        }
        if (tabItems.size() > 1 && !presenter.isGuideShowing()) {
            if (!RecorderConfig.get().isStarted()) {
                // Skipped while RecorderConfig reports a started state; the page is then not
                // selected from the intent either.
                viewModel.refreshTabCounts();
            }
        } else {
            selectPageFromIntent();
        }
        presenter.onResume();
        syncRecordingState();
        Log.d(TAG, "onResume end");
    }

    private void syncRecordingState() {
        // Whenever the screen is back in front while recording, the island notification is
        // cancelled.
        if (viewModel.isRecording()) {
            IslandNotifier.INSTANCE.cancel();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Offset 0 means the bar is fully expanded and gives (true, false). For any other offset the
     * second flag is true only when the bar is fully collapsed. With a scroll range of 300, an
     * offset of -300 gives (false, true) and -120 gives (false, false).
     */
    private void updatePadding(AppBarLayout appBarLayout, int verticalOffset) {
        if (verticalOffset == 0) {
            viewModel.setAppBarState(true, false);
        } else {
            viewModel.setAppBarState(false, Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange());
        }
    }

    private void onTranslationChanged(Integer offset) {
        appBarLayout.setTranslationY(offset);
    }

    public List<AppItemType> getTabItemTypes() {
        return pagerAdapter.getAppItems();
    }

    /**
     * Rebuilds the screen from the current page's edit state. Tabs and the foot bar follow the
     * selection, and the popup panel shows only on the recording page when nothing is selected.
     * The popup colour is updated after a delay, and the page is told whether selection mode is
     * on, which keyguard mode also turns on.
     */
    public void refreshUiState() {
        boolean hasSelection = isSelectionMode();
        setTabsEnabled(hasSelection);
        if (hasSelection) {
            refreshPageState(viewPager.getCurrentItem());
            showFootBar();
        } else {
            hideFootBar();
        }
        boolean isFirstPage = isFirstPageSelected();
        updatePopupVisibility(!hasSelection && isFirstPage);
        schedulePopupUpdate(hasSelection, isFirstPage);
        updateSelectionMode(hasSelection || isKeyguardMode());
    }

    private boolean isSelectionMode() {
        SelectionState fragment = getCurrentFragment();
        if (fragment != null) {
            return fragment.isEditMode();
        }
        return false;
    }

    /**
     * Refreshes the page's items before switching its mode, so the list redraws with the new mode.
     */
    private void updateSelectionMode(boolean isSelectionMode) {
        SelectionState fragment = getCurrentFragment();
        if (fragment instanceof TabFragment) {
            TabFragment tabFragment = (TabFragment) fragment;
            tabFragment.refreshItems();
            tabFragment.setSelectionMode(isSelectionMode);
        }
    }

    /**
     * The foot bar is inflated from its stub the first time it is needed and reused after that. If
     * neither the bar nor the stub exists, nothing is shown.
     */
    private void showFootBar() {
        if (footBar == null) {
            ViewStub footStub = (ViewStub) findViewById(R.id.foot_bar_stub);
            if (footStub != null) {
                footBar = (FootOperationBar) footStub.inflate();
                footBar.setOnFootOptBarClickListener(footOptionListener);
            }
        }
        if (footBar == null) {
            return;
        }
        footBar.show();
    }

    private void updateSearchAndPopupVisibility() {
        if (!isKeyguardMode()) {
            // While the search animation is active, the popup and app bar are kept INVISIBLE
            // rather than GONE, so the layout does not shift.
            setViewsVisibility(SearchAnimManager.enabled ? View.INVISIBLE : View.VISIBLE, popupView, appBarLayout);
        }
    }

    private void updatePopupVisibility(boolean isFirstPage) {
        if (isFirstPage) {
            showPopupPanel();
        } else {
            hidePopup();
        }
    }

    private void hideFootBar() {
        if (footBar == null) {
            return;
        }
        footBar.hide();
    }

    /**
     * Acts only when the given position is the page on screen and that page is in selection mode.
     * It then updates the foot options, the title and the select-all box together.
     */
    public void refreshPageState(int position) {
        if (viewPager.getCurrentItem() != position || !isSelectionMode()) {
            return;
        }

        int selectedCount = getSelectedCount();
        updateFootOptions(selectedCount);
        setTitleText(getSelectedTitle(selectedCount));
        setSelectAllChecked(isAllSelected());

    }

    /**
     * Returns the selected item count of the current fragment, or 0 outside selection mode.
     */
    private int getSelectedCount() {
        SelectionState fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment.isEditMode()) {
                return fragment.getSelectedCount();
            }
        }

        return 0;
    }

    /**
     * Tab clicks are blocked during selection, and every tab except the current one drops to 0.4
     * alpha. A missing tab view throws, and that exception is caught and logged.
     */
    private void setTabsEnabled(boolean hasSelect) {
        tabLayout.setTabChildEnable(!hasSelect);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i != viewPager.getCurrentItem()) {
                try {
                    tabLayout.getTabAt(i).view.setAlpha(hasSelect ? 0.4f : 1f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Positions 0 and 2 turn on for any selection and positions 1 and 3 only for exactly one item.
     * For example, 3 selected gives [true, false, true, false] and 0 selected disables all four.
     */
    private void updateFootOptions(int selectedCount) {
        if (footBar == null) {
            return;
        }
        boolean enableOp = selectedCount > 0;
        boolean singleOp = selectedCount == 1;
        footBar.setItemsEnabled(new boolean[]{enableOp, singleOp, enableOp, singleOp});
    }

    private void setTitleText(String text) {
        collapsingToolbar.setTitle(text);
    }

    /**
     * Entering selection shows the select-all box, hides the back icon, disables search and fades
     * the search bar from 1 to 0.4 over 100 ms. Leaving does the reverse and restores the main
     * title.
     */
    private void setSelectionUi(boolean isSelected) {
        setNavigationEnabled(isSelected);
        setViewsVisibility(isSelected ? View.VISIBLE : View.GONE, selectAllCheckBox);
        setViewsVisibility(!isSelected ? View.VISIBLE : View.GONE, backIcon);
        if (!isSelected) {
            collapsingToolbar.setTitle(getString(R.string.main_title));
            searchBar.setEnabled(true);
        } else {
            searchBar.setEnabled(false);
        }
        AnimationHelper.INSTANCE.animateAlpha(searchBar, isSelected ? 1f : 0.4f, isSelected ? 0.4f : 1f, 100L).start();
    }

    private void setNavigationEnabled(boolean enable) {
        if (enable) {
            toolbar.setNavigationIcon(RecorderUtils.getThemeResourceId(this, 2130969565));
            toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        } else {
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationOnClickListener(null);
        }
    }

    private void onNavigationClick(View view) {
        onNavigationBack();
    }

    /**
     * The page hides its selection first; handleBackAction then sees the page's current edit
     * state.
     */
    public void onNavigationBack() {
        ((TabFragment) getCurrentFragment()).hideSelection();
        handleBackAction();
    }

    public RecorderItem.AppItemType getCurrentAppItemType() {
        SelectionState fragment = getCurrentFragment();
        if (fragment instanceof TabFragment) {
            return ((TabFragment) fragment).getAppItemType();
        }
        return null;
    }

    /**
     * Gives an empty array when there is no current page, so callers can use size() without a null
     * check.
     */
    public SparseArray<RecorderItem> getSelectedItems() {
        SparseArray<RecorderItem> items = new SparseArray<>();
        SelectionState fragment = getCurrentFragment();
        if (fragment != null) {
            items = fragment.getSelectedItems();
        }
        return items;
    }

    private void updateSelectAllState() {
        setSelectAllChecked(isAllSelected());
        refreshUiState();
    }

    public boolean isAllSelected() {
        SelectionState fragment = getCurrentFragment();

        if (fragment != null) {
            if (fragment.isEditMode()) {
                return fragment.isAllSelected();
            }
        }

        return false;
    }

    private void setSelectAllChecked(boolean checked) {
        selectAllCheckBox.setChecked(checked);
    }

    /**
     * 0 gives the prompt string, 1 the singular string and any other count the plural string with
     * the number, for example "5".
     */
    private String getSelectedTitle(int size) {
        if (size == 0) {
            return context.getResources().getString(R.string.select_items);
        }

        return size == 1 ? context.getResources().getString(R.string.selected_one, size) : context.getResources().getString(R.string.selected_many, size);
    }

    public int getCurrentPageIndex() {
        return viewPager.getCurrentItem();
    }

    /**
     * Returns null when the page is not a SelectionState or when the lookup throws, which includes
     * the case where pagerAdapter has been released.
     */
    public SelectionState getCurrentFragment() {
        SelectionState current = null;
        try {
            Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
            if (fragment instanceof SelectionState) {
                current = (SelectionState) fragment;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return current;
    }

    /**
     * A position is the recording page when it equals the ordinal of APPITEM_SOUNDRECORD;
     * initPager always adds that tab first.
     */
    private boolean isRecordPage(int position) {
        return position == APPITEM_SOUNDRECORD.ordinal();
    }

    /**
     * Edits the given list in place. In keyguard mode only items whose file names are in
     * keyguardList are kept; otherwise the list is left as it was.
     */
    public void filterKeyguardItems(List<RecorderItem> items) {
        if (isKeyguardMode()) {
            List<RecorderItem> filteredList = new ArrayList<>();
            for (RecorderItem item : items) {
                if (keyguardList.contains(item.getFileName())) {
                    filteredList.add(item);
                }
            }
            items.clear();
            items.addAll(filteredList);
        }
    }

    /**
     * Sent only while recording and with a positive position. For example, a position of 12000 is
     * passed on as 12500.
     */
    private void sendIslandMessage() {
        boolean isRecording = viewModel.isRecording();
        long timer = AmplitudeCache.getInstance().getPosition();
        Log.d(TAG, "sendIsLandMessage, timer = " + timer + ", " + isRecording);
        if (timer > 0 && isRecording) {
            IslandNotifier.INSTANCE.show(timer + 500L, true);
        }
    }

    private void queryFilesAsync() {
        dispatchCalType(CalType.CALTYPE_QUERYFILEAYSNC);
    }

    private void updatePopupColor(boolean isEditMode, boolean isFirstPage) {
        if (popupView == null || popupView.isColorFixed()) {
            return;
        }
        popupView.setPanelColor(isEditMode ? colorAlt : isFirstPage ? colorTop : colorDefault);
    }

    /**
     * The modes are captured when the update is posted and applied 75 ms later. It is skipped if
     * the popup is missing or its colour is fixed.
     */
    private void schedulePopupUpdate(boolean isEditMode, boolean isFirstPage) {
        if (handler != null) {
            handler.postDelayed(() -> updatePopupColor(isEditMode, isFirstPage), 75);
        }
    }

    /**
     * Null views are skipped, so views that are not inflated yet, or a popup that does not exist,
     * can be passed in.
     */
    private void setViewsVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // While permissions are pending, onStart returns before the popup is started and before
        // the settings observer is registered.
        if (needRequestPermissions) {
            Log.d(TAG, "need request permissions before start RecordService!");
            return;
        }
        if (popupView != null) {
            if (!isKeyguardMode()) {
                if (!viewModel.isRecording()) {
                    updatePopupState();
                }
                popupView.onHostStart();
            }
        }
        // Paired with unregisterContentObserver in onStop.
        getContentResolver().registerContentObserver(Settings.Global.getUriFor("not_scroll_shot"), false, settingsObserver);
        Log.d(TAG, "onStart end");
    }

    /**
     * A new popup is built when none exists or the old one was dismissed. It is shown only if
     * PopupState allows it.
     */
    private void showPopup() {
        if (popupView == null || popupView.isDismissed()) {
            popupView = new RecordPopupView(this);
            popupView.setPermissionCallback(this::showPermissionDialog);
            popupView.bindViewModel(viewModel);
        }
        if (PopupState.getInstance().shouldShowPopup()) {
            popupView.display();
        }
    }

    private void showPopupPanel() {
        if (popupView != null && popupView.isShowing()) {
            popupView.showPanel();
        }
    }

    private void hidePopup() {
        if (popupView != null && popupView.isShowing()) {
            popupView.hidePanel();
        }
    }


    @Override
    protected AlertDialogHolder[] getDialogs() {
        AlertDialogHolder[] dialogs = new AlertDialogHolder[4];
        dialogs[0] = renameDialog == null ? null : renameDialog.getDialog();
        dialogs[1] = confirmDialog;
        dialogs[2] = itemDialog;
        dialogs[3] = permissionDialog;
        return dialogs;
    }

    @Override
    protected void updateOrientation(boolean isLandscape) {
        super.updateOrientation(isLandscape);
        if (footBar != null) {
            footBar.setLandscape(isLandscape);
            updateFootOptions(getSelectedCount());
        }
        int searchMargin = ContextResKt.getDimensionPixelSize(this, R.dimen.search_bar_margin);
        ScreenUtils.setMargins(searchBar, searchMargin, null, searchMargin, null);
        int tabMargin = ContextResKt.getDimensionPixelSize(this, R.dimen.tab_margin);
        ScreenUtils.setMargins(osTabLayout, tabMargin, null, tabMargin, null);
    }

    /**
     * Cleared first, so a recreated activity starts from the saved names or from none.
     */
    private void restoreKeyguardList(Bundle bundle) {
        keyguardList.clear();
        if (isKeyguardMode() && bundle != null) {
            List<String> keyguardList = bundle.getStringArrayList("keyguard_list");
            if (keyguardList != null) {
                this.keyguardList.addAll(keyguardList);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        if (isKeyguardMode()) {
            outstate.putStringArrayList("keyguard_list", keyguardList);
        }
    }

    /**
     * Playback stops before selection starts. updateSelectAllState then syncs the box and runs
     * refreshUiState.
     */
    public void enterEditMode() {
        TrackEvents.trackEdit();
        setSelectionUi(true);
        clearPlayer();
        updateSelectAllState();
    }

    /**
     * The UI is reset first and the pages then leave edit mode. refreshUiState runs last, so it
     * sees no selection and hides the foot bar.
     */
    public void exitSelectionMode() {
        setSelectionUi(false);
        dispatchCalType(CalType.CALTYPE_SETUNSELECTMODE);
        dispatchCalType(CalType.CALTYPE_INVALIDATEVIEWS);
        refreshUiState();
    }

    /**
     * Request codes. The first four and REQUEST_PERMISSIONS come back through onActivityResult;
     * the codes 200 and 201 come back through onRequestPermissionsResult.
     */
    private static final int SELECT_FILE_REQUEST = 1;
    private static final int SELECT_ITEM_REQUEST = 2;
    private static final int SAVE_ITEM_REQUEST = 3;
    private static final int GUIDE_PERMISSION_REQUEST = 4;
    private static final int REQUEST_STORAGE_PERMISSION = 200;
    private static final int KEYGUARD_REQUEST_PERMISSION = 201;
    private static final int REQUEST_PERMISSIONS = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SELECT_FILE_REQUEST:
                onSelectedFile(data);
                break;
            case SELECT_ITEM_REQUEST:
                onSelectionResult(resultCode);
                break;
            case SAVE_ITEM_REQUEST:
                onSaveResult(resultCode);
                break;
            case GUIDE_PERMISSION_REQUEST:
                onPermissionResult(resultCode);
                break;
            case REQUEST_PERMISSIONS:
                onStorageGranted();
                break;
        }
    }

    /**
     * Runs when the app settings screen returns. The permissions are checked again: if the
     * required ones are still missing the dialog returns, otherwise the pages reload their files.
     */
    private void onStorageGranted() {
        if (!RecorderUtils.hasMustPermissions(getApplicationContext())) {
            showPermissionDialog();
        } else {
            needRequestPermissions = false;
            checkPrivacyFlow();
            dispatchCalType(CalType.CALTYPE_QUERYFILEAYSNC);
        }
    }

    /**
     * A returned file URI is passed on to the caller with RESULT_OK and the screen finishes.
     * Missing data or a missing URI leaves everything unchanged.
     */
    private void onSelectedFile(Intent data) {
        if (data == null) {
            return;
        }
        Uri fileUri = data.getData();
        if (fileUri == null) {
            return;
        }
        setResult(RESULT_OK, new Intent().setData(fileUri));
        finish();
    }

    /**
     * In selection mode, an OK result confirms the presenter's selection, and selection mode ends
     * whatever the result. Outside selection mode the current page gets the result as a boolean.
     */
    private void onSelectionResult(int resultCode) {
        if (isSelectionMode()) {
            if (resultCode == RESULT_OK) {
                presenter.confirmSelection();
            }
            exitSelectionMode();
        } else {
            TabFragment fragment = (TabFragment) getCurrentFragment();
            fragment.resolveCallback(resultCode == RESULT_OK);
        }
    }

    /**
     * Any result other than OK from the guide is ignored. If the guide is now accepted,
     * permissions are requested and the privacy flow runs. If the guide returned OK but was not
     * accepted, the screen finishes.
     */
    private void onPermissionResult(int resultCode) {
        if (resultCode != RESULT_OK) {
            return;
        }
        if (RecorderUtils.isPermissionGuideAccepted()) {
            if (keyguardDialog != null) {
                keyguardDialog.cancel();
                keyguardDialog = null;
            }
            needRequestPermissions = RecorderUtils.checkAndRequestPermissions(this, null);
            checkPrivacyFlow();
        } else {
            finish();
        }
    }

    private void onSaveResult(int resultCode) {
        if (resultCode == RESULT_OK) {
            viewModel.saveRecording(this);
        }
    }

    /**
     * Uses the application context, so FLAG_ACTIVITY_NEW_TASK is required. CLEAR_TOP reuses an
     * existing instance of the target.
     */
    private void startActivityAndFinish(Class<?> activity) {
        Intent intent = new Intent(RecorderApplication.getContext(), activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Static, so it can be called without an instance. It builds a launcher-style intent for this
     * activity from the application context.
     */
    public static void launchMainActivity() {
        Intent launcherIntent = new Intent();
        launcherIntent.setAction(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherIntent.setClass(RecorderApplication.getContext(), RecorderActivity.class);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        RecorderApplication.getContext().startActivity(launcherIntent);
    }

    /**
     * The search animation is set up only when asked. The search screen opens with no transition,
     * and playback stops.
     */
    private void openSearch(boolean anim) {
        if (anim) {
            SearchAnimManager.getInstance().init(searchBar, findViewById(R.id.search_bg_cover), viewPager, collapsingToolbar, tabLayout, popupView);
        }

        Intent intent = new Intent(this, RecordItemSearchActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        clearPlayer();
    }

    /**
     * A selection refreshes the select-all state and the UI. A deselection with a null item is
     * ignored.
     */
    public void onItemSelected(boolean isSelected, RecorderItem item) {
        if (isSelected) {
            updateSelectAllState();
        } else {
            if (item == null) {
                return;
            }
            ((TabFragment) getCurrentFragment()).onItemUnselected(item);
        }
    }

    private void onSearchBarClick(View view) {
        if (!searchBar.isEnabled()) {
            return;
        }
        // In keyguard mode the lock screen must be dismissed first; only a successful dismissal
        // opens search, and it also finishes this screen.
        if (isKeyguardMode()) {
            Log.d(TAG, "SearchBar requestDismissKeyguard");
            keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissCancelled() {
                    Log.d(TAG, "SearchBar onDismissCancelled");
                }

                @Override
                public void onDismissError() {
                    Log.d(TAG, "SearchBar onDismissError");
                }

                @Override
                public void onDismissSucceeded() {
                    Log.d(TAG, "SearchBar onDismissSucceeded");
                    startActivityAndFinish(RecordItemSearchActivity.class);
                }
            });
        } else {
            openSearch(true);
        }
    }

    private void onClick(View view) {
        Log.v(TAG, "onClick view: " + view);
        // Any click while permissions are pending first asks for them again, and the click is
        // dropped if they are still pending.
        if (needRequestPermissions) {
            Log.v(TAG, "mNeedRequestPermissions true, start checkAndBuildPermissions!");
            needRequestPermissions = RecorderUtils.checkAndRequestPermissions(this, null);
            if (needRequestPermissions) {
                return;
            }
        }
        switch (view.getId()) {
            case R.id.check_box_all:
                // The box toggles between select-all and unselect-all based on the current state,
                // then redraws the pages and the UI.
                if (isSelectionMode()) {
                    boolean isAllItemSelect = isAllSelected();
                    if (isAllItemSelect) {
                        setSelectAllChecked(false);
                        dispatchCalType(CalType.CALTYPE_UNSELECTALL);
                    } else {
                        setSelectAllChecked(true);
                        dispatchCalType(CalType.CALTYPE_SELECTALL);
                    }
                    dispatchCalType(CalType.CALTYPE_INVALIDATEVIEWS);
                    refreshUiState();
                }
                break;
            // This icon opens settings, after the lock screen is dismissed when in keyguard mode.
            case R.id.back_icon:
                if (isKeyguardMode()) {
                    Log.d(TAG, "Setting requestDismissKeyguard");
                    keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                        @Override
                        public void onDismissCancelled() {
                            Log.d(TAG, "Setting onDismissCancelled");
                        }

                        @Override
                        public void onDismissError() {
                            Log.d(TAG, "Setting onDismissError");
                        }

                        @Override
                        public void onDismissSucceeded() {
                            Log.d(TAG, "Setting onDismissSucceeded");
                            startActivityAndFinish(SettingActivity.class);
                        }
                    });
                } else {
                    openSettings();
                }
                break;
            default:
                break;
        }
    }

    private void openSettings() {
        TrackEvents.trackSetting();
        SettingActivity.start(this);

    }

    /**
     * Reacts to the global not_scroll_shot value, which is 0 when unset, but only while recording.
     * A value of 0 cancels the island notification and any other value sends it.
     */
    private final ContentObserver settingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int currentSystemUIState = Settings.Global.getInt(getContentResolver(), "not_scroll_shot", 0);
            Log.d(TAG, "currentSystemUIState: " + currentSystemUIState);
            // Checked because the observer can fire when the view model is not set.
            if (viewModel == null) {
                return;
            }
            if (viewModel.isRecording()) {
                if (currentSystemUIState == 0) {
                    IslandNotifier.INSTANCE.cancel();
                } else {
                    sendIslandMessage();
                }
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Leaving the screen sends the island message if recording is running. The observer
        // registered in onStart is removed.
        sendIslandMessage();
        getContentResolver().unregisterContentObserver(settingsObserver);
    }
}
