/*
 * Robolectric tests for user playlists kept in Realm and for the play-queue screen, driven through
 * SongActions entry points and the screens they start. Each action records an activity intent, and
 * open() takes it from the application and starts that screen. Dialog, toast and popup shadows
 * then stand in for the user's input. Playlists are seeded with storePlaylist, and results are
 * checked both on the screens and against what Realm stores. Touch gestures go through swipe(),
 * which advances the clock and runs the looper frame by frame so that drag and fling animations
 * finish. Every screen opened is recorded and destroyed after each test, along with the music
 * service.
 */
package com.jaltavik.musiccloud.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jaltavik.musiccloud.TestSupport;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.Song;
import com.jaltavik.musiccloud.services.MusicService;
import com.mobeta.android.dslv.DragSortListView;
import com.music.mp3cloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import unnamed.PlaylistRepository;
import unnamed.PlaylistSource;
import unnamed.PlaylistTracks;
import unnamed.SongActions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: my playlists (create, open, rename, delete, add and remove songs, save a system playlist) and the play queue. */
@RunWith(RobolectricTestRunner.class)
public class UserPlaylistsTest {
    /**
     * A plain Activity that serves only as the context handed to SongActions.
     */
    private Activity host;
    private ServiceController<MusicService> player;
    /**
     * Static, so it is cleared after each test once its screens are destroyed.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.clearRealm();
        // The repository is set up with the application before any screen needs it.
        PlaylistRepository.getInstance(RuntimeEnvironment.getApplication());
        DataHolder.setPlayQueue(null);
        DataHolder.setCurrentSong(null);
        player = Robolectric.buildService(MusicService.class).create();
        DataHolder.setMusicService(player.get());
        // Built after the service is in DataHolder, like the screens started later.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Screens left open would keep answering the next test's broadcasts. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        opened.clear();
        player.destroy();
    }

    /**
     * Uses the id as text for two fields and "Artist - title" as the full name; every other field
     * is a fixed filler.
     */
    private static Song song(long id, String title) {
        return new Song(0L, String.valueOf(id), "", "SoundCloudSong", String.valueOf(id), "Artist", title, 200000L,
                "", "", "", "", "Artist - " + title, "", 0, 0L);
    }

    private static Playlist storePlaylist(long id, String name, int position, String... titles) {
        Playlist playlist;
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            // copyToRealm returns the managed object, which is what later helpers read and change.
            playlist = realm.copyToRealm(new Playlist(id, name, position, "USER"));
            realm.commitTransaction();
        }
        for (int i = 0; i < titles.length; i++) {
            // Song ids are the playlist id times 10 plus the index: 4201 with three titles gives
            // 42010, 42011 and 42012. They stay unique for fewer than ten titles.
            playlist.addNewSong(song(id * 10 + i, titles[i]), RuntimeEnvironment.getApplication());
        }
        return playlist;
    }

    private static String toast() {
        // Runs 200 ms of the main looper so a toast posted after the click is shown. It returns
        // the latest toast of the test, whichever action showed it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return ShadowToast.getTextOfLatestToast();
    }

    private static <T extends Activity> T open(Class<T> type) {
        // Fails if the last action started a different screen, or none.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    private static void enterName(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(FragmentActivity activity, int fragmentId) {
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId)).getListView();
    }

    /** The song names the list shows, header rows left out. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter rather than the child views, so rows off screen count, and items that
        // are not Song are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Song) titles.add(((Song) item).getSongName());
        }
        return titles;
    }

    /** The row view the user touches (DragSortListView wraps each row). */
    private static View row(ListView list, int index) {
        // Child 0 of the wrapper is the app's own row view, which holds the drag handle and takes
        // taps.
        return ((ViewGroup) list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition())).getChildAt(0);
    }

    private static void pickFromHeaderMenu(Activity screen, int itemId) {
        screen.findViewById(R.id.playlist_header_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly, and nothing is idled here; callers run the
        // looper themselves.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    private static TracksActivity openTracks(Activity host, Playlist playlist) {
        // Opens the tracks screen for a user playlist through SongActions, then starts the intent
        // that call recorded.
        SongActions.openTracks(host, false, playlist.getId(), playlist.getName(), PlaylistSource.ListSource.PLAYLIST_USER);
        return open(TracksActivity.class);
    }

    /** J18: with no playlist the picker opens the create dialog; empty and duplicate names and a 501st playlist are refused with their message. */
    @Test
    public void createPlaylistDialogStoresTheNameAndRefusesEmptyOrDuplicate() {
        SongActions.addSongToPlaylist(host, song(300001, "Paper Moons"));
        // With no playlist stored, the picker opens the create dialog by itself.
        AddToPlaylistActivity picker = open(AddToPlaylistActivity.class);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A blank name is refused with the empty-name toast, and the dialog stays open for another
        // try.
        enterName(dialog, "  ");
        assertEquals(picker.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist), toast());
        assertTrue(dialog.isShowing());

        enterName(dialog, "Road");
        assertFalse(dialog.isShowing());
        // The first user playlist is given position 1.
        assertEquals(1, Playlist.findByName("Road").getPosition());
        assertEquals(1, list(picker, R.id.add_to_playlist_fragment).getAdapter().getCount());

        picker.findViewById(R.id.addBtn).performClick();
        // The add button shows a new dialog, which is taken again from the shadow.
        enterName(ShadowAlertDialog.getLatestAlertDialog(), "Road");
        assertEquals(picker.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist), toast());
        assertEquals(1, Playlist.CountUserPlaylists());

        try (Realm realm = Realm.getDefaultInstance()) {
            // Adds positions 2 to 500, making 500 playlists, with ids 5002 to 5500 that clash with
            // none above.
            realm.executeTransaction(r -> {
                for (int i = 2; i <= 500; i++) r.copyToRealm(new Playlist(5000L + i, "List " + i, i, "USER"));
            });
        }
        picker.findViewById(R.id.addBtn).performClick();
        // At the limit, the add button refuses with this toast without a name being entered.
        assertEquals("You can have at most 500 playlists", toast());
    }

    /** J23 then J19: a tap in the picker adds the song; the playlist's screen lists the songs in the order added. */
    @Test
    public void addingFromThePickerStoresTheSongAndThePlaylistListsIt() {
        Playlist road = storePlaylist(4101L, "Road", 1);
        for (Song s : new Song[]{song(300001, "Paper Moons"), song(300002, "Golden Hour")}) {
            SongActions.addSongToPlaylist(host, s);
            AddToPlaylistActivity picker = open(AddToPlaylistActivity.class);
            ListView rows = list(picker, R.id.add_to_playlist_fragment);
            // The picker lists Road as its first row.
            assertEquals("Road", ((TextView) rows.getChildAt(0).findViewById(R.id.add_to_playlist_title)).getText().toString());
            rows.getChildAt(0).performClick();
            assertEquals(picker.getString(R.string.AddToMyPlayListPage_Added), toast());
            assertTrue(road.contains(s));
        }

        List<String> stored = new ArrayList<>();
        // Positions follow the order of adding: 1, then 2.
        for (Song s : Playlist.getSongsById(road.getId())) stored.add(s.getPosition() + " " + s.getSongName());
        assertEquals(Arrays.asList("1 Paper Moons", "2 Golden Hour"), stored);

        TracksActivity screen = openTracks(host, road);
        assertEquals(Arrays.asList("Paper Moons", "Golden Hour"), titles(list(screen, R.id.tracks_list_fragment)));
        assertEquals("Road", ((TextView) screen.findViewById(R.id.playlist_header_title)).getText().toString());

        // a tap on a marked row removes the song, and the row drawn again shows it unmarked
        Song golden = song(300002, "Golden Hour");
        // A new Song object with Golden Hour's id counts as the stored song, so the picker opens
        // with Road already marked.
        SongActions.addSongToPlaylist(host, golden);
        ListView rows = list(open(AddToPlaylistActivity.class), R.id.add_to_playlist_fragment);
        rows.getChildAt(0).performClick();
        assertFalse(road.contains(golden));
        // getView with no view to recycle builds the row afresh from current data.
        assertEquals(View.INVISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.add_to_playlist_select_icon).getVisibility());
    }

    /** Runs the main looper frame by frame, 10 ms apart: the list's animations post themselves again at once. */
    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            // At most 20 tasks run per frame: animations re-post at once, so the loop has to be
            // capped to end.
            for (int n = 0; n < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); n++) shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** A finger put down on the middle of the view on the screen, moved by (dx, dy) in 10 ms steps, then lifted. */
    private static void swipe(Activity screen, View view, int dx, int dy) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Ten moves one frame apart. Integer division gives the offsets, e.g. dx 96 gives 9, 19,
        // 28 and so on, and the lift lands exactly on dx.
        int steps = 10;
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            frames(1);
            // Every event keeps the down time, so they form one gesture.
            screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0));
        }
        frames(1);
        screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // 100 frames, one simulated second, let drop and fling animations finish. A swipe of (0,
        // 0) acts as a tap.
        frames(100);
    }

    /** J19: a track dragged by its handle keeps its new place; a row flung sideways asks to remove its track. */
    @Test
    public void draggingATrackKeepsTheNewOrderAndAFlingAsksToRemove() {
        Playlist road = storePlaylist(4201L, "Road", 1, "One", "Two", "Three");
        TracksActivity screen = openTracks(host, road);
        DragSortListView list = (DragSortListView) list(screen, R.id.tracks_list_fragment);

        View handle = row(list, 0).findViewById(R.id.drag_handle);
        // Dragging the handle down two row heights moves One below Three.
        swipe(screen, handle, 0, 2 * handle.getHeight());

        assertEquals(Arrays.asList("Two", "Three", "One"), titles(list));
        List<String> stored = new ArrayList<>();
        for (Song s : Playlist.getSongsById(road.getId())) stored.add(s.getPosition() + " " + s.getSongName());
        // Realm positions are renumbered 1 to 3 to follow the new order.
        assertEquals(Arrays.asList("1 Two", "2 Three", "3 One"), stored);

        // Row 1 is now Three. A sideways move of half the list's width counts as a fling and asks
        // for confirmation.
        swipe(screen, row(list, 1), list.getWidth() / 2, 0);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The title is read from the appcompat dialog's alertTitle view.
        assertEquals(screen.getString(R.string.MessageBox_DeleteTrackConfirmation),
                ((TextView) ask.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Two", "One"), titles(list));
    }

    /** J20 and J21 from the playlist screen's header menu. */
    @Test
    public void renamingAndDeletingChangeTheList() {
        storePlaylist(4301L, "Road", 1, "One");
        Playlist gym = storePlaylist(4302L, "Gym", 2, "Two");
        storePlaylist(4303L, "Sleep", 3);
        TracksActivity screen = openTracks(host, gym);

        pickFromHeaderMenu(screen, R.id.action_edit);
        android.support.v7.app.AlertDialog rename = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editTextDialogUserInput)).setText("Road");
        // "Road" belongs to another playlist, so the rename is refused with the duplicate toast.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist), toast());

        pickFromHeaderMenu(screen, R.id.action_edit);
        rename = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editTextDialogUserInput)).setText("Gym Hits");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The rename replaces the old name in Realm, and the header shows the new one.
        assertNull(Playlist.findByName("Gym"));
        assertEquals("Gym Hits", ((TextView) screen.findViewById(R.id.playlist_header_title)).getText().toString());

        pickFromHeaderMenu(screen, R.id.action_delete);
        android.support.v7.app.AlertDialog delete = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the open playlist closes its screen.
        assertTrue(screen.isFinishing());
        List<String> left = new ArrayList<>();
        for (Playlist p : Playlist.GetAllByPositionAsc()) left.add(p.getPosition() + " " + p.getName());
        // Positions after the deleted one move up: Sleep goes from 3 to 2.
        assertEquals(Arrays.asList("1 Road", "2 Sleep"), left);
    }

    /** J22: a flung row asks, then the track goes and the rest are renumbered. */
    @Test
    public void removingATrackRenumbersTheRest() {
        Playlist road = storePlaylist(4401L, "Road", 1, "One", "Two", "Three");
        TracksActivity screen = openTracks(host, road);
        DragSortListView list = (DragSortListView) list(screen, R.id.tracks_list_fragment);

        // removeItem starts the same removal a fling does, without the gesture.
        list.removeItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Two", "Three"), titles(list));
        List<String> stored = new ArrayList<>();
        for (Song s : Playlist.getSongsById(road.getId())) stored.add(s.getPosition() + " " + s.getSongName());
        // The remaining tracks are renumbered from 1 in Realm.
        assertEquals(Arrays.asList("1 Two", "2 Three"), stored);
    }

    /** J24: a served system playlist saved under my name copies its tracks; a name of apostrophes only or a source the server no longer has saves nothing and shows no success. */
    @Test
    public void savingAServedPlaylistAsMineCopiesItsTracks() throws Exception {
        Playlist served = new Playlist("5001", "", "Pop Essentials", "320", "642", "3", "", "5400", "CATEGORY", 1);
        SongActions.showCreatePlaylistDialogForSource(host, served, PlaylistSource.PlaylistListType.CATEGORY);
        enterName(ShadowAlertDialog.getLatestAlertDialog(), "My Pop");

        // The copy is saved asynchronously, so the test waits for the playlist to exist.
        TestSupport.waitFor(() -> Playlist.findByName("My Pop") != null);
        assertEquals("Added as playlist successfully!", toast());
        List<String> copied = new ArrayList<>();
        for (Song s : Playlist.getSongsById(Playlist.findByName("My Pop").getId())) {
            copied.add(s.getSongName() + " " + s.getDurationInSong());
        }
        // The tracks are copied in the source's order with their durations.
        assertEquals(Arrays.asList("Paper Moons 214000", "Golden Hour 187000", "Satellite Hearts 241000"), copied);

        SongActions.showCreatePlaylistDialogForSource(host, served, PlaylistSource.PlaylistListType.CATEGORY);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A name of only "'" is refused with the name-your-playlist toast.
        enterName(again, "'");
        assertEquals(host.getString(R.string.CreatePlayListPage_NameYourPlaylist), toast());
        assertTrue(again.isShowing());

        // Counts toasts up to here, so the failed save below can be shown to add none.
        int toasts = ShadowToast.shownToastCount();
        Playlist gone = new Playlist("9999", "", "Gone FM", "0", "0", "1", "", "0", "RADIO", 1);
        SongActions.showCreatePlaylistDialogForSource(host, gone, PlaylistSource.PlaylistListType.RADIO);
        enterName(ShadowAlertDialog.getLatestAlertDialog(), "My Radio");
        // Lets the save that was started settle before counting.
        TestSupport.settle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Only My Pop exists, so the failed source added no playlist.
        assertEquals(1, Playlist.CountUserPlaylists());
    }

    /** J24 from a search result: SoundCloud gives milliseconds, which are stored as they are. */
    @Test
    public void savingASearchPlaylistKeepsTheDurations() throws Exception {
        Playlist found = new Playlist("5001", "", "Pop Essentials", "0", "642000", "3", "", "0", "SEARCH", 1);
        SongActions.showCreatePlaylistDialogForSource(host, found, PlaylistSource.PlaylistListType.SEARCH);
        enterName(ShadowAlertDialog.getLatestAlertDialog(), "Found Pop");

        TestSupport.waitFor(() -> Playlist.findByName("Found Pop") != null);
        List<Long> durations = new ArrayList<>();
        for (Song s : Playlist.getSongsById(Playlist.findByName("Found Pop").getId())) durations.add(s.getDurationInSong());
        // Durations are stored unchanged, with no conversion.
        assertEquals(Arrays.asList(214000L, 187000L, 241000L), durations);

        // a playlist the music API no longer has (404) saves nothing
        Playlist gone = new Playlist("9999", "", "Gone", "0", "0", "1", "", "0", "SEARCH", 1);
        SongActions.showCreatePlaylistDialogForSource(host, gone, PlaylistSource.PlaylistListType.SEARCH);
        enterName(ShadowAlertDialog.getLatestAlertDialog(), "Gone Pop");
        TestSupport.settle();
        // Found Pop is still the only playlist, so the missing source saved nothing.
        assertEquals(1, Playlist.CountUserPlaylists());
    }

    /** J28: the queue screen lists the current queue; a tap on a row plays that song, a tap on the playing row pauses it, and another plays on. */
    @Test
    public void queueScreenListsTheQueueAndATapPlaysOrPausesThatSong() throws Exception {
        // Opened before the player has a queue (as when the system restores it), the screen lists nothing.
        SongActions.openInnerPlaylist(host);
        // Before any queue is set, the queue screen's list is empty.
        assertEquals(0, list(open(InnerPlaylistActivity.class), R.id.inner_tracks_fragment).getCount());

        ArrayList<Song> queue = new ArrayList<>(Arrays.asList(song(300001, "Paper Moons"), song(300002, "Golden Hour"), song(300003, "Satellite Hearts")));
        // The queue is given the title "Pop Essentials", which the screen shows in its title view.
        DataHolder.setPlayQueue(new PlaylistTracks(queue, "Pop Essentials", -1L, ""));

        SongActions.openInnerPlaylist(host);
        InnerPlaylistActivity screen = open(InnerPlaylistActivity.class);
        assertFalse(screen.isFinishing());
        assertEquals("Pop Essentials", ((TextView) screen.findViewById(R.id.title_view)).getText().toString());
        ListView list = list(screen, R.id.inner_tracks_fragment);
        assertEquals(Arrays.asList("Paper Moons", "Golden Hour", "Satellite Hearts"), titles(list));

        MusicService service = DataHolder.getMusicService();
        // A swipe of (0, 0) is a tap on row 1. Playback starts asynchronously, so the test waits
        // for it.
        swipe(screen, row(list, 1), 0, 0);
        TestSupport.waitFor(() -> service.isPlaying());
        assertEquals("Golden Hour", DataHolder.getCurrentSong().getSongName());
        swipe(screen, row(list, 1), 0, 0);
        // A tap on the row that is playing pauses it.
        assertTrue(service.isPaused());
        // A third tap on the same row plays on, still with Golden Hour.
        swipe(screen, row(list, 1), 0, 0);
        TestSupport.waitFor(() -> service.isPlaying());
        assertEquals("Golden Hour", DataHolder.getCurrentSong().getSongName());
    }
}
