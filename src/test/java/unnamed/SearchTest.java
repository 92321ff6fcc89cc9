/*
 * Robolectric tests for the search tab: the autocomplete suggestions, track and playlist results,
 * the saved search terms, blocked terms, and the broadcast that reopens search with a given title.
 * setUp clears Realm and two stored preferences, hands a new MusicService to DataHolder, builds
 * MainActivity, selects the search item, and waits until the fragment tagged Search_Fragment is
 * present and its history fragment is resumed. Tests type into the action bar's
 * AutoCompleteTextView and fire the search action, then read results from the pager adapter's
 * pages (page 0 tracks, page 1 playlists) or from the history list, waiting each time because
 * results arrive later. titles turns any adapter's items into their shown text, which is what most
 * assertions compare.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.a21buttons.bottomnavigationview.widget.BottomNavigationView;
import com.jaltavik.musiccloud.MainActivity;
import com.jaltavik.musiccloud.TestSupport;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.SearchHistoryItem;
import com.jaltavik.musiccloud.entities.Song;
import com.jaltavik.musiccloud.fragments.SystemPlaylistsFragment;
import com.jaltavik.musiccloud.fragments.SystemTracksListFragment;
import com.jaltavik.musiccloud.services.MusicService;
import com.jaltavik.musiccloud.ui.SystemSongsActivity;
import com.music.mp3cloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * These fields are set in setUp and shared by the whole test. When a broadcast replaces the
     * search fragment, search still points to the old one, which is why hearMoreVersions looks the
     * fragment up again.
     */
    private MainActivity activity;
    private SearchFragment search;
    private AutoCompleteTextView input;
    private ServiceController<MusicService> player;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.clearRealm();
        // Removing the blocked terms and the last searched term keeps values stored by one test
        // out of the next. commit() writes synchronously, so the removal is done before the
        // activity is built.
        prefs().edit().remove("BlockedStringsArray").remove("SearchedTerm").commit();
        player = Robolectric.buildService(MusicService.class).create();
        DataHolder.setMusicService(player.get());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.search_item);
        // The history fragment must be resumed, not just added, because the tests later rely on it
        // being removed and coming back.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Search_Fragment") instanceof SearchFragment
                && history() != null && history().isResumed());
        search = (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("Search_Fragment");
        input = activity.findViewById(R.id.action_bar_auto_complete_view);
    }

    /** A service left playing would keep broadcasting its position to the next test's screens. */
    @After
    public void stopPlayer() {
        player.destroy();
    }

    private static android.content.SharedPreferences prefs() {
        // MyPreferences is the preference file that holds BlockedStringsArray and SearchedTerm.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    private SearchHistoryFragment history() {
        // Found by its container id. It is null while the history fragment is removed, which the
        // tests use to tell that results are showing instead.
        return (SearchHistoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.history_layout);
    }

    private ListView tracksList() {
        // Page 0 of the search pager is the track list fragment; its list and adapter are read
        // straight from the pager adapter's item.
        return ((SystemTracksListFragment) search.searchPagerAdapter.getItem(0)).getListView();
    }

    private ListAdapter tracks() {
        return tracks(search);
    }

    private static ListAdapter tracks(SearchFragment search) {
        return ((SystemTracksListFragment) search.searchPagerAdapter.getItem(0)).getListAdapter();
    }

    /**
     * Sets the text and fires IME_ACTION_SEARCH on the view, the same path as the keyboard's
     * search key; it does not wait for results.
     */
    private void searchFor(String term) {
        input.setText(term);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Maps each item by its type: a Song to its title, a Playlist to its name, a SearchHistoryItem
     * to its text, and anything else to String.valueOf. A null adapter gives an empty list, so
     * waits on the size see 0 instead of throwing.
     */
    private static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            titles.add(item instanceof Song ? ((Song) item).getTitle() : item instanceof Playlist ? ((Playlist) item).getName()
                    : item instanceof SearchHistoryItem ? ((SearchHistoryItem) item).getText() : String.valueOf(item));
        }
        return titles;
    }

    @Test
    public void typingTwoLettersShowsTheServedSuggestions() throws Exception {
        input.requestFocus();
        input.setText("bl");
        // Robolectric's windows report GONE, so the dropdown itself never opens here: the served
        // suggestions are read from the adapter the dropdown shows.
        TestSupport.waitFor(() -> input.getAdapter() != null);
        assertEquals(Arrays.asList("Blue Ferns", "Blue Smoke"), titles(input.getAdapter()));

        // typing on filters the shown suggestions, and each row shows its own filtered suggestion
        ListAdapter shown = input.getAdapter();
        input.setText("blue s");
        // The adapter kept from the first read is checked again because filtering changes its
        // count in place, from 2 to 1 for "blue s".
        TestSupport.waitFor(() -> shown.getCount() == 1);
        assertEquals("Blue Smoke", ((TextView) shown.getView(0, null, null).findViewById(R.id.text_item_id)).getText().toString());
    }

    @Test
    public void searchListsTheMatchingTracksAndATapPlaysOne() throws Exception {
        searchFor("amber");
        TestSupport.waitFor(() -> titles(tracks()).size() == 2);
        // The track titles come back in lower case and in the order they were served.
        assertEquals(Arrays.asList("amber lane - paper moons", "amber lane - golden hour"), titles(tracks()));

        // Tapping the second result plays it, so the current song's title becomes the second one.
        shadowOf(tracksList()).performItemClick(1);
        TestSupport.waitFor(() -> DataHolder.getCurrentSong() != null && "amber lane - golden hour".equals(DataHolder.getCurrentSong().getTitle()));
    }

    @Test
    public void theTermsAreSavedListedPickedDeletedAndCleared() throws Exception {
        // The first term has a trailing space. While results are shown, history() is null.
        searchFor("Amber ");
        TestSupport.waitFor(() -> titles(tracks()).size() == 2);
        searchFor("paper");
        TestSupport.waitFor(() -> titles(tracks()).size() == 1);
        assertTrue(history() == null);

        // Clearing the text brings the history fragment back and empties the tracks. The newest
        // term is listed first, and "Amber " is stored trimmed and in lower case, as "amber".
        shadowOf(activity).clickMenuItem(R.id.action_clear_text);
        TestSupport.waitFor(() -> history() != null && history().isResumed() && titles(tracks()).isEmpty());
        assertEquals(Arrays.asList("paper", "amber"), titles(history().getListAdapter()));

        // Picking the second entry puts "amber" back in the input and searches it again, which
        // moves it to the top of the next listing.
        shadowOf(history().getListView()).performItemClick(1);
        TestSupport.waitFor(() -> history() == null && titles(tracks()).size() == 2);
        assertEquals("amber", input.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_clear_text);
        // The wait needs two drawn child views, not just two adapter items, because the delete
        // button is reached through the drawn row at index 0.
        TestSupport.waitFor(() -> history() != null && history().isResumed() && history().getListView().getChildCount() == 2);
        assertEquals(Arrays.asList("amber", "paper"), titles(history().getListAdapter()));
        history().getListView().getChildAt(0).findViewById(R.id.history_delete_button).performClick();
        TestSupport.waitFor(() -> titles(history().getListAdapter()).equals(Arrays.asList("paper")));

        shadowOf(activity).clickMenuItem(R.id.action_search_menu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The first item of the search menu's popup opens a confirm dialog. Its positive button
        // clears every term, both from the list and from AppUtils.getSearchHistory().
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> titles(history().getListAdapter()).isEmpty());
        assertEquals(0, AppUtils.getSearchHistory().size());
    }

    @Test
    public void theHistoryKeepsTheTenLatestTermsWhenAnOldTermIsSearchedAgain() throws Exception {
        // There are twelve searches, with "paper" searched twice. The repeat moves "paper" to the
        // top instead of adding a copy, which leaves eleven distinct terms. The oldest, "golden",
        // is dropped from the ten that are kept.
        List<String> terms = Arrays.asList("paper", "golden", "satellite", "rust", "highway", "smoke", "midnight", "velvet", "neon", "pulse", "paper", "orbit");
        for (String term : terms) {
            searchFor(term);
            // Each wait ends only when its term is first in the history, so the terms are stored
            // one at a time and in order.
            TestSupport.waitFor(() -> !AppUtils.getSearchHistory().isEmpty() && term.equals(AppUtils.getSearchHistory().get(0).getText()));
        }
        shadowOf(activity).clickMenuItem(R.id.action_clear_text);
        TestSupport.waitFor(() -> history() != null && history().isResumed() && titles(history().getListAdapter()).size() == 10);
        assertEquals(Arrays.asList("orbit", "paper", "pulse", "neon", "velvet", "midnight", "smoke", "highway", "rust", "satellite"),
                titles(history().getListAdapter()));
    }

    @Test
    public void aServedBlockedTermShowsNoResults() throws Exception {
        // The sync round stores the user's blocked terms: "highway static", a catalogue title.
        TestSupport.sync();
        // The blocked term is searched with a leading space and mixed case, and it is still
        // treated as blocked. The "zzzz" search that follows gives no tracks either, and neither
        // search leaves a history entry. SearchedTerm turning to "zzzz" is how the test knows the
        // second search has run.
        searchFor(" HIGHWAY Static");
        searchFor("zzzz");
        TestSupport.waitFor(() -> "zzzz".equals(prefs().getString("SearchedTerm", "")));
        assertEquals(0, titles(tracks()).size());
        assertEquals(0, AppUtils.getSearchHistory().size());
    }

    @Test
    public void aSearchTheMusicApiRefusesShowsAnEmptyList() throws Exception {
        // rotateClientIds is called before the search. The refused search still records
        // SearchedTerm, and the track list gets one header view while holding no tracks.
        TestSupport.rotateClientIds();
        searchFor("amber");
        TestSupport.waitFor(() -> "amber".equals(prefs().getString("SearchedTerm", "")));
        TestSupport.waitFor(() -> tracksList().getHeaderViewsCount() == 1);
        assertEquals(0, titles(tracks()).size());
    }

    @Test
    public void thePlaylistsTabListsTheServedPlaylistsForTheTermAndARowOpensItsSongs() throws Exception {
        searchFor("amber");
        TestSupport.waitFor(() -> titles(tracks()).size() == 2);
        // Switching the pager to page 1 loads the playlists for the current term; four are served
        // for "amber".
        search.searchPager.setCurrentItem(1);
        SystemPlaylistsFragment playlists = (SystemPlaylistsFragment) search.searchPagerAdapter.getItem(1);
        TestSupport.waitFor(() -> titles(playlists.getListAdapter()).size() == 4);
        assertEquals(Arrays.asList("Pop Essentials", "Sunny Pop", "Top Hits", "Chill Picks"), titles(playlists.getListAdapter()));

        // A row's play button opens the playlist's songs screen with its tracks and length.
        playlists.getListAdapter().getView(0, null, playlists.getListView()).findViewById(R.id.system_playlist_play_all).performClick();
        SystemSongsActivity songsScreen = Robolectric.buildActivity(SystemSongsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView songs = songsScreen.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() - songs.getHeaderViewsCount() == 3);
        assertEquals("amber lane - paper moons", ((Song) songs.getAdapter().getItem(songs.getHeaderViewsCount())).getTitle());
        assertEquals("3 Tracks, 00:10:42", ((TextView) songsScreen.findViewById(R.id.playlist_header_summary)).getText().toString());

        // A search made on this tab lists the new term's playlists.
        searchFor("garage");
        TestSupport.waitFor(() -> titles(playlists.getListAdapter()).size() == 1);
        assertEquals(Arrays.asList("Garage Nights"), titles(playlists.getListAdapter()));

        // When the music API refuses the stored client ids, the songs screen shows its list again.
        TestSupport.rotateClientIds();
        playlists.getListAdapter().getView(0, null, playlists.getListView()).findViewById(R.id.system_playlist_play_all).performClick();
        ListView refused = Robolectric.buildActivity(SystemSongsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().findViewById(android.R.id.list);
        TestSupport.waitFor(() -> DataHolder.getCurrentSong() != null && "300005".equals(DataHolder.getCurrentSong().getUid()));
        TestSupport.waitFor(refused::isShown);
    }

    /**
     * Records the current search fragment, then sends the same broadcast the player sends. The
     * wait ends only when a different SearchFragment instance is resumed with exactly one track.
     * That new instance is returned, so callers should use it rather than the search field set in
     * setUp.
     */
    private SearchFragment hearMoreVersions(String title) throws Exception {
        Fragment before = activity.getSupportFragmentManager().findFragmentByTag("Search_Fragment");
        // What the player's "Hear more versions" sends.
        Intent intent = new Intent("change_tab_search");
        intent.putExtra("term", title);
        intent.putExtra("selectedIndex", 0);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        TestSupport.waitFor(() -> {
            Fragment now = activity.getSupportFragmentManager().findFragmentByTag("Search_Fragment");
            return now != before && now instanceof SearchFragment && now.isResumed() && titles(tracks((SearchFragment) now)).size() == 1;
        });
        return (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("Search_Fragment");
    }

    @Test
    public void hearMoreVersionsOpensTheSearchTabWithTheTitlesTracks() throws Exception {
        assertEquals(Arrays.asList("amber lane - paper moons"), titles(tracks(hearMoreVersions("Amber Lane - Paper Moons"))));

        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_home);
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Music_Fragment").isResumed());
        assertEquals(Arrays.asList("amber lane - golden hour"), titles(tracks(hearMoreVersions("Amber Lane - Golden Hour"))));
        assertEquals("Amber Lane - Golden Hour", ((AutoCompleteTextView) activity.findViewById(R.id.action_bar_auto_complete_view)).getText().toString());
    }
}
