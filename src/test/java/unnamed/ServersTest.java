/*
 * These tests run the app's sync service and its genre, playlist and search code under Robolectric
 * against a local server whose rows the tests edit in place. Each test starts with an empty Realm.
 * Any served row a test changes is put back in a finally block, so later tests see the original
 * data. Work that finishes later is awaited in one of two ways: by polling with
 * TestSupport.waitFor, or by idling the main looper. The lookup helpers open and close a Realm on
 * every call rather than keeping one open across those waits.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;

import com.jaltavik.musiccloud.TestSupport;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Genre;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.Song;
import com.jaltavik.musiccloud.services.ApiSynchronizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The back-end and music-API data paths (genres sync, genre playlists, genre search) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The server comes from TestSupport, and the Realm is emptied so that rows stored by an
        // earlier test cannot satisfy this test's waits.
        server = TestSupport.server();
        TestSupport.clearRealm();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns null when no genre has this uid yet, which the playlist test uses as its "not synced
     * yet" signal.
     */
    private static Genre genre(String uid) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(Genre.class).equalTo("uid", uid).findFirst();
        }
    }

    private static int genreCount() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(Genre.class).findAll().size();
        }
    }

    @Test
    public void periodicSyncStoresTheServedGenresAndUpdatesAChangedOne() throws Exception {
        // The controller is kept so the service can be destroyed later in this test.
        ServiceController<ApiSynchronizer> synchronizer = TestSupport.sync();
        // The first round stores its rows later, so the test polls until all four served genres
        // are in the store.
        TestSupport.waitFor(() -> genreCount() == 4);
        Genre rock = genre("12");
        assertEquals("Rock", rock.getName());
        assertEquals("2", rock.getTotal());
        assertEquals("rock", rock.getImage());
        assertEquals("2024-03-02T10:00:00", rock.getLastModification());
        assertEquals("Jazz", genre("13").getName());
        assertEquals("3", genre("13").getTotal());

        // The back-end changes Rock; the next round, once the last sync is stale, updates the stored row in place.
        StandInServer.GenreRow served = server.genres().get(1);
        // These original values are saved so the finally block can restore them for the other
        // tests that share the server.
        String name = served.name, image = served.image, modified = served.lastModification;
        try {
            served.name = "Hard Rock";
            served.image = "hard-rock";
            served.lastModification = "2024-07-01T10:00:00";
            // Resetting the sync time makes refreshIfStale start a round now instead of waiting
            // for the sync period.
            DataHolder.resetSyncTime(context);
            DataHolder.getSyncManager().refreshIfStale();
            // The poll waits on the changed modification value; the name and image are checked
            // only after it matches.
            TestSupport.waitFor(() -> "2024-07-01T10:00:00".equals(genre("12").getLastModification()));
            assertEquals("Hard Rock", genre("12").getName());
            assertEquals("hard-rock", genre("12").getImage());
            // The count stays at four, which shows the change updated the existing row rather than
            // adding a new one.
            assertEquals(4, genreCount());
        } finally {
            served.name = name;
            served.image = image;
            served.lastModification = modified;
        }

        // Once the service is destroyed, no round runs when the next one is due.
        synchronizer.destroy();
        // With the store emptied, any round that still ran would bring the count back above zero.
        TestSupport.clearRealm();
        DataHolder.resetSyncTime(context);
        // Advances the main looper to one second past the account sync period, the point at which
        // the next round would be due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(DataHolder.getAccountSyncSeconds(context) + 1));
        // Gives about 2 s of real time (50 × 40 ms) and idles the looper after each sleep, so work
        // posted from other threads would still land before the check.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, genreCount());
    }

    /**
     * Keeps the playlists in the order given, so the string checks also test that order.
     */
    private static List<String> names(List<Playlist> playlists) {
        List<String> names = new ArrayList<>();
        for (Playlist playlist : playlists) {
            names.add(playlist.getName());
        }
        return names;
    }

    @Test
    public void genrePlaylistsAreFetchedOnceThenServedFromTheStore() throws Exception {
        TestSupport.sync();
        TestSupport.waitFor(() -> genre("11") != null);
        List<List<Playlist>> received = new ArrayList<>();
        // The callback may be called more than once, so received::add collects each delivery and
        // its size counts them.
        genre("11").getAllPlaylists(context, received::add);
        TestSupport.waitFor(() -> received.size() == 1);
        assertEquals("[Pop Essentials, Sunny Pop]", names(received.get(0)).toString());
        assertEquals("320", received.get(0).get(0).getLike());

        // Stored now: the second call answers at once from the store.
        received.clear();
        genre("11").getAllPlaylists(context, received::add);
        // No wait comes before this check, so a size of 1 shows the stored answer was delivered
        // during the call itself.
        assertEquals(1, received.size());
        assertEquals("[Pop Essentials, Sunny Pop]", names(received.get(0)).toString());

        // The back-end now files the stored Pop Essentials under Rock: Rock lists it too.
        StandInServer.PlaylistRow popEssentials = server.playlists().get(0);
        try {
            popEssentials.genre = "12";
            received.clear();
            genre("12").getAllPlaylists(context, received::add);
            // Rock's playlists are not stored yet, so this call fetches them and delivers later.
            TestSupport.waitFor(() -> received.size() == 1);
            assertEquals("[Garage Nights, Pop Essentials, Rock Anthems]", names(received.get(0)).toString());
        } finally {
            popEssentials.genre = "11";
        }
    }

    @Test
    public void theSyncStoresTheUsersPlaylistsOnceAndLeavesADeletedOneDeleted() throws Exception {
        // Nothing is awaited after the sync starts, so the user's playlists must already be stored
        // when TestSupport.sync returns.
        TestSupport.sync();
        try (Realm realm = Realm.getDefaultInstance()) {
            List<Playlist> mine = realm.where(Playlist.class).equalTo("type", "USER").notEqualTo("status", "DELETE").findAll();
            assertEquals("[Road Trip, My Favourites]", names(mine).toString());
            assertEquals(3, mine.get(0).totalSongs());
            assertEquals("Amber Lane - Paper Moons", mine.get(1).getSongs().get(0).getTitle());
            // delete() keeps the row. The checks below still count it among the USER playlists but
            // leave it out by its DELETE status.
            mine.get(0).delete();
        }

        // The next round, as ApiSynchronizer runs it half an hour on, adds nothing.
        DataHolder.resetSyncTime(context);
        DataHolder.getSyncManager().refreshIfStale();
        try (Realm realm = Realm.getDefaultInstance()) {
            // Two rows means the deleted Road Trip and My Favourites; if the round had re-added
            // Road Trip, there would be three.
            assertEquals(2, realm.where(Playlist.class).equalTo("type", "USER").count());
            assertEquals("[My Favourites]", names(realm.where(Playlist.class).equalTo("type", "USER").notEqualTo("status", "DELETE").findAll()).toString());
            assertEquals(5, realm.where(Song.class).findAll().size());
        }
    }

    /**
     * loadSongs runs on the test thread and returns the songs directly, and their titles are kept
     * in the order given.
     */
    private List<String> search(String query) {
        List<String> titles = new ArrayList<>();
        for (Song song : new SoundCloudSearchLoader(query, context).loadSongs()) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    @Test
    public void trackSearchSendsGenreWordsAsGenre() {
        // "jazz" is one of the genre keywords, so it matches the tracks' genre, not their titles.
        assertEquals("[marlo vance - blue smoke, marlo vance - midnight brass, nova hale - velvet rain]", search("jazz").toString());
    }
}
