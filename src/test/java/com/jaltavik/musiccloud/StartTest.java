/*
 * Runs the start of the app under Robolectric against the server from TestSupport. main() builds a
 * MainActivity, records its controller and waits until the bound MusicService is set in
 * DataHolder. tearDown closes every recorded screen, which ends the service between tests. Several
 * tests call TestSupport.sync() to store the served user data before a later main() reads it, so
 * the order of those calls decides what each new screen shows.
 */
package com.jaltavik.musiccloud;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import com.a21buttons.bottomnavigationview.widget.BottomNavigationView;
import com.google.gson.JsonObject;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Song;
import com.jaltavik.musiccloud.fragments.SystemPlaylistsFragment;
import com.jaltavik.musiccloud.services.ApiSynchronizer;
import com.jaltavik.musiccloud.services.MusicService;
import com.jaltavik.musiccloud.services.NotificationService;
import com.jaltavik.musiccloud.ui.SplashActivity;
import com.jaltavik.musiccloud.ui.WebviewActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.AboutFragment;
import unnamed.FavoritesPagerFragment;
import unnamed.MusicFragment;
import unnamed.PlaylistTracks;
import unnamed.Preferences;
import unnamed.SearchFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1-J5, J26, J37, J38: the splash, the main screen with its tabs, served notices, rate and exit prompts, the mini player and the reminder (the genre sync, J37, is in ServersTest). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The Robolectric application, taken again in every setUp.
     */
    private Application app;
    /**
     * Every screen built by main(), in order; tearDown closes them all and the reminder test sends
     * its intent to the last one.
     */
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();

    /**
     * The server is started or reused and Realm cleared before the system property is set. The
     * DataHolder statics are reset so no song, queue or service carries over from another test.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.clearRealm();
        app = RuntimeEnvironment.getApplication();
        // As on a device, BaseActivity's bindService creates MusicService and hands over its binder.
        System.setProperty("robolectric.bindRealServices", "true");
        DataHolder.setMusicService(null);
        DataHolder.setCurrentSong(null);
        DataHolder.setPlayQueue(null);
    }

    /**
     * Pausing, stopping and destroying each screen in that order mirrors leaving it on a device.
     */
    @After
    public void tearDown() {
        // Closing the screens unregisters their receivers and unbinds (so ends) the music service.
        for (ActivityController<MainActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        System.clearProperty("robolectric.bindRealServices");
        DataHolder.setMusicService(null);
    }

    /**
     * Same walk as in Launch, but without the pager check or indentation, and it returns plain
     * strings.
     */
    private static void texts(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Texts of one dialog's window only.
     */
    private static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        texts(dialog.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * The wait is needed because the service is bound asynchronously; tests that use
     * DataHolder.getMusicService() rely on it being set.
     */
    private MainActivity main() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(screen);
        MainActivity activity = screen.get();
        // The condition fails the test if the service never binds.
        TestSupport.waitFor(() -> DataHolder.getMusicService() != null);
        return activity;
    }

    /**
     * The splash must start MainActivity, finish, and save the ad config the server sends into
     * Preferences.
     */
    @Test
    public void splashStoresTheServedAdConfigAndOpensTheMainScreen() throws Exception {
        // The back-end serves new client ids since the last launch.
        TestSupport.server().apps().get(app.getPackageName()).addProperty("tag10", "standin-client-three");
        // The splash's work finishes off the main thread, so the test waits until a next activity
        // has been started.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Preferences prefs = new Preferences(app);
        assertEquals("standin-fb-interstitial-1", prefs.getFbint());
        assertEquals("standin-fb-banner-1", prefs.getFbban());
        assertEquals(1, prefs.getBannerAdsShow());
        assertEquals(1, prefs.getPermission());
        // The property added to the app's served config must become DataHolder's SoundCloud key.
        assertEquals("standin-client-three", DataHolder.getSoundCloudKey(app));
    }

    /**
     * Without the app's config on the server, the splash still opens the main screen and keeps the
     * key from TestSupport.CLIENT_IDS.
     */
    @Test
    public void splashGoesOnWithTheSavedValuesWhenTheAdConfigHasNoBody() throws Exception {
        // A back-end that no longer lists the app answers 500 without a body.
        Map<String, JsonObject> apps = TestSupport.server().apps();
        // The removed config is kept so the finally block can put it back for later tests.
        JsonObject config = apps.remove(app.getPackageName());
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());
            assertEquals(TestSupport.CLIENT_IDS, DataHolder.getSoundCloudKey(app));
        } finally {
            // Restores the shared server state even when an assertion fails.
            apps.put(app.getPackageName(), config);
        }
    }

    /**
     * The main screen must start the notification, sync and music services, and each
     * bottom-navigation item must show its own fragment.
     */
    @Test
    public void theMainScreenStartsItsServicesAndEachBottomTabShowsItsFragment() throws Exception {
        MainActivity activity = main();
        List<String> started = new ArrayList<>();
        // Drains every started service into a list so the check does not depend on their order.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(NotificationService.class.getName())
                && started.contains(ApiSynchronizer.class.getName()) && started.contains(MusicService.class.getName()));
        // tabs and fragments pair by index; the last tab returns to the starting MusicFragment, so
        // it also checks switching back.
        int[] tabs = {R.id.search_item, R.id.navigation_dashboard, R.id.navigation_notifications, R.id.more, R.id.navigation_home};
        Class<?>[] fragments = {SearchFragment.class, SystemPlaylistsFragment.class, FavoritesPagerFragment.class,
                AboutFragment.class, MusicFragment.class};
        // The first screen holds MusicFragment before any tab is selected.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MusicFragment);
        for (int i = 0; i < tabs.length; i++) {
            ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(tabs[i]);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content);
            assertEquals(fragments[i], shown.getClass());
            assertTrue(shown.getView().isShown());
        }
    }

    /**
     * At the first start, before a sync, no dialog may show. After the sync, the next start shows
     * the update notice, and once the app reports version 0.9 another start shows the
     * critical-update notice and stops NotificationService.
     */
    @Test
    public void servedNoticesOpenTheirDialogsAtTheNextStart() throws Exception {
        main();
        // getLatestDialog is null when no dialog has been shown yet.
        assertNull(ShadowDialog.getLatestDialog());
        // The sync round stores the user's notices: an update for version 1.0, a block of 0.9.
        TestSupport.sync();
        main();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        List<String> shown = texts(update);
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.Notification_Update)));
        // button1 is the dialog's positive button; it must open the app's store page.
        update.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store;
        // Skips earlier started activities until the first VIEW intent.
        while (!Intent.ACTION_VIEW.equals((store = shadowOf(app).getNextStartedActivity()).getAction())) {
        }
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        // Lowering the installed version name makes the next start see the served notice as
        // critical.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        main();
        List<String> block = texts(ShadowDialog.getLatestDialog());
        assertTrue(block.toString(), block.contains(app.getString(R.string.Notification_CriticalUpdate)));
        // The first stopped service must be NotificationService.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(NotificationService.class.getName(), stopped.getComponent().getClassName());
    }

    /** The rate prompts shown so far (the served update notice shows at each start too). */
    private static List<Dialog> ratePrompts() {
        // Shown dialogs are told apart by the rating bar view.
        List<Dialog> prompts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.rating_bar) != null) {
                prompts.add(dialog);
            }
        }
        return prompts;
    }

    /**
     * After the sync, the second and third launches show no prompt and the fourth shows exactly
     * one.
     */
    @Test
    public void ratePromptShowsAtTheServedNumberOfLaunchesAfterASync() throws Exception {
        // Before the first sync no threshold is stored, so launches are not counted.
        main();
        TestSupport.sync();
        main();
        main();
        assertTrue(ratePrompts().isEmpty());
        main();
        // One prompt after the launch that reaches the served count.
        assertEquals(1, ratePrompts().size());
        Dialog prompt = ratePrompts().get(0);
        List<String> shown = texts(prompt);
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.rate_prompt_title)));

        // Four stars or more open the store, and a rating ends the prompts.
        RatingBar stars = prompt.findViewById(R.id.rating_bar);
        // A touch at 90% of the bar's width selects one of the top stars.
        float x = stars.getWidth() * 0.9f;
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
        assertFalse(prompt.isShowing());
        Intent store;
        while (!Intent.ACTION_VIEW.equals((store = shadowOf(app).getNextStartedActivity()).getAction())) {
        }
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // Three more launches must not add a prompt.
        for (int i = 0; i < 3; i++) {
            main();
        }
        assertEquals(1, ratePrompts().size());
    }

    /**
     * Picks out the notifications whose tap intent carries the reminder action, ignoring the
     * player's own notification.
     */
    private static List<Notification> reminders(NotificationManager manager) {
        List<Notification> reminders = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // The saved intent is the one the PendingIntent will deliver on a tap.
            if ("com.jaltavik.musiccloud.Notification1".equals(shadowOf(notification.contentIntent).getSavedIntent().getAction())) {
                reminders.add(notification);
            }
        }
        return reminders;
    }

    /**
     * After a sync and one start, a NotificationService built from the started intent must post
     * one reminder titled with the queued first song and carrying a large icon. A minute later the
     * poll keeps the same reminder, and the tap must play song 300001 on the running screen.
     */
    @Test
    public void aDueReminderShowsTheLastSongAndItsTapPlaysIt() throws Exception {
        // The served intervals: a start delay of 30 s (the poll counts whole minutes, so none) and a reminder every 6 hours.
        TestSupport.sync();
        // Cold, the music service queues the user's default playlist at its first song.
        main();
        Intent started;
        // Skips other started services until NotificationService's intent, which carries what the
        // service needs.
        while (!NotificationService.class.getName().equals((started = shadowOf(app).getNextStartedService()).getComponent().getClassName())) {
        }
        // Only created, so the poll runs as the service schedules it.
        ServiceController<NotificationService> poll = Robolectric.buildService(NotificationService.class, started).create();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitFor(() -> reminders(manager).size() == 1);
        Notification reminder = reminders(manager).get(0);
        assertEquals("Amber Lane - Paper Moons", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(reminder.getLargeIcon());

        // The next poll, a minute on, is within the reminder interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Gives the poll's worker time to finish before the main looper runs its results.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The same notification object shows that no new reminder was posted within the interval.
        assertSame(reminder, reminders(manager).get(0));

        // The tap reaches the running (singleTask) main screen, which plays the song.
        screens.get(screens.size() - 1).newIntent(shadowOf(reminder.contentIntent).getSavedIntent());
        // Playback starts asynchronously, so the test waits for it.
        TestSupport.waitFor(() -> DataHolder.getMusicService().isPlaying());
        assertEquals("300001", DataHolder.getCurrentSong().getResourceUniqueId());
        poll.destroy();
    }

    /**
     * Back must open the exit prompt, and its positive button must finish the screen.
     */
    @Test
    public void backOpensTheExitPromptAndExitFinishes() throws Exception {
        MainActivity activity = main();
        // In touch mode no view holds the focus, so the key reaches the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The prompt is the newest dialog shown.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(texts(exit).contains(app.getString(R.string.MainPage_DoYouWantToExit)));
        exit.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** A catalogue track as the back-end playlists give it. */
    private static Song track(long id, String name, int position) {
        // Artwork and stream links point at the test server, so the player loads them from it.
        String base = System.getProperty("musiccloud.server");
        // The id doubles as the track's resource id, which the reminder test checks as "300001";
        // the position drives the "n of m" label.
        return new Song(0L, String.valueOf(id), "", "SoundCloudSong", String.valueOf(id), "Amber Lane", name, 214000L,
                base + "/images/artwork/art-a-large.jpg", base + "/tracks/" + id + "/stream", "", "",
                "Amber Lane - " + name, "5001", position, 0L);
    }

    /**
     * Plays a two-song queue and then checks the mini player: its title, play/pause, the track
     * number, skipping to the next song, and hiding.
     */
    @Test
    public void miniPlayerShowsTheCurrentSongTogglesSkipsAndHides() throws Exception {
        MainActivity activity = main();
        MusicService service = DataHolder.getMusicService();
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(track(300001, "Paper Moons", 1));
        songs.add(track(300002, "Golden Hour", 2));
        // As a tap on a playlist's first row does.
        DataHolder.setPlayQueue(new PlaylistTracks(songs, "Pop Essentials", 5001L, "5001"));
        // Index 0 starts the first song in the queue.
        service.playSongAt(0);
        TextView title = activity.findViewById(R.id.small_title_view);
        TestSupport.waitFor(() -> title.getText().toString().equals("Amber Lane - Paper Moons") && service.isPlaying());
        assertTrue(title.isShown());
        activity.findViewById(R.id.smallPlayButton).performClick();
        assertFalse(service.isPlaying());
        activity.findViewById(R.id.smallPlayButton).performClick();
        TestSupport.waitFor(service::isPlaying);

        TextView number = activity.findViewById(R.id.player_track_number);
        // The label is the song's position and the queue length: the first of two songs reads "1
        // of 2".
        assertEquals("1 of 2", number.getText().toString());
        activity.findViewById(R.id.nexImageBtn).performClick();
        TestSupport.waitFor(() -> title.getText().toString().equals("Amber Lane - Golden Hour") && service.isPlaying());
        assertEquals("2 of 2", number.getText().toString());

        // Hiding the mini player stops the playback and clears the current song.
        activity.findViewById(R.id.icon_hide_small_player).performClick();
        TestSupport.waitFor(() -> !title.isShown());
        assertFalse(service.isPlaying());
        assertNull(DataHolder.getCurrentSong());
    }

    /**
     * After a sync, the first trending playlist's play-all is tapped. Popup items 1 and 2 must
     * open WebviewActivity on the song's page and on the uploader's page.
     */
    @Test
    public void thePlayerMenuOpensTheSongsAndTheUploadersPages() throws Exception {
        // The served user data turns the popup's page items on.
        TestSupport.sync();
        MainActivity activity = main();
        // Tag "fragment:0" names the first page of the pager; its ListView is the trending list.
        ListView trending = activity.getSupportFragmentManager().findFragmentByTag("fragment:0").getView().findViewById(android.R.id.list);
        // Header views are subtracted, so the count means playlist rows only; the test server
        // serves two.
        TestSupport.waitFor(() -> trending.getAdapter() != null && trending.getAdapter().getCount() - trending.getHeaderViewsCount() == 2);
        // Builds the first row's view and taps its play-all button, as a user would.
        trending.getAdapter().getView(trending.getHeaderViewsCount(), null, trending).findViewById(R.id.system_playlist_play_all).performClick();
        TestSupport.waitFor(() -> DataHolder.getCurrentSong() != null);

        String base = System.getProperty("musiccloud.server");
        String[] pages = {base + "/amber-lane/paper-moons", base + "/amber-lane"};
        // item is both the menu item id and, minus one, the index of the expected page.
        for (int item = 1; item <= 2; item++) {
            activity.findViewById(R.id.small_menu_button).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
            Intent page;
            while (!WebviewActivity.class.getName().equals((page = shadowOf(app).getNextStartedActivity()).getComponent().getClassName())) {
            }
            // The link travels in the "web_view_link" extra that WebviewActivity loads.
            assertEquals(pages[item - 1], page.getStringExtra("web_view_link"));
        }
        // Hiding the player ends the playback, so the started service reports no position after this test.
        activity.findViewById(R.id.icon_hide_small_player).performClick();
        TestSupport.waitFor(() -> DataHolder.getCurrentSong() == null);
    }
}
