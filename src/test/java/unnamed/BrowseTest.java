/*
 * Robolectric tests that drive the browse screens from the main screen and check both what the
 * lists show and the shared play state in DataHolder. Each test builds MainActivity, waits for a
 * list's adapter to fill, taps rows or buttons, and follows the started intent into the next
 * activity. setUp clears the Realm store, the play queue and the current song, and hands a newly
 * created MusicService to DataHolder; stopPlayer destroys it after the test. The helpers turn
 * fragment tags into ListViews, adapter positions into row views net of header rows, and menu
 * choices into direct listener calls, so every read of a row must come after a wait that has seen
 * its data arrive.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.a21buttons.bottomnavigationview.widget.BottomNavigationView;
import com.jaltavik.musiccloud.MainActivity;
import com.jaltavik.musiccloud.TestSupport;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.Song;
import com.jaltavik.musiccloud.services.MusicService;
import com.jaltavik.musiccloud.ui.SystemPlaylistActivity;
import com.jaltavik.musiccloud.ui.SystemSongsActivity;
import com.jaltavik.musiccloud.ui.WebviewActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.music.mp3cloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browse screens (J6-J15, J25) driven from the main screen against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * The service built for each test; setUp gives its instance to DataHolder so playback started
     * by the screens reaches it, and stopPlayer destroys it.
     */
    private ServiceController<MusicService> player;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.clearRealm();
        // Touch mode is set before any activity is built, so the screens start as they would after
        // a finger tap.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Clearing the static queue and current song keeps a song from an earlier test from
        // satisfying this test's waits on getCurrentSong() or getPlayQueue().
        DataHolder.setPlayQueue(null);
        DataHolder.setCurrentSong(null);
        // create() runs only the service's onCreate, without binding or starting it; the instance
        // is then handed to DataHolder.
        player = Robolectric.buildService(MusicService.class).create();
        DataHolder.setMusicService(player.get());
    }

    /** A service left playing would keep broadcasting its position to the next test's screens. */
    @After
    public void stopPlayer() {
        player.destroy();
    }

    /**
     * Builds a fully set-up MainActivity and selects a bottom navigation item. It then idles the
     * main looper so the fragment transaction posted by the tab switch has run before the caller
     * looks up fragments by tag.
     */
    private static MainActivity mainOnTab(int navigationId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(navigationId);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Looks up the fragment by its manager tag and returns its list. HistoryFragment and
     * FavoritesFragment keep theirs under R.id.songList and every other fragment under
     * android.R.id.list. A tag with no fragment leaves fragment null, so getView() throws
     * NullPointerException.
     */
    private static ListView list(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        boolean songList = fragment instanceof HistoryFragment || fragment instanceof FavoritesFragment;
        return fragment.getView().findViewById(songList ? R.id.songList : android.R.id.list);
    }

    /** The row view the list's adapter gives for an adapter position. */
    private static View row(ListView list, int position) {
        // Adapter positions include header rows, so the zero-based row index is shifted by
        // getHeaderViewsCount(); with one header, row(list, 2) asks the adapter for position 3.
        // Passing a null convertView makes the adapter build the view rather than reuse one.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int rowCount(ListView list) {
        // The result is -1 while the list has no adapter, so a wait such as rowCount(x) == 2 keeps
        // polling until the adapter is set; an adapter count of 3 with one header gives 2.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /**
     * Clicks the button so the app builds and shows its PopupMenu, then calls that popup's click
     * listener directly with the item that has the given id, skipping the menu UI. An id that is
     * not in the menu makes findItem return null, and the listener receives null.
     */
    private static void chooseMenuItem(View menuButton, int itemId) {
        menuButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().findItem(itemId);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    /**
     * Takes the next intent started by the given activity, asserts that it targets the expected
     * class, and builds and sets up that activity from it. Each call consumes one started intent,
     * so calls must follow the clicks that started them, in the same order; if no intent was
     * started, next is null and getComponent() throws.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void trendingTabListsTheServedPlaylists() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView trending = list(main, "fragment:0");
        // The playlists are not there when setup() returns, so the test waits on the row count
        // instead of asserting at once.
        TestSupport.waitFor(() -> rowCount(trending) == 2);
        View first = row(trending, 0);
        assertEquals("Top Hits", text(first, R.id.system_playlist_name));
        assertEquals("4 Tracks", text(first, R.id.system_playlist_total_tracks));
        assertEquals("Chill Picks", text(row(trending, 1), R.id.system_playlist_name));
    }

    @Test
    public void aGenreOpensItsPlaylistsSortedByTheChosenKey() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView genres = list(main, "fragment:1");
        TestSupport.waitFor(() -> rowCount(genres) == 4);
        assertEquals("Pop", text(row(genres, 0), R.id.category_name));
        // Clicking the first genre row starts SystemPlaylistActivity, which follow checks and
        // builds.
        genres.performItemClick(row(genres, 0), 0, 0);

        SystemPlaylistActivity pop = follow(main, SystemPlaylistActivity.class);
        ListView playlists = pop.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> rowCount(playlists) == 2);
        // newest first by default
        assertEquals("Sunny Pop", text(row(playlists, 0), R.id.system_playlist_name));

        // clickMenuItem calls the activity's options-item handler with this id. The list is
        // re-sorted but still holds 2 rows, so the wait polls the first row's name, not the count.
        shadowOf(pop).clickMenuItem(R.id.sort_by_playlist_name);
        TestSupport.waitFor(() -> "Pop Essentials".equals(text(row(playlists, 0), R.id.system_playlist_name)));
    }

    @Test
    public void playingASystemPlaylistFillsTheQueueAndOpensItsSongs() throws Exception {
        MainActivity main = pressPlayOnTopHits();
        SystemSongsActivity songsScreen = follow(main, SystemSongsActivity.class);
        ListView songs = songsScreen.findViewById(android.R.id.list);

        // The current song and the four rows arrive separately, so the wait covers both before
        // anything is read.
        TestSupport.waitFor(() -> DataHolder.getCurrentSong() != null && rowCount(songs) == 4);
        assertEquals(4, DataHolder.getPlayQueue().getTracks().size());
        assertEquals("300001", DataHolder.getCurrentSong().getUid());
        assertEquals("Top Hits", ((TextView) songsScreen.findViewById(R.id.playlist_header_title)).getText().toString());
        assertEquals("4 Tracks, 00:21:07", ((TextView) songsScreen.findViewById(R.id.playlist_header_summary)).getText().toString());
        assertEquals("Amber Lane - Paper Moons", text(row(songs, 0), R.id.song_title));
        // The view with id songsCounter holds the track's duration, 3:34 for the first row.
        assertEquals("3:34", text(row(songs, 0), R.id.songsCounter));

        // a tap on the third row plays the third song
        row(songs, 2).performClick();
        TestSupport.waitFor(() -> "300010".equals(DataHolder.getCurrentSong().getUid()));
    }

    @Test
    public void aSongsScreenLeftBeforeItsSongsArriveStillLetsThePlaylistPlay() throws Exception {
        // The controller is driven by hand instead of with setup(), so the screen never reaches
        // postCreate or visible() and is destroyed before its list fills. The 500 ms sleep lets
        // its song request start first. The final wait then shows that the first track, 300001,
        // still becomes current after onDestroy.
        MainActivity main = pressPlayOnTopHits();
        // The user goes back before the screen is drawn, while its songs are on their way.
        ActivityController<SystemSongsActivity> screen = Robolectric.buildActivity(SystemSongsActivity.class, shadowOf(main).getNextStartedActivity()).create().start().resume();
        Thread.sleep(500);
        screen.pause().stop().destroy();
        TestSupport.waitFor(() -> DataHolder.getCurrentSong() != null && "300001".equals(DataHolder.getCurrentSong().getUid()));
    }

    /**
     * Returns the uids of the play queue's tracks in queue order. getTracks() yields Objects, so
     * each one is cast to Song, and a null queue throws.
     */
    private static List<String> queueUids() {
        List<String> uids = new ArrayList<>();
        for (Object song : DataHolder.getPlayQueue().getTracks()) {
            uids.add(((Song) song).getUid());
        }
        return uids;
    }

    @Test
    public void playlistsSharingSongsEachPlayAllTheirSongsInOrderAndASelectedRowPlaysItsSong() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView genres = list(main, "fragment:1");
        TestSupport.waitFor(() -> rowCount(genres) == 4);
        // The second genre row, at position 1, opens the playlists screen that is followed next.
        genres.performItemClick(row(genres, 1), 1, 1);
        SystemPlaylistActivity rock = follow(main, SystemPlaylistActivity.class);
        ListView playlists = rock.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> rowCount(playlists) == 2);

        // "Garage Nights" (300005, 300004), then "Rock Anthems" (300004, 300005, 300006)
        row(playlists, 0).findViewById(R.id.system_playlist_play_all).performClick();
        TestSupport.waitFor(() -> DataHolder.getPlayQueue() != null);
        // The queue object from the first play-all is kept so the next wait can tell by identity
        // when the second play-all has replaced it. Both playlists contain 300004 and 300005, so
        // their contents alone would not show the change.
        PlaylistTracks garage = DataHolder.getPlayQueue();
        SystemSongsActivity garageScreen = follow(rock, SystemSongsActivity.class);
        TestSupport.waitFor(() -> rowCount(garageScreen.findViewById(android.R.id.list)) == 2);
        assertEquals("2 Tracks, 00:09:33", ((TextView) garageScreen.findViewById(R.id.playlist_header_summary)).getText().toString());

        row(playlists, 1).findViewById(R.id.system_playlist_play_all).performClick();
        TestSupport.waitFor(() -> DataHolder.getPlayQueue() != garage);
        assertEquals(Arrays.asList("300004", "300005", "300006"), queueUids());
        SystemSongsActivity anthems = follow(rock, SystemSongsActivity.class);
        ListView songs = anthems.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> rowCount(songs) == 3);
        // After header-menu item 1 is chosen, the queue is checked again and must hold the same
        // uids in the same order.
        chooseMenuItem(anthems.findViewById(R.id.playlist_header_menu), 1);
        assertEquals(Arrays.asList("300004", "300005", "300006"), queueUids());

        // selecting a row (the list counts its header row) plays that row's song, the last one too
        int headers = songs.getHeaderViewsCount();
        // performItemClick takes the list position, which counts header rows, while row() takes
        // the adapter position, which does not. With one header, the second song is clicked at
        // list position 2 and the third, the last row, at 3.
        songs.performItemClick(row(songs, 1), 1 + headers, 0);
        TestSupport.waitFor(() -> "300005".equals(DataHolder.getCurrentSong().getUid()));
        songs.performItemClick(row(songs, 2), 2 + headers, 0);
        TestSupport.waitFor(() -> "300006".equals(DataHolder.getCurrentSong().getUid()));
    }

    @Test
    public void aRadioItemPlays() throws Exception {
        // The dashboard tab hosts the fragment tagged Radio_Fragment; choosing item 1 from a
        // station row's action menu starts that station, with 300101 becoming current and two
        // tracks queued.
        MainActivity main = mainOnTab(R.id.navigation_dashboard);
        ListView radios = list(main, "Radio_Fragment");
        TestSupport.waitFor(() -> rowCount(radios) == 2);
        assertEquals("Night Owl Radio", text(row(radios, 0), R.id.system_playlist_name));
        chooseMenuItem(row(radios, 0).findViewById(R.id.system_playlist_rowActionButton), 1);

        TestSupport.waitFor(() -> DataHolder.getCurrentSong() != null);
        assertEquals("300101", DataHolder.getCurrentSong().getUid());
        assertEquals(2, DataHolder.getPlayQueue().getTracks().size());

        ListView songs = follow(main, SystemSongsActivity.class).findViewById(android.R.id.list);
        TestSupport.waitFor(() -> rowCount(songs) == 2);
        assertEquals("Night Owl Radio - Dawn Set", text(row(songs, 1), R.id.song_title));

        // a station the back-end no longer has (404) plays nothing, and the playing song goes on
        Song playing = DataHolder.getCurrentSong();
        // A Playlist is built in memory with uid 9999 and type RADIO, and StartPlayPlaylist(false)
        // asks for its tracks. settle() is called so that request can finish, or fail to, before
        // the current song is compared.
        new Playlist("9999", "", "Gone FM", "0", "0", "1", "", "0", "RADIO", 1).StartPlayPlaylist(false);
        TestSupport.settle();
        assertEquals(playing, DataHolder.getCurrentSong());
    }

    /** The stored row of a played song, flagged history. */
    private static Song played(String uid) {
        // Matches on both uid and the isHistory flag, so only the song's history row counts. The
        // result is null when no such row exists, which is what the waits and assertNull rely on.
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(Song.class).equalTo("uid", uid).equalTo("isHistory", true).findFirst();
        }
    }

    /** The main screen, where the trending tab's "Top Hits" (300001, 300004, 300010, 300007) got a tap on its play-all button. */
    private static MainActivity pressPlayOnTopHits() throws Exception {
        // Waits for both trending rows before tapping, so row 0 is the Top Hits playlist; the
        // songs screen it starts is left for the caller to follow.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView trending = list(main, "fragment:0");
        TestSupport.waitFor(() -> rowCount(trending) == 2);
        row(trending, 0).findViewById(R.id.system_playlist_play_all).performClick();
        return main;
    }

    /** Plays the trending tab's "Top Hits" with its play-all button; its songs screen's list. */
    private static ListView playTopHits() throws Exception {
        MainActivity main = pressPlayOnTopHits();
        ListView songs = follow(main, SystemSongsActivity.class).findViewById(android.R.id.list);
        // The wait ends only when all four rows are shown and 300001 has its history row, so
        // callers begin with the first track already played.
        TestSupport.waitFor(() -> rowCount(songs) == 4 && played("300001") != null);
        return songs;
    }

    @Test
    public void playedSongsAreInHistoryWhereATapPlaysOneAndTheMenuRemovesOne() throws Exception {
        // a tap on the second row of the playing playlist plays the second song
        row(playTopHits(), 1).performClick();
        // Tapping the second row plays 300004, which gets its own history row, so history now
        // holds two songs.
        TestSupport.waitFor(() -> played("300004") != null);

        // The notifications tab's fragment tagged fragment:0 is the history list. It is read at
        // once, with no wait, after mainOnTab has idled the looper.
        MainActivity main = mainOnTab(R.id.navigation_notifications);
        ListView history = list(main, "fragment:0");
        assertEquals(2, rowCount(history));
        assertEquals("Amber Lane - Paper Moons", text(row(history, 0), R.id.song_title));
        assertEquals("The Copper Tides - Rust And Thunder", text(row(history, 1), R.id.song_title));

        row(history, 0).performClick();
        TestSupport.waitFor(() -> "300001".equals(DataHolder.getCurrentSong().getUid()));

        // Item id 7 in the second history row's menu removes that entry: the list drops to one row
        // and the stored history row for 300004 is gone.
        chooseMenuItem(row(history, 1).findViewById(R.id.track_row_action_open_menu), 7);
        TestSupport.waitFor(() -> rowCount(history) == 1);
        assertNull(played("300004"));
    }

    @Test
    public void aSongMarkedFavouriteIsInFavourites() throws Exception {
        playTopHits();
        Song song = played("300001");
        MainActivity main = mainOnTab(R.id.navigation_notifications);
        View menuButton = row(list(main, "fragment:0"), 0).findViewById(R.id.track_row_action_open_menu);

        // "Find lyric", which the served user data turns on, opens the lyric page and leaves the favourite flag alone
        TestSupport.sync();
        // The favourite flag is read from the song loaded before the menu action. The lyric page
        // is started as an intent whose data URL ends in the artist and title path segments.
        chooseMenuItem(menuButton, 4);
        assertFalse(song.isFavorite());
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("Amber_Lane/song/Paper_Moons/"));

        // Item id 3 marks the song as a favourite. The favourites list, tagged fragment:1 in the
        // same activity, updates without the tab being reopened.
        chooseMenuItem(menuButton, 3);
        ListView favourites = list(main, "fragment:1");
        TestSupport.waitFor(() -> rowCount(favourites) == 1);
        assertEquals("Amber Lane - Paper Moons", text(row(favourites, 0), R.id.song_title));

        // and when the tab opens afresh
        ListView reopened = list(mainOnTab(R.id.navigation_notifications), "fragment:1");
        assertEquals(1, rowCount(reopened));
    }

    @Test
    public void aSongAddedToFavouritesFromASongsScreenOpenedAgainIsInFavourites() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView trending = list(main, "fragment:0");
        TestSupport.waitFor(() -> rowCount(trending) == 2);
        ListView songs = null;
        // The second trending playlist's songs screen is opened twice, each time from a new
        // play-all tap. Only the later screen's list is kept in songs, and the favourite is added
        // from that list.
        for (int open = 0; open < 2; open++) {
            row(trending, 1).findViewById(R.id.system_playlist_play_all).performClick();
            ListView shown = follow(main, SystemSongsActivity.class).findViewById(android.R.id.list);
            TestSupport.waitFor(() -> rowCount(shown) == 3);
            songs = shown;
        }
        chooseMenuItem(row(songs, 0).findViewById(R.id.track_row_action_open_menu), 3);

        ListView favourites = list(mainOnTab(R.id.navigation_notifications), "fragment:1");
        TestSupport.waitFor(() -> rowCount(favourites) == 1);
        assertEquals("Nova Hale - Velvet Rain", text(row(favourites, 0), R.id.song_title));
    }

    @Test
    public void myPlaylistsListsTheUsersPlaylistsNewestFirst() throws Exception {
        // Three USER playlists are written straight to Realm, with ids 1 to 3 and the last
        // constructor value 1 to 3, before the screen is built.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            realm.copyToRealm(new Playlist(1L, "Road", 1, "USER"));
            realm.copyToRealm(new Playlist(2L, "Gym", 2, "USER"));
            realm.copyToRealm(new Playlist(3L, "Sleep", 3, "USER"));
            realm.commitTransaction();
        }
        MainActivity main = mainOnTab(R.id.navigation_notifications);
        ((FavoritesPagerFragment) main.getSupportFragmentManager().findFragmentByTag("HFP_Fragment")).viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView mine = list(main, "fragment:2");
        assertEquals(3, rowCount(mine));
        // The first data row is Sleep, the playlist stored last with value 3, which shows that the
        // list is newest first.
        assertEquals("Sleep", ((Playlist) mine.getAdapter().getItem(mine.getHeaderViewsCount())).getName());
        // each reload leaves the shared Realm open, so the list still loads after many refreshes
        for (int i = 0; i < 200; i++) {
            // sendBroadcastSync delivers each intent at once on this thread, so all 200 reloads
            // have run before the count is checked.
            LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("refresh_playlists"));
        }
        assertEquals(3, Playlist.CountUserPlaylists());

        // the top playlist dropped at the bottom
        ((DragSortListView) mine).moveItem(0, 2);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rowCount(mine); i++) {
            names.add(((Playlist) mine.getAdapter().getItem(mine.getHeaderViewsCount() + i)).getName());
        }
        assertEquals(Arrays.asList("Gym", "Road", "Sleep"), names);
    }

    @Test
    public void theAboutListOpensTheTermsPage() throws Exception {
        MainActivity main = mainOnTab(R.id.more);
        ListView about = main.findViewById(R.id.about_list_view);
        // The terms row is found by looking up its string in the same array resource the about
        // list shows, so the test follows the resource order rather than a fixed index. If the
        // string were missing, indexOf would give -1 and getView would be asked for position -1.
        String terms = main.getString(R.string.AboutPage_LicensingInfo);
        int position = Arrays.asList(main.getResources().getStringArray(R.array.about_array)).indexOf(terms);
        about.performItemClick(about.getAdapter().getView(position, null, about), position, position);

        WebviewActivity page = follow(main, WebviewActivity.class);
        // The WebviewActivity's WebView is found as the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/terms.html", shadowOf(web).getLastLoadedUrl());
        // The asset is opened to show that terms.html exists in the assets. read() returns -1 for
        // an empty file, which fails the check.
        try (InputStream html = RuntimeEnvironment.getApplication().getAssets().open("terms.html")) {
            assertTrue(html.read() > 0);
        }
    }
}
