/*
 * Robolectric tests that drive the app's device-music screens: the songs list, the playlists tab,
 * a playlist's songs screen and the add-to-playlist picker. They run against DeviceMediaStore, an
 * in-memory provider registered under the MediaStore authority, which keeps audio, playlist and
 * member rows as maps. Each test seeds rows through the content resolver, starts screens with
 * start(), and acts through the row helpers, which lay the list out first and then idle the main
 * looper. Playback is checked by waiting on DataHolder's current song and the MusicService state.
 * Provider state is read straight from its static tables.
 */
package com.jaltavik.musiccloud.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.google.android.exoplayer2.Player;
import com.jaltavik.musiccloud.TestSupport;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.services.MusicService;
import com.music.mp3cloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalMusicTest {
    /**
     * Holds the song files whose paths become the rows' _data values; JUnit deletes them after
     * each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private MusicService service;
    private ServiceController<MusicService> serviceController;
    /**
     * Every activity started through start(), kept so tearDown can take each one through pause,
     * stop and destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.clearRealm();
        app = RuntimeEnvironment.getApplication();
        // Grants both storage permissions before any screen starts, so the screens run with them
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers the provider under the "media" authority that MediaStore URIs use, so the
        // app's resolver calls reach it. create() runs onCreate, which empties the static tables
        // and restarts ids at 1 for each test.
        Robolectric.buildContentProvider(DeviceMediaStore.class).create("media");
        // Clears the shared play state so that playedFrom cannot be satisfied by a song from an
        // earlier test.
        DataHolder.setPlayQueue(null);
        DataHolder.setCurrentSong(null);
        // The service is created and placed in DataHolder before any screen starts, so the
        // playback state that playedFrom polls is this service's.
        serviceController = Robolectric.buildService(MusicService.class).create();
        service = serviceController.get();
        DataHolder.setMusicService(service);
    }

    @After
    public void tearDown() {
        // Screens go down before the service, in the order they were started.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        serviceController.destroy();
    }

    @Test
    public void hostAudioIntentAndTapPlayDeviceMp3SongsFromTheirFiles() throws Exception {
        File alpha = song("Alpha", "alpha.mp3", 1);
        // Beta is not an mp3 and Gamma has is_music 0. The list assertion below expects both to be
        // left out.
        song("Beta", "beta.flac", 1);
        song("Gamma", "gamma.mp3", 0);
        File charlie = song("Charlie", "charlie.mp3", 1);

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(charlie), "audio/mpeg");
        // The manifest must route an audio/mpeg file URI to MyMusicActivity.
        assertEquals(MyMusicActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        MyMusicActivity activity = start(MyMusicActivity.class, view);
        // Starting with that intent plays the file itself, even though Charlie is not the first
        // row.
        playedFrom(charlie);

        ListView list = (ListView) activity.findViewById(R.id.fragment_local_songs_list_view);
        assertEquals(Arrays.asList("Alpha", "Charlie"), rowTexts(list, R.id.song_title));
        // A tap on row 0 (Alpha) switches playback to Alpha's file.
        tapRow(list, 0);
        playedFrom(alpha);
    }

    @Test
    public void playlistsTabListsDevicePlaylistsOpensOneAndShufflesPastThePlayingSong() throws Exception {
        File alpha = song("Alpha", "alpha.mp3", 1);
        File bravo = song("Bravo", "bravo.mp3", 1);
        long road = playlist("Road", 100);
        member(road, id(alpha), 1);
        member(road, id(bravo), 2);
        playlist("Gym", 200);

        MyMusicActivity activity = start(MyMusicActivity.class, null);
        // The playlists tab is the fragment tagged "fragment:1"; Road is its row 1.
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment:1")).getListView();
        assertEquals(Arrays.asList("Gym", "Road"), rowTexts(list, R.id.play_list_name));

        tapRow(list, 1);
        // Robolectric records started activities but does not launch them, so the intent is taken
        // from the application and started by hand.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(LocalPlaylistSongsActivity.class.getName(), open.getComponent().getClassName());
        LocalPlaylistSongsActivity songs = start(LocalPlaylistSongsActivity.class, open);
        ListView songList = (ListView) songs.findViewById(R.id.fragment_local_songs_list_view);
        assertEquals(Arrays.asList("Alpha", "Bravo"), rowTexts(songList, R.id.song_title));

        // With Alpha playing, shuffling Road must pick Bravo.
        tapRow(songList, 0);
        playedFrom(alpha);
        // The shuffle is picked from Road's row menu on the playlists tab, not on the songs
        // screen.
        rowMenu(list, 1, R.id.rowActionButton, R.id.action_play_random);
        playedFrom(bravo);

        // Road deleted by another app while its screen is in the background: back on it, the screen closes.
        ActivityController<?> songsScreen = screens.get(screens.size() - 1);
        // The delete goes straight to the provider while the screen is stopped, as a change from
        // outside the app would.
        songsScreen.pause().stop();
        app.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id = ?", new String[]{String.valueOf(road)});
        songsScreen.start().resume();
        assertTrue(songs.isFinishing());
        // Opened from a row listed before the deletion, a new songs screen closes too.
        assertTrue(start(LocalPlaylistSongsActivity.class, open).isFinishing());
    }

    @Test
    public void renamingAndDeletingAPlaylistChangeMediaStore() throws Exception {
        long road = playlist("Road", 100);
        playlist("Gym", 200);
        MyMusicActivity activity = start(MyMusicActivity.class, null);
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment:1")).getListView();

        // Row 1 is Road; action_edit opens the rename dialog.
        rowMenu(list, 1, R.id.rowActionButton, R.id.action_edit);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editTextDialogUserInput)).setText("Gym");
        // "Gym" already exists, so the rename is refused and Road keeps its name. The same dialog
        // is still used for the next try.
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Road", playlistName(road));
        ((EditText) rename.findViewById(R.id.editTextDialogUserInput)).setText(" Trip ");
        // The name is stored trimmed: " Trip " becomes "Trip".
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Trip", playlistName(road));
        // The list reloads asynchronously, so the looper is run before the rows are read.
        idle();
        assertEquals(Arrays.asList("Gym", "Trip"), rowTexts(list, R.id.play_list_name));

        rowMenu(list, 1, R.id.rowActionButton, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(playlistName(road));
        assertEquals(Arrays.asList("Gym"), rowTexts(list, R.id.play_list_name));
    }

    @Test
    public void addingADeviceSongToAPlaylistInsertsAMemberAndRemovingDeletesThatMember() throws Exception {
        long alpha = id(song("Alpha", "alpha.mp3", 1));
        long zulu = id(song("Zulu", "zulu.mp3", 1));
        long road = playlist("Road", 100);
        member(road, alpha, 1);
        MyMusicActivity activity = start(MyMusicActivity.class, null);

        // Songs row 1 is Zulu; its row menu starts the picker for that song.
        rowMenu((ListView) activity.findViewById(R.id.fragment_local_songs_list_view), 1, R.id.track_row_action_open_menu, 2);
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(AddLocalSongToPlaylistActivity.class.getName(), add.getComponent().getClassName());
        // The system hands the song over parcelled, as to any started activity.
        Parcel parcel = Parcel.obtain();
        // Writing the intent to a Parcel and reading it back means the picker only gets extras
        // that survive parcelling.
        add.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        add = Intent.CREATOR.createFromParcel(parcel);
        AddLocalSongToPlaylistActivity picker = start(AddLocalSongToPlaylistActivity.class, add);
        ListView list = ((ListFragment) picker.getSupportFragmentManager().findFragmentById(R.id.add_local_song_to_playlist_fragment)).getListView();

        // Row 0 is Road. The first tap appends Zulu with play_order 2, one after Alpha's 1.
        row(list, 0).performClick();
        assertEquals(Arrays.asList(alpha + ":1", zulu + ":2"), members(road));
        // A second tap on the same row deletes only Zulu's member row.
        row(list, 0).performClick();
        assertEquals(Arrays.asList(alpha + ":1"), members(road));
        // Every cursor the provider handed out, including count queries, must have been closed by
        // the app.
        for (Cursor cursor : DeviceMediaStore.cursors) {
            assertTrue(cursor.isClosed());
        }
        // the row drawn again shows the playlist without the song
        View redrawn = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals(View.INVISIBLE, redrawn.findViewById(R.id.add_to_playlist_select_icon).getVisibility());
    }

    // ---- device media ----

    private File song(String title, String fileName, int isMusic) throws Exception {
        // Gives each song a real file of 40000 bytes at the path its _data column names.
        File file = folder.newFile(fileName);
        Files.write(file.toPath(), new byte[40000]);
        ContentValues values = new ContentValues();
        values.put("title", title);
        // title_key holds the lower-cased title, kept beside title.
        values.put("title_key", title.toLowerCase());
        values.put("artist", "Artist");
        values.put("_data", file.getPath());
        values.put("_display_name", fileName);
        values.put("duration", 2500L);
        values.put("album", "Album");
        values.put("album_id", 7L);
        values.put("is_music", isMusic);
        // The provider assigns _id; id() finds it again by the file path.
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /**
     * Looks the row up by _data, which is unique per temporary file. It throws AssertionError when
     * no row has that path.
     */
    private long id(File file) {
        for (Map<String, Object> row : DeviceMediaStore.media) {
            if (file.getPath().equals(row.get("_data"))) {
                return (Long) row.get("_id");
            }
        }
        throw new AssertionError(file);
    }

    private long playlist(String name, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("date_added", dateAdded);
        // The provider returns the row's Uri with its new id appended, and parseId reads that id
        // back.
        return ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
    }

    private void member(long playlist, long audio, int order) {
        ContentValues values = new ContentValues();
        values.put("audio_id", audio);
        values.put("play_order", order);
        // A playlist's members Uri; the provider adds playlist_id from it and widens play_order to
        // Long.
        app.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist), values);
    }

    /**
     * Returns null once the playlist's row has been deleted. The id autoboxes to Long, matching
     * the stored _id.
     */
    private static String playlistName(long id) {
        for (Map<String, Object> row : DeviceMediaStore.playlists) {
            if (row.get("_id").equals(id)) {
                return (String) row.get("name");
            }
        }
        return null;
    }

    /**
     * Renders each member as "audio_id:play_order" in insertion order, e.g. "5:2".
     */
    private static List<String> members(long playlist) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : DeviceMediaStore.members) {
            if (row.get("playlist_id").equals(playlist)) {
                out.add(row.get("audio_id") + ":" + row.get("play_order"));
            }
        }
        return out;
    }

    // ---- screens ----

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create and resume, so its views
        // and fragments exist on return.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(ListView list) {
        idle();
        // Exact measure and layout specs make the ListView create child views for its rows;
        // getChildAt returns no views before that.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    private static View row(ListView list, int index) {
        layout(list);
        // Maps a data index to a child index. With one header, index 1 and first visible position
        // 0, that is child 2.
        return list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
    }

    private static List<String> rowTexts(ListView list, int textId) {
        layout(list);
        List<String> texts = new ArrayList<>();
        // Adapter rows minus headers, so index 0 is the first data row.
        for (int i = 0; i < list.getCount() - list.getHeaderViewsCount(); i++) {
            texts.add(((android.widget.TextView) row(list, i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static void tapRow(ListView list, int index) {
        int position = list.getHeaderViewsCount() + index;
        // The click goes to the adapter position including headers, with that position's item id,
        // as a real tap would pass.
        list.performItemClick(row(list, index), position, list.getAdapter().getItemId(position));
        idle();
    }

    private static void rowMenu(ListView list, int index, int buttonId, int itemId) {
        // Clicks the row's menu button, then calls the latest popup's listener with the item
        // directly, since Robolectric does not show popup menus.
        row(list, index).findViewById(buttonId).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().findItem(itemId);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    private void playedFrom(File file) throws Exception {
        // Waits until the current song's path is the file's and the service reports STATE_READY
        // with a buffered position of 100.
        TestSupport.waitFor(() -> DataHolder.getCurrentSong() != null
                && file.getPath().equals(DataHolder.getCurrentSong().getPath())
                && service.getPlaybackState() == Player.STATE_READY && service.getBufferedPosition() == 100);
    }

    /** The device's MediaStore: audio media, playlists and playlist members, with the selections the app sends. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Static so the test's helpers can read and check rows without a provider instance. Each
         * row maps column names to values.
         */
        static List<Map<String, Object>> media = new ArrayList<>();
        static List<Map<String, Object>> playlists = new ArrayList<>();
        static List<Map<String, Object>> members = new ArrayList<>();
        /** The cursors handed out, each of which the app must close. */
        static List<Cursor> cursors = new ArrayList<>();
        /**
         * One counter serves all three tables, so ids are unique across media, playlists and
         * members.
         */
        private static long nextId;
        /**
         * Matches one "column op value" clause. Group 1 is the column, group 2 is = or !=, group 3
         * is a quoted literal, ? or a bare token, and group 4 is the text inside the quotes.
         */
        private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*(!=|=)\\s*('([^']*)'|\\?|\\S+)\\s*");

        @Override
        public boolean onCreate() {
            // A fresh provider each test replaces the static tables and starts ids again at 1.
            media = new ArrayList<>();
            playlists = new ArrayList<>();
            members = new ArrayList<>();
            cursors = new ArrayList<>();
            nextId = 1;
            return true;
        }

        private static Long playlistOf(Uri uri) {
            // For .../external/audio/playlists/12/members the segments are external, audio,
            // playlists, 12, members, so the result is 12. Any other path gives null.
            List<String> s = uri.getPathSegments();
            return s.size() == 5 && s.get(4).equals("members") ? Long.valueOf(s.get(3)) : null;
        }

        private static List<Map<String, Object>> table(Uri uri) {
            // Members Uris use the members table. Otherwise segment 2 being "media" picks media,
            // and anything else picks playlists.
            return playlistOf(uri) != null ? members : uri.getPathSegments().get(2).equals("media") ? media : playlists;
        }

        /** Rows of the Uri, a playlist's members joined with their audio rows, that match the selection. */
        private static List<Map<String, Object>> rows(Uri uri, String selection, String[] args) {
            List<Map<String, Object>> out = new ArrayList<>();
            Long playlist = playlistOf(uri);
            for (Map<String, Object> row : table(uri)) {
                // Each result is a copy, so cursors never alias the stored maps.
                Map<String, Object> view = new LinkedHashMap<>(row);
                if (playlist != null) {
                    // The members table holds all playlists' rows, so rows of other playlists are
                    // skipped.
                    if (!row.get("playlist_id").equals(playlist)) {
                        continue;
                    }
                    for (Map<String, Object> audio : media) {
                        if (audio.get("_id").equals(row.get("audio_id"))) {
                            view.putAll(audio);
                            // The member row is applied again after the audio row, so the member's
                            // own _id, audio_id and play_order win over columns of the same name.
                            view.putAll(row);
                        }
                    }
                }
                if (matches(view, selection, args)) {
                    out.add(view);
                }
            }
            return out;
        }

        private static boolean matches(Map<String, Object> row, String selection, String[] args) {
            // A null selection matches every row.
            if (selection == null) {
                return true;
            }
            int arg = 0;
            // Only AND-joined clauses are understood. Any clause the pattern rejects throws
            // IllegalArgumentException, so a test using it fails loudly.
            for (String clause : selection.split("(?i)\\s+and\\s+")) {
                Matcher m = CLAUSE.matcher(clause);
                if (!m.matches()) {
                    throw new IllegalArgumentException(clause);
                }
                // A ? takes the next selection argument in order. A quoted literal gives its inner
                // text, and a bare token is used as written.
                String value = m.group(3).equals("?") ? args[arg++] : m.group(4) != null ? m.group(4) : m.group(3);
                // Values are compared as text, so a Long 3 matches "3". A missing column reads as
                // "null".
                boolean equal = String.valueOf(row.get(m.group(1))).equals(value);
                // A clause fails when equality disagrees with the operator: "=" needs equal, "!="
                // needs unequal.
                if (equal != m.group(2).equals("=")) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<Map<String, Object>> rows = rows(uri, selection, args);
            // A sole "count(*)" column returns one row holding the match count, and that cursor is
            // tracked too.
            if (projection != null && projection.length == 1 && projection[0].equals("count(*)")) {
                MatrixCursor count = new MatrixCursor(projection);
                count.addRow(new Object[]{rows.size()});
                cursors.add(count);
                return count;
            }
            if (sortOrder != null) {
                // Only the first word of the sort order names a column. A second word "desc" gives
                // sign -1, which reverses every comparison.
                String[] words = sortOrder.split("\\s+");
                final String column = words[0];
                final int sign = words.length > 1 && words[1].equalsIgnoreCase("desc") ? -1 : 1;
                rows.sort((a, b) -> sign * compare(a.get(column), b.get(column)));
            }
            // A null or "*" projection takes its columns from the first row's keys, or just _id
            // when nothing matched. Columns a row lacks come back null.
            String[] columns = projection == null || projection[0].equals("*")
                    ? (rows.isEmpty() ? new String[]{"_id"} : rows.get(0).keySet().toArray(new String[0])) : projection;
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Map<String, Object> row : rows) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
            // Tracked so the test can check that every cursor handed out was closed.
            cursors.add(cursor);
            return cursor;
        }

        @SuppressWarnings("unchecked")
        private static int compare(Object a, Object b) {
            // The values in a column must be mutually Comparable.
            return ((Comparable<Object>) a).compareTo(b);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("_id", nextId);
            for (String key : values.keySet()) {
                Object value = values.get(key);
                // Integers are widened to Long because the equals checks in rows, delete and the
                // test helpers compare against Long ids; Long.equals(Integer) is false.
                row.put(key, value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
            // Members rows get playlist_id from the Uri, not from the values.
            if (playlistOf(uri) != null) {
                row.put("playlist_id", playlistOf(uri));
            }
            table(uri).add(row);
            // The id used for this row is returned, and the counter then moves on.
            return ContentUris.withAppendedId(uri, nextId++);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            int count = 0;
            for (Map<String, Object> row : table(uri)) {
                // Matching rows are changed in place, with values copied as given, and the count
                // of changed rows is returned.
                if (matches(row, selection, args)) {
                    for (String key : values.keySet()) {
                        row.put(key, values.get(key));
                    }
                    count++;
                }
            }
            return count;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int count = 0;
            Long playlist = playlistOf(uri);
            for (Iterator<Map<String, Object>> it = table(uri).iterator(); it.hasNext(); ) {
                Map<String, Object> row = it.next();
                // On a members Uri only that playlist's rows can be deleted. The iterator's remove
                // avoids changing the list while it is being walked.
                if ((playlist == null || row.get("playlist_id").equals(playlist)) && matches(row, selection, args)) {
                    it.remove();
                    count++;
                }
            }
            return count;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
