/*
 * Runs the search screen: an AutoCompleteTextView in the action bar, a tabbed ViewPager of
 * results, and a history fragment shown while no search is active. Each edit goes to
 * afterTextChanged, which starts a SuggestionFetchTask that installs a new drop-down adapter when
 * it finishes. A tapped suggestion, a history item, the keyboard search action, page scrolling and
 * a "term" intent extra all lead to performSearch, which screens the query and passes it to
 * SearchPagerAdapter. The Integer tag on searchInput is shared state that lets code set text
 * without fetching suggestions. onCreate finds tabStrip before setupPager and handles the launch
 * intent last, once pagerAdapter exists.
 */
package com.jaltavik.musiccloud.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.fragments.SystemPlaylistsFragment;
import com.music.mp3cloud.R;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.AppUtils;
import unnamed.AutocompleteAdapter;
import unnamed.ClearHistoryDialog;
import unnamed.HttpFetcher;
import unnamed.SearchHistoryFragment;
import unnamed.SearchPagerAdapter;
import unnamed.SongActions;

public class SearchActivity extends BaseActivity implements
        SearchHistoryFragment.SearchHistoryListener, TextWatcher, SystemPlaylistsFragment.Listener {
    /**
     * First item of menu_search, set in onCreateOptionsMenu. It stays null until the menu is
     * created, which is why afterTextChanged checks it before showing it for non-blank input or
     * hiding it for blank input.
     */
    private MenuItem searchMenuItem;

    private ViewPager pager;
    private SearchPagerAdapter pagerAdapter;
    private RelativeLayout pagerParentLayout;

    /**
     * Latest suggestion texts, replaced on each finished fetch. It starts empty so it is never
     * null.
     */
    private String[] suggestions = new String[]{};
    private AutocompleteAdapter suggestionAdapter;

    private SearchHistoryFragment historyFragment;
    private PagerSlidingTabStrip tabStrip;

    /**
     * Its tag holds an Integer that acts as a suggestion switch: 1 lets afterTextChanged fetch,
     * and -1 blocks fetching while code sets the text. afterTextChanged unboxes the tag, so it
     * must be set before the first text change.
     */
    public AutoCompleteTextView searchInput;

    /**
     * Searches for the tapped suggestion. Items after the first keep the leading space left by the
     * split in updateSuggestions, and performSearch trims it, so " abd" is searched as "abd".
     */
    class SuggestionClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String term = (String) parent.getItemAtPosition(position);
            performSearch(term);
        }
    }

    class HideKeyboardTask implements Runnable {
        @Override
        public void run() {
            AppUtils.hideKeyboard(SearchActivity.this);
        }
    }

    /**
     * Posts to the main looper, so the keyboard is hidden on the UI thread 600 ms after the call.
     * Each call creates its own Handler and posts a new task.
     */
    private void hideKeyboardDelayed() {
        new Handler(Looper.getMainLooper()).postDelayed(new HideKeyboardTask(), 600);
    }

    /**
     * Anchors a popup of menu_search_inner at the action_search_menu view. The click listener does
     * not look at which item was picked: any click opens ClearHistoryDialog for the history
     * fragment and the input. Returning false leaves the click unconsumed.
     */
    private void showSearchMenu() {
        PopupMenu popup = new PopupMenu(getContextSelf(), findViewById(R.id.action_search_menu));
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_search_inner, popup.getMenu());
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ClearHistoryDialog.create(historyFragment, searchInput).createDialog(SearchActivity.this).show();

                return false;
            }
        });
    }

    /**
     * Screens the query in a fixed order: the history fragment is removed, then come the network
     * check, null or blank input, the blocked list, "dev_mode", and finally the search. The
     * history fragment is removed first, so it is gone even when a later check returns early.
     */
    private void performSearch(String query) {
        historyFragment.removeFromActivity(this);

        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getApplicationContext(), getApplicationContext().getString(R.string.MainPage_NoInternetConnetion));
            return;
        }

        if (query == null) {
            return;
        }

        // Trimmed before the blank check, so "   " counts as empty and nothing is searched.
        query = query.trim();

        if (query.isEmpty()) {
            return;
        }

        // Blocked strings are read as a JSON array and compared exactly with the lowercased,
        // trimmed query, so stored entries match only if they are lowercase. For example, with
        // ["foo"] stored, the query "Foo " becomes "foo" and matches, so the tabs are refreshed
        // and no search runs. Text that is not valid JSON is printed and the search continues.
        String stringBlock = DataHolder.getBlockedStrings(this);
        if (!stringBlock.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(stringBlock);
                for (int i = 0;i<jsonArray.length();i++){
                    if (jsonArray.get(i).toString().equals(query.toLowerCase().trim())){
                        pagerAdapter.refreshFragments();
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (pagerAdapter == null) {
            return;
        }

        // Lowercasing before the comparison means "DEV_MODE" also refreshes songs through
        // SongActions instead of searching.
        query = query.toLowerCase();
        if (query.equals("dev_mode")){
            SongActions.refreshSongs(getContextSelf());
            return;
        }
        // searchTab gets the lowercased query and the index of the page now shown. searchTracks
        // gets the same query passed through AppUtils.capitalizeWords. The results layout is made
        // visible only after both calls.
        pagerAdapter.searchTab(query.trim(), getContextSelf(), pager.getCurrentItem());
        pagerAdapter.searchTracks(AppUtils.capitalizeWords(query));
        pagerParentLayout.setVisibility(View.VISIBLE);

        // hide drop down list with suggestions
        searchInput.dismissDropDown();

        // hide keyboard with a delay
        hideKeyboardDelayed();
        // move focus to the pager layout
        pagerParentLayout.requestFocus();
    }

    /**
     * Runs after every edit, including setText from code. A trimmed term of one character only
     * shows the menu item. Two or more characters also start a fetch when the tag is positive. For
     * example, "a" fetches nothing and "ab" fetches. Blank input hides the item.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        String term = editable.toString().trim();
        if (term.length() > 0) {
            if (searchMenuItem != null) {
                searchMenuItem.setVisible(true);
            }
            // suggestions are only requested while the tag is positive
            if (term.length() > 1 && (Integer) searchInput.getTag() > 0) {
                new SuggestionFetchTask().execute(new String[]{term});
            }
        } else if (searchMenuItem != null) {
            searchMenuItem.setVisible(false);
        }
    }

    /**
     * Raw AsyncTask: doInBackground runs fetchSuggestions off the UI thread, and onPostExecute
     * passes the joined string to updateSuggestions on the UI thread. Each qualifying edit starts
     * a new task.
     */
    class SuggestionFetchTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchSuggestions((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            updateSuggestions((String) result);
        }

        /**
         * Expects a JSON array whose element 1 is an array of arrays with the text first. For
         * example, ["q",[["abc",0],["abd",0]]] gives "abc, abd". Html.fromHtml decodes entities in
         * each item. A null body, an HTML page or any other body that is not such an array
         * becomes "".
         */
        protected String fetchSuggestions(String... term) {
            String body = "";
            try {
                ArrayList<String> suggestions = new ArrayList<String>();
                // The term is URL-encoded with the charset name "UTF8" and appended to
                // AppUtils.SUGGEST_URL. If fetching or encoding throws, the outer catch logs it
                // and body stays "".
                body = HttpFetcher.fetchBody(AppUtils.SUGGEST_URL + URLEncoder.encode(term[0], "UTF8"));

                if (body == null) {
                    body = "";
                }

                try {
                    if (!body.isEmpty() && !body.startsWith("<!DOCTYPE")) {
                        JSONArray items = new JSONArray(body).getJSONArray(1);
                        for (int i = 0; i < items.length(); i++) {
                            suggestions.add(Html.fromHtml(items.getJSONArray(i).getString(0)).toString());
                        }

                        // Suggestions are joined with ", " and later split on ",". A suggestion
                        // that itself contains a comma therefore shows as two drop-down items.
                        body = TextUtils.join(", ", suggestions);
                    } else {
                        body = "";
                    }
                } catch (Exception e) {
                    Log.e("Search activity", "Error requesting suggestions", e);
                    body = "";
                }

            } catch (Throwable t) {
                Log.e("Search activity", "Error requesting suggestions", t);
            }


            return body;
        }

        public void updateSuggestions(String body) {
            // suggestions and the adapter are replaced together; SuggestionClickListener reads the
            // tapped item from the list, which may be filtered. fetchSuggestions joins with ", ",
            // so "abc, abd" splits into "abc" and " abd".
            suggestions = body.split(",");
            if (suggestions.length > 0) {
                // A new adapter is built for each result and replaces the old one on the input,
                // instead of updating the old one in place.
                suggestionAdapter = new AutocompleteAdapter(getContextSelf(), R.layout.autocomplete_list_item, suggestions);
                searchInput.setAdapter(suggestionAdapter);
                suggestionAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns this activity as a Context
     *
     * @return this activity
     */
    private Context getContextSelf() {
        return this;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The adapter is created before the pager is looked up, so pagerAdapter is set even when
     * search_pager is not found. Tab binding and styling run only when a pager exists. tabStrip
     * must already be assigned, since setViewPager is called on it.
     */
    protected void setupPager() {
        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), getContextSelf());

        pager = (ViewPager) findViewById(R.id.search_pager);

        if (pager != null) {
            pager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(pager);
            // The listener goes on the tab strip, which was bound to the pager just above. It
            // re-runs the search while pages scroll.
            tabStrip.setOnPageChangeListener(new SearchActivity.PageChangeListener());

            tabStrip.setIndicatorColor(Color.parseColor(getString(R.string.yellow_color)));
            tabStrip.setUnderlineColor(Color.parseColor(getString(R.string.base_blue_color)));

            tabStrip.setUnderlineHeight(1);
            tabStrip.setIndicatorHeight(8);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        pagerParentLayout = (RelativeLayout) findViewById(R.id.search_pager_parent_layout);

        historyFragment = SearchHistoryFragment.newInstance();

        // Passing only DISPLAY_SHOW_CUSTOM to setDisplayOptions clears the other display flags.
        // The action bar then shows the inflated autocomplete view instead of the title.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        getSupportActionBar().setCustomView(inflator.inflate(R.layout.action_bar_autocomplete, null));

        // Looked up from the activity after the custom view is attached to the action bar.
        searchInput = (AutoCompleteTextView) findViewById(R.id.action_bar_auto_complete_view);
        // Tag 1 is set before the TextWatcher is attached, so afterTextChanged always finds an
        // Integer to unbox.
        searchInput.setTag(1);

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // if focus is lost hide keyboard after 600 milliseconds
                    hideKeyboardDelayed();
                }
            }
        });

        searchInput.setBackgroundColor(Color.parseColor(getContextSelf().getString(R.string.base_blue_color)));

        // attach TextWatcher instance to the searchInput instance
        searchInput.addTextChangedListener(this);

        // add keyboard search OnEditorActionListener
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String term = searchInput.getText().toString();
                // Accepts IME_ACTION_SEARCH (3) and any higher action id, such as SEND (4), NEXT
                // (5) or DONE (6). The untrimmed text must be at least two characters long. When
                // it returns false, the default editor handling runs.
                if (actionId >= EditorInfo.IME_ACTION_SEARCH && term.length() > 1) {
                    performSearch(term);
                    return true;
                }

                return false;
            }
        });

        findViewById(R.id.back_home_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.back_home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // close the activity
                finish();
            }
        });

        // add suggestion click listener
        searchInput.setOnItemClickListener(new SuggestionClickListener());
        searchInput.setHintTextColor(Color.parseColor("#FF99CCDD"));

        // limit input length to 50 chars
        searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.search_tabs);
        tabStrip.setShouldExpand(true);
        setupPager();
        if (getIntent() != null) {
            onNewIntent(getIntent());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_search, menu);
        searchMenuItem = menu.getItem(0);

        // hide the first menu item while the search input is empty
        if (searchInput == null || (searchInput != null && searchInput.getText().toString().isEmpty())) {
            searchMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The -1 tag around setText makes afterTextChanged skip the fetch, so no suggestion drop-down
     * opens for a term that is searched right away.
     */
    @Override
    public void onHistoryItemSelected(String query) {
        // disable suggestions while the text is set
        searchInput.setTag(-1);
        searchInput.setText(query);
        // re-enable suggestions
        searchInput.setTag(1);

        performSearch(query);
    }

    /**
     * Called from onCreate as well as for later intents, and setIntent keeps getIntent current.
     * With a "term" extra, the input is filled without suggestions and searched later. Other
     * extras show the history fragment and, if selectedIndex is above 0, move to that tab. Without
     * extras, the keyboard opens.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().getString("term") != null) {
                pagerAdapter.refreshFragments();
                final String term = intent.getExtras().getString("term");
                searchInput.setTag(-1);
                searchInput.setText(term);
                searchInput.setTag(1);
                // The Handler is created on the main thread and runs the search 500 ms later. By
                // then pager.setCurrentItem(0) below has switched to the first tab, so searchTab
                // receives index 0. After the run, the handler's queue is cleared.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performSearch(term.toLowerCase());
                        handler.removeCallbacksAndMessages(null);
                    }
                }, 500);
                pager.setCurrentItem(0);
                hideKeyboardDelayed();
            } else {
                historyFragment.addToActivity(this);
                if (intent.getExtras().getInt("selectedIndex") > 0) {
                    pager.setCurrentItem(intent.getExtras().getInt("selectedIndex"));
                }

            }
        } else {
            AppUtils.showKeyboard(searchInput, getApplicationContext());
        }
    }

    /**
     * Clearing the text hides the menu item through afterTextChanged. The adapter is recreated if
     * it is missing, its fragments are reset and refreshed, and the history fragment comes back
     * with the keyboard open. Every item is also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear_text:
                searchInput.setText("");
                if (pagerAdapter == null) {
                    pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), getContextSelf());
                }
                pagerAdapter.resetFragments();
                AppUtils.showKeyboard(searchInput, getApplicationContext());
                historyFragment.addToActivity(this);
                pagerAdapter.refreshFragments();
                break;

            case R.id.action_search_menu:
                showSearchMenu();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * onPageScrolled fires many times during a swipe. While the input holds text, each call runs
     * performSearch again with the page index the pager reports at that moment.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        public PageChangeListener() {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (!searchInput.getText().toString().isEmpty()) {
                performSearch(searchInput.getText().toString());
            }
        }

        @Override
        public void onPageSelected(int position) {
        }

    }


}
