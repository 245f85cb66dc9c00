/*
 * Robolectric tests of the main recordings screen, its search screen and its bottom record panel,
 * run against a MediaStore seeded per test. setUp resets process-wide state first, then builds a
 * recording-service host, calls MediaStoreHost.install() and grants permissions, all before any
 * screen starts. closeScreen destroys the search screen, then the main screen, then the host's
 * controller, and resets state again. place() puts a small file into MediaStore under a folder and
 * date; start() launches the main screen and keeps its controller for teardown. The private
 * finders read results from views or the content resolver, and most actions are followed by
 * MainScreen.settle() before asserting.
 */
package com.vellatro.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.transsion.soundrecorder.StoragePaths;
import com.transsion.soundrecorder.play.PlayActivity;
import com.transsion.soundrecorder.record.RecordPopupView;
import com.transsion.widgetslib.widget.FootOperationBar;
import com.transsion.widgetslib.widget.SearchBar;
import com.vellatro.soundrecorder.service.MediaStoreStandIn;
import com.vellatro.soundrecorder.service.RecordingServiceHost;
import com.vellatro.soundrecorder.ui.RecordItemSearchActivity;
import com.vellatro.soundrecorder.ui.RecordListAdapter;
import com.vellatro.soundrecorder.xpopup.core.BottomPopupView;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.recording.RecorderItem;
import recorder.ActionPresenter;

/** The main screen's jobs on recordings placed in MediaStore, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {
    /**
     * Each test gets a fresh directory for the source files place() writes; it is removed after
     * the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private RecordingServiceHost host;

    /**
     * Kept so closeScreen can destroy the screen. A test that destroys the screen itself sets this
     * to null, so teardown does not destroy it a second time.
     */
    private org.robolectric.android.controller.ActivityController<? extends android.app.Activity> controller;
    private org.robolectric.android.controller.ActivityController<RecordItemSearchActivity> search;

    @org.junit.After
    public void closeScreen() throws Exception {
        // Each controller goes through pause, stop and destroy in the order the activity lifecycle
        // needs. The search screen goes first because it was opened on top of the main screen.
        if (search != null) search.pause().stop().destroy();
        if (controller != null) controller.pause().stop().destroy();
        if (host.getController() != null) host.getController().destroy();
        ProcessState.reset();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before the application is fetched, so nothing left over from an earlier test is
        // read while setting up.
        ProcessState.reset();
        app = RuntimeEnvironment.getApplication();
        host = new RecordingServiceHost(app);
        MediaStoreHost.install();
        MainScreen.grantAll(app);
    }

    private File place(String name, long date) throws Exception {
        return place("Music/SoundRecorder/", name, date);
    }

    /**
     * The four-byte source lives in the temporary folder. The returned File is where the recording
     * is expected under external storage, folder plus name, which the rename and delete tests
     * check for existence.
     */
    private File place(String folder, String name, long date) throws Exception {
        File source = tmp.newFile(name);
        Files.write(source.toPath(), new byte[]{1, 2, 3, 4});
        MediaStoreHost.place(app, source, folder, date);
        return new File(android.os.Environment.getExternalStorageDirectory(), folder + name);
    }

    private RecorderActivity start() throws Exception {
        controller = MainScreen.launch(app);
        return (RecorderActivity) controller.get();
    }

    /**
     * Reads only the rows currently laid out as RecyclerView children, in display order. Rows
     * scrolled out of view would be missed; the lists here are short enough to fit.
     */
    private static List<String> names(RecorderActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = MainScreen.list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(MainScreen.text(list.getChildAt(i), R.id.name));
        }
        return names;
    }

    /**
     * The collapsing toolbar's title changes with selection mode, e.g. "1 selected" or "Select
     * items".
     */
    private static String title(RecorderActivity activity) {
        return ((CollapsingToolbarLayout) activity.findViewById(R.id.title_view)).getTitle().toString();
    }

    private static void longPress(RecorderActivity activity, int row) throws Exception {
        // The long press goes to the row's record_item view, not to the row container.
        MainScreen.list(activity).getChildAt(row).findViewById(R.id.record_item).performLongClick();
        MainScreen.settle();
    }

    private static void foot(RecorderActivity activity, int action) throws Exception {
        FootOperationBar bar = activity.findViewById(R.id.foot_bar);
        // The action is the child position in the foot bar. The tests use 0 to share, 1 to rename,
        // 2 to delete and 3 for details.
        bar.getChildAt(action).performClick();
        MainScreen.settle();
    }

    private static RecordPopupView popup(RecorderActivity activity) {
        // Only direct children of the decor view are searched, because BottomPopupView.display
        // adds the panel there. Failing with an AssertionError gives a clear message when the
        // panel is missing.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof RecordPopupView) {
                return (RecordPopupView) decor.getChildAt(i);
            }
        }
        throw new AssertionError("no record panel");
    }

    private static boolean onScreen(RecorderActivity activity, int id) {
        // getGlobalVisibleRect returns false when the view is hidden or clipped away entirely. So
        // true means at least part of it is really on screen.
        return activity.findViewById(id).getGlobalVisibleRect(new Rect());
    }

    private static int rows() {
        // Counts every row of the external audio table through the content resolver.
        // Try-with-resources closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void launcherIntentStartsTheListOfRecordingsInMediaStore() throws Exception {
        place("older.aac", 1000);
        place("newer.3gp", 2000);
        RecorderActivity activity = start();
        assertEquals("Recordings", title(activity));
        // The later date comes first, and names are shown without their extension: "newer.3gp" is
        // listed as "newer".
        assertEquals(List.of("newer", "older"), names(activity));
    }

    @Test
    public void everyPermissionTheScreenAsksForOrChecksIsDeclared() throws Exception {
        // Denying these permissions makes the screen request them. The requested set must be a
        // subset of what the manifest declares, or a real request would be refused.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_MEDIA_AUDIO);
        RecorderActivity activity = start();
        List<String> declared = Arrays.asList(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.READ_MEDIA_AUDIO));
        assertTrue(declared.containsAll(asked));
        // the list's all-files check (RecorderUtils.hasAllFilesAccess)
        assertTrue(declared.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE));
    }

    @Test
    public void recordPanelShowsTheRecordingAndStopsOnlyAfterASecond() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Gives the emulated storage root 1,000,000 blocks with 500,000 of them free and
        // available, so the storage it checks is not empty.
        ShadowStatFs.registerStats(StoragePaths.getEmulatedStorageRoot(), 1_000_000, 500_000, 500_000);
        RecorderActivity activity = start();
        activity.findViewById(R.id.button_record).performClick();
        assertTrue(host.deliver());
        // Polls at most 250 times, idling the main looper and sleeping 20 ms of real time, which
        // is about 5 seconds in all. Boolean.TRUE.equals also covers a LiveData value that is
        // still null.
        for (int i = 0; i < 250 && !Boolean.TRUE.equals(ActionPresenter.getInstance().isRecordingLive().getValue()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // opened, the panel shows its time, waveform and stop button (none clipped away)
        assertTrue(onScreen(activity, R.id.duration_text) && onScreen(activity, R.id.waves_view)
                && onScreen(activity, R.id.button_right));

        // under a second the stop is not taken: recording and panel go on
        assertTrue(ActionPresenter.getInstance().getRecordDuration() < 1000);
        // This stop comes before one second of recording. After a further 1,000 ms of fake time,
        // the recording and the expanded panel must both still be there.
        activity.findViewById(R.id.button_right).performClick();
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(ActionPresenter.getInstance().isRecording());
        assertTrue(onScreen(activity, R.id.duration_text));

        // The second stop comes after the recording has passed one second, so it is taken. The
        // loop below waits at most ten settles while the presenter is busy.
        activity.findViewById(R.id.button_right).performClick();
        assertTrue(host.deliver());
        for (int i = 0; i < 10 && ActionPresenter.getInstance().isBusy(); i++) {
            MainScreen.settle();
        }
        MainScreen.settle();
        assertFalse(ActionPresenter.getInstance().isRecording());
        // collapsed back to the record button's panel
        assertFalse(activity.findViewById(R.id.duration_text).isShown());
        // Collapsed again, the panel's background is exactly the popup_view_height dimension tall.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.popup_view_height),
                popup(activity).getPopupBgView().getHeight());
        assertTrue(onScreen(activity, R.id.button_record));
    }

    @Test
    public void emptyMediaStoreShowsTheEmptyText() throws Exception {
        RecorderActivity activity = start();
        assertTrue(MainScreen.describe(activity).contains("No recordings"));
    }

    @Test
    public void longPressSelectsAndSelectAllTogglesEveryRow() throws Exception {
        place("a.aac", 1000);
        place("b.aac", 2000);
        RecorderActivity activity = start();
        // Selection mode starts with the long-pressed row only.
        longPress(activity, 0);
        assertEquals("1 selected", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.foot_bar).getVisibility());
        // the record panel's background has left the foot bar
        Rect bar = new Rect();
        Rect panel = new Rect();
        activity.findViewById(R.id.foot_bar).getGlobalVisibleRect(bar);
        // Passes if the panel's background is either not visible at all or does not overlap the
        // foot bar's visible area.
        assertFalse(popup(activity).getPopupBgView().getGlobalVisibleRect(panel) && Rect.intersects(bar, panel));
        // a closed swipe menu (the row's first child) shows nothing through the row
        assertFalse(((ViewGroup) MainScreen.list(activity).getChildAt(0)).getChildAt(0).isShown());
        // The first click selects both rows; the second clears the selection, and the title falls
        // back to "Select items".
        activity.findViewById(R.id.check_box_all).performClick();
        MainScreen.settle();
        assertEquals("2 selected", title(activity));
        activity.findViewById(R.id.check_box_all).performClick();
        MainScreen.settle();
        assertEquals("Select items", title(activity));
    }

    @Test
    public void shareSendsTheSelectedRecordingsAsContentUris() throws Exception {
        place("a.aac", 1000);
        place("b.aac", 2000);
        RecorderActivity activity = start();
        longPress(activity, 0);
        // Select-all makes both recordings part of the share.
        activity.findViewById(R.id.check_box_all).performClick();
        foot(activity, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT. Its streams must be content uris
        // from the external audio table, not file paths, one for each selected recording.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    @Test
    public void deleteAsksThenRemovesRowsAndFilesAndCountsThem() throws Exception {
        File a = place("a.aac", 1000);
        File b = place("b.aac", 2000);
        RecorderActivity activity = start();
        longPress(activity, 0);
        activity.findViewById(R.id.check_box_all).performClick();
        // Delete asks first. Only the positive button of the confirm dialog removes the rows from
        // MediaStore and the files from storage, and the toast counts them.
        foot(activity, 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreen.settle();
        assertEquals("2 recordings deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows());
        assertFalse(a.exists() || b.exists());
        assertTrue(MainScreen.describe(activity).contains("No recordings"));
    }

    @Test
    public void leavingTheScreenWhileADeleteFinishesDoesNotCrash() throws Exception {
        File a = place("a.aac", 1000);
        RecorderActivity activity = start();
        // AsyncTask background work is held in this executor until runAll(), so the test controls
        // exactly when the delete runs.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        longPress(activity, 0);
        foot(activity, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The delete runs off the main thread here. Its report back to the main thread stays
        // queued until the looper is idled.
        background.runAll();
        // the user leaves before the finished delete reports back on the main thread
        controller.pause().stop().destroy();
        // The screen is destroyed before that report runs; nulling the controller keeps
        // closeScreen from destroying it again. The delete itself must still have reached
        // MediaStore and storage.
        controller = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows());
        assertFalse(a.exists());
    }

    private String rename(RecorderActivity activity, String newName) throws Exception {
        foot(activity, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(android.R.id.edit);
        ((EditText) (field != null ? field : findEdit(dialog.getWindow().getDecorView()))).setText(newName);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreen.settle();
        // Every rename attempt is judged by the latest toast text.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Depth-first search in child order. Returns the first EditText found, or null when there is
     * none.
     */
    private static View findEdit(View view) {
        if (view instanceof EditText) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findEdit(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void renameRefusesBadNamesAndRenamesFileAndRow() throws Exception {
        place("taken.aac", 1000);
        File memo = place("memo.aac", 2000);
        RecorderActivity activity = start();
        // Row 0 is "memo", because its later date lists it first.
        longPress(activity, 0);
        assertEquals("The name cannot be empty", rename(activity, ""));
        assertEquals("The name has not changed", rename(activity, "memo"));
        assertTrue(rename(activity, "a/b").startsWith("The name cannot contain"));
        assertEquals("The name cannot contain emoji", rename(activity, "memo\uD83D\uDE00"));
        // Each refusal is checked on its own: empty, unchanged, a slash, an emoji, and a name that
        // "taken" already uses.
        assertEquals("A recording with this name already exists", rename(activity, "taken"));
        assertEquals("Renamed", rename(activity, "lecture"));
        assertFalse(memo.exists());
        // The rename keeps the extension and the folder, turning memo.aac into lecture.aac beside
        // it.
        assertTrue(new File(memo.getParentFile(), "lecture.aac").exists());
        assertTrue(names(activity).contains("lecture"));
    }

    @Test
    public void detailsShowNameFolderAndSize() throws Exception {
        place("memo.aac", 1000);
        RecorderActivity activity = start();
        longPress(activity, 0);
        foot(activity, 3);
        String shown = MainScreen.allText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("memo.aac"));
        // The details dialog shows the file name with its extension and the relative folder.
        assertTrue(shown, shown.contains("Music/SoundRecorder"));
    }

    @Test
    public void selectNumOfATabThatIsOffShowsItsToast() throws Exception {
        Intent intent = new Intent(app, RecorderActivity.class).putExtra("select_num", 1);
        // The screen is started directly with select_num set to 1, not through start(), so this
        // intent's extra reaches it.
        controller = org.robolectric.Robolectric.buildActivity(RecorderActivity.class, intent).setup();
        MainScreen.settle();
        assertEquals("This list is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newRecordingInMediaStoreRefreshesTheList() throws Exception {
        place("a.aac", 1000);
        RecorderActivity activity = start();
        // Placed after the screen is up. Settling must refresh the list and put the newer "b"
        // first.
        place("b.aac", 2000);
        MainScreen.settle();
        assertEquals(List.of("b", "a"), names(activity));
    }

    @Test
    public void replacingTheListWithOneOfTheSameSizeKeepsTheRowsInPlace() throws Exception {
        place("a.aac", 1000);
        place("b.aac", 2000);
        place("c.aac", 3000);
        place("d.aac", 4000);
        RecorderActivity activity = start();
        List<String> shown = names(activity);
        RecordListAdapter adapter = (RecordListAdapter) MainScreen.list(activity).getAdapter();
        // Replaces the list with a copy of the same items in the same order. The rows must stay
        // where they were.
        adapter.replaceItems(new ArrayList<RecorderItem>(adapter.getItems()));
        MainScreen.settle();
        assertEquals(shown, names(activity));
    }

    /** Opens the search screen the way the main screen's search bar does; returns its query field. */
    private EditText openSearch(RecorderActivity main) throws Exception {
        // Any earlier search screen is destroyed first, so only one is alive at a time. Its
        // controller is then built from the intent the search bar's click started.
        if (search != null) search.pause().stop().destroy();
        main.findViewById(R.id.searchbar).performClick();
        search = org.robolectric.Robolectric.buildActivity(RecordItemSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        MainScreen.settle();
        return ((SearchBar) search.get().findViewById(R.id.search_bar)).getEditText();
    }

    private void query(EditText field, String text) throws Exception {
        field.setText(text);
        // Setting the text alone does not search; the IME search action is what submits the query.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        MainScreen.settle();
    }

    @Test
    public void searchFindsAcrossTabsIgnoringCaseHighlightsAndOpensTheRecording() throws Exception {
        org.robolectric.shadows.ShadowSystemProperties.override("ro.tranos.version", "7.6.1"); // the call tab is on
        place("Team Meeting.aac", 1000);
        // This file sits in a different folder, so the search has to find results across both
        // lists.
        place("Music/PhoneRecord/", "meeting with bank.aac", 2000);
        place("memo.aac", 3000);
        EditText field = openSearch(start());
        query(field, "MEETING");
        RecyclerView results = search.get().findViewById(android.R.id.list);
        // "MEETING" matches both names regardless of case, and "memo" does not.
        assertEquals(2, results.getChildCount());
        View team = null;
        for (int i = 0; i < results.getChildCount(); i++) {
            View row = results.getChildAt(i);
            if (MainScreen.text(row, R.id.name).equals("Team Meeting")) team = row;
        }
        Spanned name = (Spanned) ((android.widget.TextView) team.findViewById(R.id.name)).getText();
        ForegroundColorSpan[] marks = name.getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, marks.length);
        // "Team " is five characters long, so the highlight covers "Meeting" from index 5 up to 12
        // (5 + 7).
        assertEquals(5, name.getSpanStart(marks[0]));
        assertEquals(12, name.getSpanEnd(marks[0]));

        team.findViewById(R.id.record_item).performClick();
        Intent play = shadowOf(search.get()).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // Tapping a result opens the player, with the chosen file's name in its extras.
        assertTrue(play.getExtras().toString().contains("Team Meeting.aac"));
    }

    @Test
    public void searchHistoryKeepsTheTenLatestAcrossVisitsUntilCleared() throws Exception {
        RecorderActivity main = start();
        EditText field = openSearch(main);
        // Eleven queries, q1 to q11. With ten kept, the oldest, q1, drops out.
        for (int i = 1; i <= 11; i++) {
            query(field, "q" + i);
        }
        query(field, "q5"); // a repeated query moves to the front
        // An empty field shows the history list, newest first.
        field.setText("");
        MainScreen.settle();
        String history = "q5\nq11\nq10\nq9\nq8\nq7\nq6\nq4\nq3\nq2\n";
        assertEquals(history, MainScreen.allText(search.get().findViewById(R.id.history_list)));

        // A new search screen shows the same history, so it outlasts the activity. After clearing,
        // the history layout stays gone, even on the next visit.
        openSearch(main);
        assertEquals(history, MainScreen.allText(search.get().findViewById(R.id.history_list)));
        search.get().findViewById(R.id.history_clear).performClick();
        assertEquals(View.GONE, search.get().findViewById(R.id.history_layout).getVisibility());
        openSearch(main);
        assertEquals(View.GONE, search.get().findViewById(R.id.history_layout).getVisibility());
    }

    @Test
    public void backDismissesAPopupShownWithBackToDismiss() throws Exception {
        RecorderActivity activity = start();
        // The only method to supply is the layout id, and a framework layout is enough to fill the
        // panel.
        BottomPopupView sheet = new BottomPopupView(activity) {
            @Override
            protected int getImplLayoutId() {
                return android.R.layout.simple_list_item_1;
            }
        };
        sheet.display();
        MainScreen.settle();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // BottomPopupView.dispatchKeyEvent acts on the back key's ACTION_UP: it dismisses and
        // consumes the key. So the activity must not start finishing. The removal is posted after
        // the animation, and settle() runs it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        MainScreen.settle();
        assertTrue(sheet.isDismissed());
        assertFalse(activity.isFinishing());
    }
}
