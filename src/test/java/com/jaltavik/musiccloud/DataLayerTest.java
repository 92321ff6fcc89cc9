/*
 * Checks the Realm-backed data layer under Robolectric. It covers the ten-entry search history,
 * the outright removal of a user playlist still NEW, and which served tracks SoundCloudParser
 * keeps. Each test starts from a cleared Realm with DataHolder's context and the
 * PlaylistRepository set up.
 */
package com.jaltavik.musiccloud;

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.SearchHistoryItem;
import com.jaltavik.musiccloud.entities.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import unnamed.AppUtils;
import unnamed.PlaylistRepository;
import unnamed.PlaylistSource;
import unnamed.SoundCloudParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Realm is cleared first, so rows left by an earlier test never count toward sizes here.
     */
    @Before
    public void setUp() {
        TestSupport.clearRealm();
        DataHolder.setAppContext(RuntimeEnvironment.getApplication());
        PlaylistRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Reduces the stored history to its texts so the assertions can look terms up.
     */
    private static List<String> history() {
        List<String> texts = new ArrayList<>();
        for (SearchHistoryItem item : AppUtils.getSearchHistory()) {
            texts.add(item.getText());
        }
        return texts;
    }

    @Test
    public void searchHistoryKeepsTenTermsAndEvictsTheOldest() {
        // Eleven padded terms are saved; the assertions expect them trimmed, with the first
        // evicted, leaving "term 2" to "term 11".
        for (int i = 1; i <= 11; i++) {
            AppUtils.saveSearchQuery(" term " + i + " ");
        }
        List<String> texts = history();
        assertEquals(10, texts.size());
        assertTrue(!texts.contains("term 1") && texts.contains("term 2") && texts.contains("term 11"));

        // The history must stay at ten entries after another save, whether or not the case-folded
        // duplicate of "term 5" is stored as new.
        AppUtils.saveSearchQuery("TERM 5");
        assertEquals(10, history().size());
    }

    /**
     * Stores a USER playlist with the given sync status in one transaction and returns the managed
     * row.
     */
    private static Playlist storeUserPlaylist(long id, String name, int position, PlaylistSource.SyncStatus status) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            Playlist playlist = realm.copyToRealm(new Playlist(id, name, position, "USER"));
            playlist.setStatus(status);
            realm.commitTransaction();
            return playlist;
        }
    }

    /**
     * A playlist never synced (NEW) must leave no row with its id after delete.
     */
    @Test
    public void aNewUserPlaylistIsRemovedOutrightOnDelete() {
        Playlist fresh = storeUserPlaylist(7L, "Fresh", 1, PlaylistSource.SyncStatus.NEW);
        fresh.delete();
        try (Realm realm = Realm.getDefaultInstance()) {
            assertNull(realm.where(Playlist.class).equalTo("id", 7L).findFirst());
        }
    }

    /**
     * In the sample, only the first track survives, with its number prefix removed and its title
     * lower-cased. Track 2 is dropped for its title or count, track 3 for zero duration, and
     * parsing ends at track 4, which lacks stream_url, so track 5 is never read.
     */
    @Test
    public void trackParserSkipsUnusableTracksAndStopsAtAMissingKey() {
        String user = "\"user\":{\"permalink_url\":\"u\"}";
        // Every track shares the same user object, so only the listed fields differ between them.
        String json = "{\"tracks\":["
                + "{\"id\":1,\"title\":\"01 - Intro\",\"duration\":1000,\"stream_url\":\"s\",\"permalink_url\":\"p\"," + user + "},"
                + "{\"id\":2,\"title\":\"a cover\",\"playback_count\":9999,\"duration\":1000,\"stream_url\":\"s\",\"permalink_url\":\"p\"," + user + "},"
                + "{\"id\":3,\"title\":\"no length\",\"duration\":0,\"stream_url\":\"s\",\"permalink_url\":\"p\"," + user + "},"
                + "{\"id\":4,\"title\":\"keyless\",\"duration\":1000,\"permalink_url\":\"p\"," + user + "},"
                + "{\"id\":5,\"title\":\"never read\",\"duration\":1000,\"stream_url\":\"s\",\"permalink_url\":\"p\"," + user + "}]}";
        List<Song> songs = SoundCloudParser.parseTrackObject(json, RuntimeEnvironment.getApplication());
        // The single result must be track 1.
        assertEquals(1, songs.size());
        assertEquals("intro", songs.get(0).getTitle());
        assertEquals("1", songs.get(0).getResourceUniqueId());
    }
}
