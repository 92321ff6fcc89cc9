package com.jaltavik.musiccloud;

import android.content.Intent;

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

    @Before
    public void setUp() {
        TestSupport.clearRealm();
        DataHolder.setAppContext(RuntimeEnvironment.getApplication());
        PlaylistRepository.getInstance(RuntimeEnvironment.getApplication());
    }

    private static List<String> history() {
        List<String> texts = new ArrayList<>();
        for (SearchHistoryItem item : AppUtils.getSearchHistory()) {
            texts.add(item.getText());
        }
        return texts;
    }

    @Test
    public void searchHistoryKeepsTenTermsAndEvictsTheOldest() {
        for (int i = 1; i <= 11; i++) {
            AppUtils.saveSearchQuery(" term " + i + " ");
        }
        List<String> texts = history();
        assertEquals(10, texts.size());
        assertTrue(!texts.contains("term 1") && texts.contains("term 2") && texts.contains("term 11"));

        AppUtils.saveSearchQuery("TERM 5");
        assertEquals(10, history().size());
    }

    private static Playlist storeUserPlaylist(long id, String name, int position, PlaylistSource.SyncStatus status) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            Playlist playlist = realm.copyToRealm(new Playlist(id, name, position, "USER"));
            playlist.setStatus(status);
            realm.commitTransaction();
            return playlist;
        }
    }

    @Test
    public void userPlaylistIsCreatedRenamedAndSoftDeleted() {
        Playlist road = storeUserPlaylist(1L, "Road", 1, PlaylistSource.SyncStatus.UPDATE);
        storeUserPlaylist(2L, "Gym", 2, PlaylistSource.SyncStatus.UPDATE);
        storeUserPlaylist(3L, "Sleep", 3, PlaylistSource.SyncStatus.UPDATE);

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> road.setName("Road trip"));
        }
        assertEquals("Road trip", Playlist.findByName("Road trip").getName());
        assertEquals(3, Playlist.CountUserPlaylists());

        Playlist.deleteAndUpdatePosition(0, RuntimeEnvironment.getApplication(), road);

        assertEquals(PlaylistSource.SyncStatus.DELETE, road.getStatus());
        List<Playlist> left = Playlist.GetAllByPositionAsc();
        assertEquals(2, left.size());
        assertEquals("Gym", left.get(0).getName());
        assertEquals(1, left.get(0).getPosition());
        assertEquals(2, left.get(1).getPosition());
    }

    @Test
    public void aNewUserPlaylistIsRemovedOutrightOnDelete() {
        Playlist fresh = storeUserPlaylist(7L, "Fresh", 1, PlaylistSource.SyncStatus.NEW);
        fresh.delete();
        try (Realm realm = Realm.getDefaultInstance()) {
            assertNull(realm.where(Playlist.class).equalTo("id", 7L).findFirst());
        }
    }

    @Test
    public void listTypesTravelInIntentsAndAMissingOneIsRefused() {
        Intent intent = new Intent();
        PlaylistSource.PlaylistListType.RADIO.addToIntent(intent);
        assertEquals(PlaylistSource.PlaylistListType.RADIO, PlaylistSource.PlaylistListType.fromIntent(intent));
        try {
            PlaylistSource.ListSource.fromIntent(intent);
            throw new AssertionError("a missing list source must be refused");
        } catch (IllegalStateException expected) {
            // callers fall back to their default source
        }
    }

    @Test
    public void trackParserSkipsUnusableTracksAndStopsAtAMissingKey() {
        String user = "\"user\":{\"permalink_url\":\"u\"}";
        String json = "{\"tracks\":["
                + "{\"id\":1,\"title\":\"01 - Intro\",\"duration\":1000,\"stream_url\":\"s\",\"permalink_url\":\"p\"," + user + "},"
                + "{\"id\":2,\"title\":\"a cover\",\"playback_count\":9999,\"duration\":1000,\"stream_url\":\"s\",\"permalink_url\":\"p\"," + user + "},"
                + "{\"id\":3,\"title\":\"no length\",\"duration\":0,\"stream_url\":\"s\",\"permalink_url\":\"p\"," + user + "},"
                + "{\"id\":4,\"title\":\"keyless\",\"duration\":1000,\"permalink_url\":\"p\"," + user + "},"
                + "{\"id\":5,\"title\":\"never read\",\"duration\":1000,\"stream_url\":\"s\",\"permalink_url\":\"p\"," + user + "}]}";
        List<Song> songs = SoundCloudParser.parseTrackObject(json, RuntimeEnvironment.getApplication());
        assertEquals(1, songs.size());
        assertEquals("intro", songs.get(0).getTitle());
        assertEquals("1", songs.get(0).getResourceUniqueId());
    }

    @Test
    public void aRandomClientIdComesFromTheStoredList() {
        DataHolder.setSoundCloudKey("one,two", RuntimeEnvironment.getApplication());
        for (int i = 0; i < 20; i++) {
            assertTrue(DataHolder.getRandomSoundCloudKey().matches("one|two"));
        }
    }
}
