package com.jaltavik.musiccloud;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.a21buttons.bottomnavigationview.widget.BottomNavigationView;
import com.google.gson.JsonObject;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Notification;
import com.jaltavik.musiccloud.entities.Song;
import com.jaltavik.musiccloud.fragments.SystemPlaylistsFragment;
import com.jaltavik.musiccloud.services.ApiSynchronizer;
import com.jaltavik.musiccloud.services.MusicService;
import com.jaltavik.musiccloud.services.NotificationService;
import com.jaltavik.musiccloud.ui.SplashActivity;
import com.music.mp3cloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import unnamed.AboutFragment;
import unnamed.FavoritesPagerFragment;
import unnamed.MusicFragment;
import unnamed.PlaylistTracks;
import unnamed.Preferences;
import unnamed.SearchFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1-J5, J26, J37: the splash, the main screen with its tabs, notices, rate and exit prompts and the mini player (the sync, J37, is in ServersTest). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.clearRealm();
        app = RuntimeEnvironment.getApplication();
        // As on a device, BaseActivity's bindService creates MusicService and hands over its binder.
        System.setProperty("robolectric.bindRealServices", "true");
        DataHolder.setMusicService(null);
        DataHolder.setCurrentSong(null);
        DataHolder.setPlayerController(null);
    }

    @After
    public void tearDown() {
        // Closing the screens unregisters their receivers and unbinds (so ends) the music service.
        for (ActivityController<MainActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        System.clearProperty("robolectric.bindRealServices");
        DataHolder.setMusicService(null);
    }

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

    private static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        texts(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private MainActivity main() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(screen);
        MainActivity activity = screen.get();
        TestSupport.waitFor(() -> DataHolder.getMusicService() != null);
        return activity;
    }

    @Test
    public void splashStoresTheServedAdConfigAndOpensTheMainScreen() throws Exception {
        DataHolder.setSoundCloudKey("stale-id", app);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Preferences prefs = new Preferences(app);
        assertEquals("standin-fb-interstitial-1", prefs.getFbint());
        assertEquals("standin-fb-banner-1", prefs.getFbban());
        assertEquals(1, prefs.getBannerAdsShow());
        assertEquals(1, prefs.getPermission());
        assertEquals(TestSupport.CLIENT_IDS, DataHolder.getSoundCloudKey(app));
    }

    @Test
    public void splashGoesOnWithTheSavedValuesWhenTheAdConfigHasNoBody() throws Exception {
        // A back-end that no longer lists the app answers 500 without a body.
        JsonObject config = TestSupport.server().apps().remove(app.getPackageName());
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());
            assertEquals(TestSupport.CLIENT_IDS, DataHolder.getSoundCloudKey(app));
        } finally {
            TestSupport.server().apps().put(app.getPackageName(), config);
        }
    }

    @Test
    public void theMainScreenStartsItsServicesAndEachBottomTabShowsItsFragment() throws Exception {
        MainActivity activity = main();
        List<String> started = new ArrayList<>();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(NotificationService.class.getName())
                && started.contains(ApiSynchronizer.class.getName()) && started.contains(MusicService.class.getName()));
        int[] tabs = {R.id.search_item, R.id.navigation_dashboard, R.id.navigation_notifications, R.id.more, R.id.navigation_home};
        Class<?>[] fragments = {SearchFragment.class, SystemPlaylistsFragment.class, FavoritesPagerFragment.class,
                AboutFragment.class, MusicFragment.class};
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MusicFragment);
        for (int i = 0; i < tabs.length; i++) {
            ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(tabs[i]);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content);
            assertEquals(fragments[i], shown.getClass());
            assertTrue(shown.getView().isShown());
        }
    }

    private static void storeNotice(String type, String title) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> r.copyToRealm(new Notification(title, "Major improvements. Most bugs have been fixed. Please update now!",
                    "", "Update Now", type, "1.0", type + "-1", "2024-01-01")));
        }
    }

    @Test
    public void storedNoticesOpenTheirDialogs() throws Exception {
        storeNotice("Update", "New Version Out Now");
        main();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        List<String> shown = texts(update);
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.Notification_Update)));
        update.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store;
        while (!Intent.ACTION_VIEW.equals((store = shadowOf(app).getNextStartedActivity()).getAction())) {
        }
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        storeNotice("Block", "App Critical Upgrade.");
        main();
        List<String> block = texts(ShadowDialog.getLatestDialog());
        assertTrue(block.toString(), block.contains(app.getString(R.string.Notification_CriticalUpdate)));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(NotificationService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void ratePromptShowsAfterTheConfiguredNumberOfLaunches() throws Exception {
        app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putInt("raterShowAfterAppLaunches", 3).commit();
        main();
        main();
        assertNull(ShadowDialog.getLatestDialog());
        main();
        Dialog prompt = ShadowDialog.getLatestDialog();
        List<String> shown = texts(prompt);
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.rate_prompt_title)));

        // Four stars or more open the store, and a rating ends the prompts.
        RatingBar stars = prompt.findViewById(R.id.rating_bar);
        float x = stars.getWidth() * 0.9f;
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
        assertFalse(prompt.isShowing());
        Intent store;
        while (!Intent.ACTION_VIEW.equals((store = shadowOf(app).getNextStartedActivity()).getAction())) {
        }
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        for (int i = 0; i < 3; i++) {
            main();
        }
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backOpensTheExitPromptAndExitFinishes() throws Exception {
        MainActivity activity = main();
        // In touch mode no view holds the focus, so the key reaches the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(texts(exit).contains(app.getString(R.string.MainPage_DoYouWantToExit)));
        exit.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** A catalogue track as the back-end playlists give it. */
    private static Song track(long id, String name, int position) {
        String base = System.getProperty("musiccloud.server");
        return new Song(0L, String.valueOf(id), "", "SoundCloudSong", String.valueOf(id), "Amber Lane", name, 214000L,
                base + "/images/artwork/art-a-large.jpg", base + "/tracks/" + id + "/stream", "", "",
                "Amber Lane - " + name, "5001", position, 0L);
    }

    @Test
    public void miniPlayerShowsTheCurrentSongTogglesSkipsAndHides() throws Exception {
        MainActivity activity = main();
        MusicService service = DataHolder.getMusicService();
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(track(300001, "Paper Moons", 1));
        songs.add(track(300002, "Golden Hour", 2));
        // As a tap on a playlist's first row does.
        DataHolder.setPlayerController(new PlaylistTracks(songs, "Pop Essentials", 5001L, "5001"));
        service.playSongAt(0);
        TextView title = activity.findViewById(R.id.small_title_view);
        TestSupport.waitFor(() -> title.getText().toString().equals("Amber Lane - Paper Moons") && service.isPlaying());
        assertTrue(title.isShown());
        activity.findViewById(R.id.smallPlayButton).performClick();
        assertFalse(service.isPlaying());
        activity.findViewById(R.id.smallPlayButton).performClick();
        TestSupport.waitFor(service::isPlaying);

        TextView number = activity.findViewById(R.id.player_track_number);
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
}
