/*
 * Search screen for recordings. On every resume a background task reloads all recordings, one list
 * per item type. Text typed in the search bar filters them by a case-insensitive substring match
 * on each file's title. refreshPage then picks what to show: the history panel when the text is
 * empty, the result list when there are matches, or the empty view. Search history keeps at most
 * ten entries, newest first, and is stored as a JSON array in shared preferences. Entry and exit
 * run through SearchAnimManager when it holds a search bar. resultLock guards allItems and
 * historyLock guards searchHistory.
 */
package com.vellatro.soundrecorder.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellatro.soundrecorder.CoreActivity;
import com.vellatro.soundrecorder.R;
import com.vellatro.soundrecorder.view.EmptyView;
import com.transsion.soundrecorder.utils.ContextResKt;
import com.transsion.soundrecorder.utils.ContextValidator;
import com.transsion.widgetslib.widget.SearchBar;

import anim.search.SearchAnimManager;
import app.recording.RecorderItem;
import app.recording.RecordingFileUtils;
import app.util.RecorderUtils;
import app.util.ServerConfigUtil;
import app.ui.ScreenUtils;
import scroll.ScrollbarHelper;

import java.util.ArrayList;

import org.json.JSONArray;

public class RecordItemSearchActivity extends CoreActivity {
    private InputMethodManager inputMethodManager;
    /**
     * Newest first, capped at ten entries by saveSearchHistory; read and written only under
     * historyLock.
     */
    private ArrayList<String> searchHistory = new ArrayList<String>();
    /**
     * One inner list per RecorderItem.AppItemType, in enum order. The whole list is replaced under
     * resultLock when loading finishes.
     */
    private ArrayList<ArrayList<RecorderItem>> allItems = new ArrayList<>();
    private Object resultLock = new Object();
    private final Object historyLock = new Object();
    private RecyclerView resultList;
    private RecyclerView historyList;
    private RecordListAdapter resultAdapter;
    private HistoryAdapter historyAdapter;
    private EmptyView emptyView;
    private AutoCompleteTextView searchEditText;
    private View rootView;
    private ConstraintLayout historyContainer;
    private TextView historyTitle;
    private ImageView clearButton;
    private ImageView clearHistoryButton;
    private SearchBar searchBar;
    public SharedPreferences searchPrefs;
    /**
     * Set after the first releaseResources call so that a later call does nothing.
     */
    private boolean destroyed = false;
    private View searchBarDivider;
    /**
     * Set by exitSearch so finishIfNeeded does not start a second exit while the first is running.
     */
    private boolean finishing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SearchAnimManager.getInstance().hasSearchBar()) {
            RecorderUtils.showMicPermissionDialog(this);
        } else {
            RecorderUtils.showPhoneStatePermissionDialog(this, false);
        }

        ContextValidator.INSTANCE.check(this);
        setContentView(R.layout.activity_search);
        rootView = findViewById(R.id.search_root);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        initSearchBar();
        // Must run after initSearchBar: its listeners are attached only when searchEditText and
        // clearButton are already found.
        setupSearchInput();
        searchPrefs = getSharedPreferences("history_key", Context.MODE_PRIVATE);
        emptyView = (EmptyView) findViewById(R.id.search_empty);
        resultList = (RecyclerView) findViewById(android.R.id.list);
        historyList = (RecyclerView) findViewById(R.id.history_list);

        // Needs searchPrefs, so it must stay after the getSharedPreferences call above.
        searchHistory = loadSearchHistory();

        resultAdapter = new RecordListAdapter(this, null, null);
        resultAdapter.setSwipeEnabled(false);

        historyAdapter = new HistoryAdapter(this);

        resultList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        resultList.setAdapter(resultAdapter);
        ScrollbarHelper.attach(resultList, 0);
        resultAdapter.setClickListener(this::onResultItemClick);
        historyAdapter.setHasStableIds(true);
        historyList.setAdapter(historyAdapter);
        historyAdapter.setOnItemClickListener(this::onHistoryItemClick);
        setupInsetsListener();
    }

    /**
     * Clears the history and writes the empty list at once, instead of waiting for onPause.
     */
    private void onClearHistoryClick(View view) {
        synchronized (historyLock) {
            searchHistory.clear();
        }
        persistSearchHistory();
        refreshPage();
    }

    /**
     * Drops the empty view's bottom margin to 0 while the keyboard is shown and restores the
     * dimension resource when it is hidden. The insets are returned unchanged.
     */
    private WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        boolean isVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
        ScreenUtils.setBottomMargin(emptyView, isVisible ? 0 : getResources().getDimensionPixelSize(R.dimen.empty_bottom_margin));
        return windowInsets;
    }

    /**
     * The item can come back null, for example when the holder no longer has an adapter position,
     * so only a non-null item is played.
     */
    private void onResultItemClick(RecordListAdapter.RecordViewHolder record) {
        RecorderItem item = resultAdapter.getItem(record.getBindingAdapterPosition());
        if (null != item) {
            resultAdapter.playItem(item);
        }
    }

    /**
     * An index past the end of the history gives null, which is turned into "". The empty-string
     * calls below then do nothing: saveSearchHistory ignores it and filterResults returns early.
     * setText also fires the TextWatcher, which already filters and refreshes, so the explicit
     * calls repeat that work; saveSearchHistory moves the entry to the front.
     */
    private void onHistoryItemClick(int pos) {
        searchEditText.clearFocus();
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        String data;
        synchronized (historyLock) {
            data = pos < searchHistory.size() ? searchHistory.get(pos) : null;
        }
        if (TextUtils.isEmpty(data)) {
            data = "";
        }
        searchEditText.setText(data);
        searchEditText.setSelection(data.length());
        saveSearchHistory(data);
        filterResults(data);
        refreshPage();
    }

    private void setupInsetsListener() {
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, windowInsets) -> {
            return onApplyWindowInsets(view, windowInsets);
        });
    }

    /**
     * Covers a finish that did not go through exitSearch, so the text is still cleared and any
     * exit animation still runs.
     */
    private void finishIfNeeded() {
        if(isFinishing() && !finishing) {
            exitSearch();
        }
    }

    /**
     * The text is checked untrimmed, so text of only spaces takes the non-empty branch. The empty
     * branch shows the history panel only when it has entries. The non-empty branch shows the
     * result list when the adapter has items, and the empty view otherwise. Exceptions are logged
     * rather than thrown.
     */
    private void refreshPage() {
        String text = searchEditText.getText().toString();
        // The only place holding both locks, always resultLock first and then historyLock; any new
        // code that nests them should keep this order.
        synchronized (resultLock) {
            Log.d("RecordItemSearchActivity", "refreshPage");
            try {
                if (TextUtils.isEmpty(text)) {
                    synchronized (historyLock) {
                        if (searchHistory.size() > 0) {
                            historyContainer.setVisibility(View.VISIBLE);
                            historyAdapter.setHistory(searchHistory);
                            historyAdapter.notifyDataSetChanged();
                        } else {
                            historyContainer.setVisibility(View.GONE);
                        }
                        emptyView.hide();
                        resultList.setVisibility(View.GONE);
                    }
                } else {
                    if (resultAdapter.getItemCount() > 0) {
                        emptyView.hide();
                        resultList.setVisibility(View.VISIBLE);
                        resultAdapter.setKeyword(text.trim());
                    } else {
                        emptyView.show();
                        resultList.setVisibility(View.GONE);
                    }
                    historyContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.w("RecordItemSearchActivity", "refreshPage: " + e);
            }
        }
    }

    /**
     * Flattens allItems in type order and keeps each item whose title, from
     * RecorderUtils.getFileNameWithoutExtension, contains the query ignoring case. Items with an
     * empty title are skipped. Example: query "Call" matches the title "Meeting call 2". An empty
     * query returns before touching the adapter, so earlier results stay in it.
     */
    private void filterResults(String origText) {
        ArrayList<RecorderItem> list = new ArrayList<RecorderItem>();
        String filter = origText;
        if (TextUtils.isEmpty(origText)) {
            return;
        }

        synchronized (resultLock) {
            for (int j = 0; j < allItems.size(); j++) {
                ArrayList<RecorderItem> items = allItems.get(j);
                for (int i = 0; i < items.size(); i++) {
                    RecorderItem item = items.get(i);
                    String title = RecorderUtils.getFileNameWithoutExtension(item.getFileName());
                    if(TextUtils.isEmpty(title)) {
                        continue;
                    }
                    // Both sides are lowercased with the default locale.
                    if (title.toLowerCase()
                            .indexOf(filter.toLowerCase()) >= 0) {
                        list.add(item);
                    }
                }
            }
        }
        // The adapter receives a new list, never one of the inner lists of allItems.
        resultAdapter.setItems(list);
        resultAdapter.notifyDataSetChanged();
    }

    /**
     * Runs after a data reload so the current non-empty query is matched against the fresh
     * recordings.
     */
    private void reapplyQuery() {
        if (null != searchEditText) {
            String text = searchEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                filterResults(text);
            }
        }
    }

    /**
     * Pressing search on the keyboard is routed to onEditorAction. The TextWatcher filters on
     * every change.
     */
    @SuppressLint("WrongConstant")
    private void setupSearchInput() {
        if (null != searchEditText) {
            searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchEditText.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchEditText.setFocusable(true);
            searchEditText.setFocusableInTouchMode(true);
            searchEditText.setOnEditorActionListener(this::onEditorAction);
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String searchText = s.toString().trim();
                    if (null != clearButton) {
                        // Visibility uses the raw length, so a field holding only spaces still
                        // shows the clear button, while filtering uses the trimmed text.
                        clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                        // Filtering and clearing sit inside the clearButton null check, so they
                        // depend on initSearchBar having found the button.
                        if (searchText.length() > 0) {
                            filterResults(searchText);
                        } else {
                            resultAdapter.setItems(null);
                            resultAdapter.notifyDataSetChanged();
                        }
                    }
                    refreshPage();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        if (null != clearButton) {
            clearButton.setOnClickListener(this::onClearTextClick);
        }
    }


    /**
     * Called from onPause when finishing and again from onDestroy. The destroyed flag makes the
     * second call return early.
     */
    private void releaseResources() {
        if (destroyed) {
            return;
        }
        SearchAnimManager.getInstance().reset();
        persistSearchHistory();
        resultAdapter.release();
        emptyView.onDestroy();
        destroyed = true;
    }

    /**
     * Wires the back icon, the history views and, depending on SearchAnimManager, the entry
     * sequence. With a search bar, the real bar is hidden until after the first layout pass. Then
     * the enter animation runs, and when it ends the bar is shown and focused, but only if the
     * manager still reports searching. Without one, the bar is shown at once and focus is posted
     * until the field is attached.
     */
    private void initSearchBar() {
        searchBar = findViewById(com.vellatro.soundrecorder.R.id.search_bar);
        searchEditText = (AutoCompleteTextView) searchBar.getEditText();
        TextView searchHint = searchBar.findViewById(R.id.search_tip_text);
        searchHint.setElegantTextHeight(false);
        searchEditText.setElegantTextHeight(false);
        searchBar.setHint(getResources().getString(R.string.search_hint));
        clearButton = searchBar.findViewById(R.id.search_clear);
        clearButton.setBackground(null);

        ImageView backIcon = (ImageView) findViewById(R.id.search_back);
        backIcon.setOnClickListener(this::onBackClick);
        historyContainer = (ConstraintLayout) findViewById(R.id.history_layout);
        historyTitle = (TextView) findViewById(R.id.history_title);
        clearHistoryButton = (ImageView) findViewById(R.id.history_clear);
        clearHistoryButton.setOnClickListener(this::onClearHistoryClick);

        searchBarDivider = findViewById(R.id.search_divider);

        // Turned back to false in onPause.
        SearchAnimManager.enabled = true;
        if (SearchAnimManager.getInstance().hasSearchBar()) {
            searchBarDivider.setVisibility(View.INVISIBLE);
            SearchAnimManager.getInstance().setAnimViews(rootView, searchBarDivider, searchBar);
            searchBar.post(new Runnable() {
                @Override
                public void run() {
                    searchBar.setVisibility(View.INVISIBLE);
                    if (SearchAnimManager.getInstance().hasSearchBar()) {
                        SearchAnimManager.getInstance().enterSearch().addListener(new AnimatorListenerAdapter() {
                            private void afterEnter() {
                                if (SearchAnimManager.getInstance().isSearching()) {
                                    showSearchBar();
                                    SearchAnimManager.getInstance().hideBar();
                                    focusSearchInput();
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // Posted so the bar swap runs after the animation's end callbacks
                                // return.
                                searchBar.post(() -> afterEnter());
                            }
                        });
                    }
                }
            });
        } else {
            showSearchBar();
            searchEditText.post(() -> {
                focusSearchInput();
            });
        }
    }

    private void showSearchBar() {
        searchBar.setVisibility(View.VISIBLE);
        searchBarDivider.setVisibility(View.VISIBLE);
        // Gives the root a theme colour once the bar is visible. exitSearch sets it back to 0
        // before the exit animation.
        rootView.setBackgroundColor(ContextResKt.getThemeColor(RecordItemSearchActivity.this, 2130968882));
    }

    private void focusSearchInput() {
        searchEditText.requestFocus();
        inputMethodManager.showSoftInput(searchEditText, 1);
    }

    /**
     * Only the search action is handled. It saves the trimmed text to history, filters, refreshes
     * and drops focus. Returning false for other actions leaves them to the default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            String searchText = searchEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(searchText)) {
                saveSearchHistory(searchText);
                filterResults(searchText);
            }
            refreshPage();
            searchEditText.clearFocus();
            handled = true;
        }
        return handled;
    }

    private void onBackClick(View view) {
        exitSearch();
    }

    /**
     * setText fires the TextWatcher, which already clears the results and refreshes. Here focus
     * and the keyboard stay up so typing can continue.
     */
    private void onClearTextClick(View v) {
        searchEditText.setText("");
        clearButton.setVisibility(View.GONE);
        searchEditText.requestFocus();
        inputMethodManager.showSoftInput(searchEditText, 1);
        resultAdapter.setItems(null);
        resultAdapter.notifyDataSetChanged();
        refreshPage();
    }

    /**
     * Sets finishing first so lifecycle callbacks run during the exit do not call this again.
     * Clearing the text empties the results through the TextWatcher. If a search animation is
     * active, finish waits for the exit animation and uses no window transition. Otherwise the
     * activity finishes at once.
     */
    public void exitSearch() {
        finishing = true;
        inputMethodManager.hideSoftInputFromWindow(searchBar.getEditText().getWindowToken(), 0);
        if (null != searchEditText) {
            searchEditText.setText("");
        }
        if (SearchAnimManager.getInstance().isSearching()) {
            rootView.setBackgroundColor(0);
            SearchAnimManager.getInstance().exitSearch().addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    finish();
                    overridePendingTransition(0, 0);
                    SearchAnimManager.getInstance().reset();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Runs on every resume. The background step builds one list per AppItemType, so the outer list
     * always has as many entries as the enum has values. Call and WhatsApp types that are not
     * enabled get empty placeholders. onPostExecute runs on the main thread, swaps the data in
     * under resultLock, then reapplies the current query and refreshes.
     */
    public void loadSearchData() {
        new AsyncTask<Void, Long, ArrayList<ArrayList<RecorderItem>>>() {
            @Override
            protected ArrayList<ArrayList<RecorderItem>> doInBackground(Void... arg0) {
                ArrayList<ArrayList<RecorderItem>> items = new ArrayList<>();
                for (RecorderItem.AppItemType appType : RecorderItem.AppItemType.values()) {
                    switch (appType) {
                        case APPITEM_CALL:
                            if (!ServerConfigUtil.getInstance().isCallerRecordEnabled()) {
                                items.add(new ArrayList<RecorderItem>());
                                // The placeholder is already added, so continue skips the query
                                // below.
                                continue;
                            }
                            break;
                        case APPITEM_WHATSAPP:
                            if (!ServerConfigUtil.getInstance().isWhatsappRecordEnabled()) {
                                items.add(new ArrayList<RecorderItem>());
                                continue;
                            }
                            break;
                        default:
                            break;
                    }
                    items.add(RecordingFileUtils.queryRecordings(getBaseContext(), appType));
                }
                return items;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
            }

            @Override
            protected void onPostExecute(ArrayList<ArrayList<RecorderItem>> items) {
                Log.d("RecordItemSearchActivity", "onPostExecute: " + items.size());
                synchronized (resultLock) {
                    if (null != allItems) {
                        // Clears the old outer list before replacing it.
                        allItems.clear();
                    }
                    allItems = items;
                }
                reapplyQuery();
                refreshPage();
            }
        }.execute((Void[]) null);
    }

    /**
     * Copies the history under the lock and writes it outside the lock. commit writes
     * synchronously, under key "searchtext_key" in the "history_key" preferences file.
     */
    public void persistSearchHistory() {
        JSONArray jsonArray = new JSONArray();
        synchronized (historyLock) {
            for (String item : searchHistory) {
                jsonArray.put(item);
            }
        }
        try {
            SharedPreferences.Editor sharedata = searchPrefs.edit();
            sharedata.putString("searchtext_key", jsonArray.toString());
            sharedata.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves an entry to the front, removing any exact, case-sensitive duplicate first. Example:
     * [a, b, c] plus "b" gives [b, a, c]. With ten entries, a new one makes eleven and index 10,
     * the oldest, is dropped. Nothing is persisted here; that happens on pause, on clearing
     * history, or on release.
     */
    private void saveSearchHistory(String entry) {
        if (TextUtils.isEmpty(entry)) {
            return;
        }
        synchronized (historyLock) {
            for (int j = 0; j < searchHistory.size(); j++) {
                if (searchHistory.get(j).equals(entry)) {
                    searchHistory.remove(j);
                    break;
                }
            }
            searchHistory.add(0, entry);
            if (searchHistory.size() > 10) {
                searchHistory.remove(10);
            }
        }
    }

    /**
     * Reapplies the history guideline percent and paddings from resources, so orientation-specific
     * resource values take effect after a rotation.
     */
    @Override
    protected void updateOrientation(boolean orientation) {
        super.updateOrientation(orientation);
        androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
        constraintSet.clone(historyContainer);
        constraintSet.setGuidelinePercent(R.id.history_guideline, RecorderUtils.getFloatResource(R.dimen.history_guideline_percent));
        constraintSet.applyTo(historyContainer);
        historyTitle.setPadding(getResources().getDimensionPixelSize(R.dimen.history_title_padding), 0,
                0, 0);
        clearHistoryButton.setPadding(0, 0,
                getResources().getDimensionPixelSize(R.dimen.history_clear_padding),
                0);
        int listPadding = getResources().getDimensionPixelSize(R.dimen.history_list_padding);
        historyList.setPadding(listPadding, 0, listPadding, 0);
    }

    /**
     * A missing key falls back to "[]" and gives an empty list. If parsing fails partway, the
     * entries read so far are kept.
     */
    public ArrayList<String> loadSearchHistory() {
        ArrayList<String> history = new ArrayList<String>();
        try {
            JSONArray jsonArray =
                    new JSONArray(searchPrefs.getString("searchtext_key", "[]"));
            for (int i = 0; i < jsonArray.length(); i++) {
                history.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return history;
    }

    /**
     * Back is ignored while a search animation runs. In selection mode it leaves selection mode;
     * otherwise it exits the search.
     */
    @Override
    public void onBackPressed() {
        if (SearchAnimManager.getInstance().isAnimating()) {
            return;
        }
        if (resultAdapter.isSelectionMode()) {
            resultAdapter.exitSelectionMode();
        } else {
            searchEditText.clearFocus();
            exitSearch();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("RecordItemSearchActivity", "onResume: ");
        // The load is asynchronous, so the refreshPage right after shows the current state before
        // the new data arrives.
        loadSearchData();
        refreshPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finishIfNeeded();
        // If onPause already released resources, this call returns early.
        releaseResources();
    }

    @Override
    protected void onPause() {
        super.onPause();
        persistSearchHistory();
        SearchAnimManager.enabled = false;
        // When the activity is finishing, resources are released here, before onDestroy.
        finishIfNeeded();
        if (isFinishing()) {
            releaseResources();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Text and selection bounds are saved so onRestoreInstanceState can put both back.
        outState.putString("key_txt", searchEditText.getText().toString());
        outState.putInt("key_start", searchEditText.getSelectionStart());
        outState.putInt("key_end", searchEditText.getSelectionEnd());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        searchBar.Q(savedInstanceState.getString("key_txt"), false);
        // The selection is restored after the text call, using the saved start and end.
        searchEditText.setSelection(savedInstanceState.getInt("key_start"),
                savedInstanceState.getInt("key_end"));
    }
}
