/*
 * Robolectric tests that drive MusicService through play queues of catalogue tracks served by the
 * StandInServer. Each test resets the static DataHolder state and Realm, builds the service,
 * stores a PlaylistTracks queue in DataHolder and calls playSongAt. It then polls with
 * TestSupport.waitFor until the service is playing the expected resourceUniqueId. Transport
 * commands reach the service through onStartCommand, system broadcasts or the audio-focus listener
 * it registered. Track ends and retry delays are reached by advancing the main-looper clock with
 * idleFor.
 */
package com.jaltavik.musiccloud.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.jaltavik.musiccloud.MainActivity;
import com.jaltavik.musiccloud.TestSupport;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Song;
import com.jaltavik.musiccloud.widgets.PlayoAppWidget;
import com.music.mp3cloud.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import io.realm.Realm;
import unnamed.PlaylistSource;
import unnamed.PlaylistTracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J27 and J32-J36: the music service plays catalogue streams of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Action strings passed to onStartCommand by command().
     */
    private static final String NEXT = "com.jaltavik.music.cloud.NEXT";
    private static final String PREV = "com.jaltavik.music.cloud.PREV";
    private static final String TOGGLE = "com.jaltavik.music.cloud.TOGGLE_PLAYBACK";
    private Context context;
    /**
     * Set by start() or a test, and destroyed in tearDown; a test that destroys it itself nulls it
     * so tearDown skips it.
     */
    private ServiceController<MusicService> controller;
    private MusicService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.clearRealm();
        context = RuntimeEnvironment.getApplication();
        // DataHolder is static, so the queue, current song and service left by an earlier test are
        // cleared.
        DataHolder.setPlayQueue(null);
        DataHolder.setCurrentSong(null);
        DataHolder.setMusicService(null);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    /** A catalogue track as a back-end playlist stores it (Playlist.StartPlayPlaylist). */
    private static Song track(long id, String artist, String name, long seconds) {
        String base = System.getProperty("musiccloud.server");
        // The id fills both the second and fifth arguments, the duration is given in milliseconds
        // (214 s becomes 214000), and the combined "artist - name" string is the one the widget
        // and radio tests expect.
        return new Song(0L, String.valueOf(id), "", "SoundCloudSong", String.valueOf(id), artist, name, seconds * 1000,
                base + "/images/artwork/art-a-large.jpg", base + "/tracks/" + id + "/stream", "", "",
                artist + " - " + name, "5001", 0, 0L);
    }

    private static Song paperMoons() {
        return track(300001, "Amber Lane", "Paper Moons", 214);
    }

    private static Song goldenHour() {
        return track(300002, "Amber Lane", "Golden Hour", 187);
    }

    /** Starts the service as BaseActivity does (start, bind, publish), then plays the queue from index. */
    private void start(int index, Song... songs) {
        // The service is created and bound but gets no onStartCommand; commands come later through
        // command().
        controller = Robolectric.buildService(MusicService.class).create().bind();
        service = controller.get();
        DataHolder.setMusicService(service);
        // The playlist id 5001 matches the "5001" each track() carries.
        DataHolder.setPlayQueue(new PlaylistTracks(new ArrayList<>(Arrays.asList(songs)), "Pop Essentials", 5001L, "5001"));
        // playSongAt returns before playback starts, so play() waits for it.
        service.playSongAt(index);
    }

    private void play(int index, Song... songs) throws Exception {
        start(index, songs);
        waitPlaying(songs[index].getResourceUniqueId());
    }

    private void waitPlaying(String id) throws Exception {
        // Because of short-circuit evaluation, the current song is read only once isPlaying() is
        // true.
        TestSupport.waitFor(() -> service.isPlaying() && id.equals(DataHolder.getCurrentSong().getResourceUniqueId()));
    }

    private void command(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
    }

    /** Runs the clock on by the given time, e.g. to the end of the current track. */
    private static void playFor(long seconds) {
        // The looper clock moves on and every task due within that span runs, e.g. 214 s reaches
        // the end of Paper Moons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void aQueueOfTwoTracksPlaysAndPostsTheNotification() throws Exception {
        // Threads alive before playback are recorded so that only those started by the service are
        // checked after destroy.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        play(0, paperMoons(), goldenHour());

        assertEquals(Player.STATE_READY, service.getPlaybackState());
        try (Realm realm = Realm.getDefaultInstance()) {
            // Starting a track marks its Realm row as history; a missing row would fail here with
            // a NullPointerException.
            assertTrue(realm.where(Song.class).equalTo("resourceUniqueId", "300001").findFirst().isHistory());
        }
        // The service's 1 s position check puts the notification up early in the track.
        playFor(1);
        TestSupport.waitFor(() -> shadowOf(service).getLastForegroundNotification() != null);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Amber Lane", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Paper Moons", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The number of notification actions is pinned at three.
        assertEquals(3, notification.actions.length);
        // A tap opens MainActivity's player, with a PendingIntent API 31+ accepts.
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("to_open_player", false));
        // The flag is tested bitwise because the PendingIntent may carry other flags too.
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);

        // Destroyed, the service ends the thread of its position check, which would otherwise hold it.
        controller.destroy();
        // Nulled so tearDown does not destroy the service a second time.
        controller = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a number, so only timers started
            // during this test are joined.
            if (!threads.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void transportCommandsChangeTheSongAndThePausedState() throws Exception {
        play(0, paperMoons(), goldenHour());

        // NEXT moves to index 1, PREV back to index 0, and two TOGGLEs pause and then resume the
        // same track.
        command(NEXT);
        waitPlaying("300002");
        command(PREV);
        waitPlaying("300001");
        command(TOGGLE);
        TestSupport.waitFor(() -> service.isPaused());
        command(TOGGLE);
        waitPlaying("300001");
    }

    @Test
    public void aColdServiceToggledFromTheWidgetPlaysTheDefaultPlaylist() throws Exception {
        // The sync round stores the user's playlists, the default one (Paper Moons, Golden Hour) among them.
        TestSupport.sync();
        // With no bind and no queue (setUp cleared it), a toggle has only the default playlist
        // stored by the sync round to play.
        controller = Robolectric.buildService(MusicService.class).create();
        service = controller.get();

        command(TOGGLE);
        waitPlaying("300001");
        // With no screen bound to the service, a short notification sound asks it to duck.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The listener comes from the focus request the toggle made; after the duck request the
        // service must still be playing.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackMovesOnPerTheRepeatMode() throws Exception {
        play(0, paperMoons(), goldenHour());

        service.setRepeatMode(PlaylistSource.RepeatMode.All);
        // In repeat-all mode the 214 s end of Paper Moons moves on to Golden Hour.
        playFor(214);
        waitPlaying("300002");

        service.setRepeatMode(PlaylistSource.RepeatMode.One);
        playFor(187);
        waitPlaying("300002");
        // In repeat-one mode Golden Hour restarts, so its position is back under one second.
        assertTrue(service.getCurrentPosition(false) < 1000);

        service.setRepeatMode(PlaylistSource.RepeatMode.None);
        playFor(187);
        // In no-repeat mode, the end of the last track leaves the service paused on the first
        // track.
        TestSupport.waitFor(() -> service.isPaused() && "300001".equals(DataHolder.getCurrentSong().getResourceUniqueId()));
    }

    @Test
    public void aMissingStreamIsReplacedOrSkipped() throws Exception {
        // With the app open (MainActivity alive), a broken track is replaced by a search on its
        // title, or skipped when nothing matches.
        MainActivity.destroyed = false;
        try {
            // Track 399998 has no stream, and its replacement is Golden Hour, 300002, which is
            // written into queue slot 0.
            start(0, track(399998, "Amber Lane", "Golden Hour (live)", 187), paperMoons());
            waitPlaying("300002");
            assertEquals("300002", DataHolder.getPlayQueue().getTracks().get(0).getResourceUniqueId());

            // "Lost Track" matches nothing, so playback skips to index 1, Paper Moons.
            DataHolder.setPlayQueue(new PlaylistTracks(new ArrayList<>(Arrays.asList(
                    track(399999, "Nobody", "Lost Track", 200), paperMoons())), "Pop Essentials", 5001L, "5001"));
            service.playSongAt(0);
            waitPlaying("300001");
        } finally {
            MainActivity.destroyed = true;
        }

        try {
            String url = System.getProperty("musiccloud.server") + "/tracks/399999/stream?client_id=standin-client-one";
            // Opening the stream directly through the service's data-source factory shows that the
            // server answers 404 for that track; the AssertionError from fail is not caught by
            // this catch.
            service.createIcyFactory(null).createDataSource().open(new DataSpec(Uri.parse(url)));
            fail("a 404 stream opened");
        } catch (HttpDataSource.InvalidResponseCodeException e) {
            assertEquals(404, e.responseCode);
        }
    }

    @Test
    public void refusedClientIdsLoadTheSongAgainThenStopWithAMessage() throws Exception {
        // The ids the app stored at its start are no longer accepted.
        TestSupport.rotateClientIds();
        // Single-element arrays let the anonymous receiver update values the test reads
        // afterwards.
        int[] loads = new int[1];
        boolean[] spinner = new boolean[1];
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any other action sets the flag to true on show and false on hide, so it ends up
                // holding the last preloader state.
                if (intent.getAction().equals("MEDIA_PLAYER_DATA_SOURCE_CHANGED")) loads[0]++;
                else spinner[0] = intent.getAction().equals("show_preloader_action");
            }
        }, filter("MEDIA_PLAYER_DATA_SOURCE_CHANGED", "show_preloader_action", "hide_preloader_action"));

        start(0, paperMoons());
        TestSupport.waitFor(() -> {
            // Each pass moves the clock 100 ms so the service's delayed reloads fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertEquals(context.getString(R.string.ToastPrompt_SoundCloudServerError), ShadowToast.getTextOfLatestToast());
        // The first load and five loads again.
        assertEquals(6, loads[0]);
        assertFalse(spinner[0]);
        assertFalse(service.isPlaying());
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        return filter;
    }

    @Test
    public void unpluggingTheHeadsetOrLosingAudioFocusPausesAndRegainingFocusPlaysOn() throws Exception {
        play(0, paperMoons(), goldenHour());

        // A state extra of 0 reports the headset as unplugged.
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        TestSupport.waitFor(() -> service.isPaused());
        command(TOGGLE);
        waitPlaying("300001");
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        TestSupport.waitFor(() -> service.isPaused());

        command(TOGGLE);
        waitPlaying("300001");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The listener belongs to the focus request made by the latest resume, so focus changes
        // reach the current playback.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        TestSupport.waitFor(() -> service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitPlaying("300001");
    }

    @Test
    public void mediaButtonsReachTheService() throws Exception {
        play(0, paperMoons(), goldenHour());

        // Only an ACTION_DOWN event is sent, with no matching up event.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        waitPlaying("300002");
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        TestSupport.waitFor(() -> service.isPaused());
    }

    @Test
    public void theWidgetShowsTheCurrentTitle() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The shadow registers a widget instance of PlayoAppWidget with this layout and returns
        // its id, which widgetTitle() reads.
        int widgetId = shadowOf(manager).createWidget(PlayoAppWidget.class, R.layout.playo_app_widget);

        play(0, paperMoons(), goldenHour());
        TestSupport.waitFor(() -> "Amber Lane - Paper Moons".equals(widgetTitle(manager, widgetId)));
        command(NEXT);
        TestSupport.waitFor(() -> "Amber Lane - Golden Hour".equals(widgetTitle(manager, widgetId)));
    }

    private static String widgetTitle(AppWidgetManager manager, int widgetId) {
        // The view is looked up again on every call, so each poll sees the latest RemoteViews
        // update.
        return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.appwidget_text)).getText().toString();
    }

    @Test
    public void aRadioStreamTitleReachesThePlayer() throws Exception {
        String[] title = new String[1];
        // The receiver is registered before play(); setUp already replaced the manager, so only
        // this test's receiver is listening.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                title[0] = intent.getStringExtra("radioMetadata");
            }
        }, new IntentFilter("radio_metadata_action"));

        play(0, track(300101, "Night Owl Radio", "Late Set", 590));
        TestSupport.waitFor(() -> title[0] != null);
        // The broadcast title has the same "artist - name" form that track() builds.
        assertEquals("Night Owl Radio - Late Set", title[0]);
    }
}
