/*
 * Helpers shared by the Robolectric tests, all static and all keeping state across tests in the
 * same JVM. server() starts the StandInServer at most once and, on every call, resets the
 * LocalBroadcastManager singleton, writes CLIENT_IDS back into the app's properties and runs
 * SplashActivity until it launches its next screen. clearRealm() empties the default Realm, and
 * sync() waits for ApiSynchronizer to store the default playlist. Every wait goes through
 * waitFor(), which idles the main looper between checks. server() must run before
 * rotateClientIds(), which reads the server field.
 */
package com.jaltavik.musiccloud;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.services.ApiSynchronizer;
import com.jaltavik.musiccloud.ui.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import io.realm.Realm;
import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared test set-up: the stand-in servers, an empty store, and waiting for background work. */
public final class TestSupport {
    /**
     * Comma-separated ids written back on every server() call, which undoes rotateClientIds()
     * before the next test.
     */
    public static final String CLIENT_IDS = "standin-client-one,standin-client-two";
    /**
     * Static, so every test class in the JVM shares one server; only server() assigns it.
     */
    private static StandInServer server;

    /**
     * Starts the stand-in servers once, on the port of the musiccloud.server setting that the pom gives
     * the test run, then starts the app from its launcher: the splash stores the served ad config and
     * client ids, and opens the main screen, which each test starts as it needs.
     */
    public static StandInServer server() throws Exception {
        if (server == null) {
            String url = System.getProperty("musiccloud.server");
            server = StandInServer.start(url == null ? 0 : Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
            // The property is replaced with the server's real base URL, which PlaybackTest.track()
            // reads to build artwork and stream URLs.
            System.setProperty("musiccloud.server", server.baseUrl());
        }
        // LocalBroadcastManager keeps its receivers for the whole run: the screens of earlier tests leave theirs.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mInstance");
        receivers.setAccessible(true);
        // Nulling the static instance makes the next getInstance() build a fresh manager with no
        // receivers.
        receivers.set(null, null);
        // The music API accepts the catalogue's client ids again (see rotateClientIds).
        server.apps().get(RuntimeEnvironment.getApplication().getPackageName()).addProperty("tag10", CLIENT_IDS);
        DataHolder.setAppContext(RuntimeEnvironment.getApplication());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is only watched until it asks to start an activity; that activity is popped
        // off the queue and never created.
        waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        // Dialogs the splash showed are forgotten, so a test only sees its own.
        ShadowDialog.reset();
        return server;
    }

    /** The music API takes new client ids, so it refuses those the app has stored until the next server() call. */
    public static void rotateClientIds() {
        server.apps().get(RuntimeEnvironment.getApplication().getPackageName()).addProperty("tag10", "standin-client-rotated");
    }

    /**
     * deleteAll runs inside a transaction, and try-with-resources closes the Realm instance.
     */
    public static void clearRealm() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(Realm::deleteAll);
        }
    }

    /**
     * A sync round of the periodic sync (J37), run by ApiSynchronizer as MainActivity starts it, on
     * a SyncManager of this test's application; waits until its last step has stored the user's
     * playlists with the default one (AppUtils.loadDefaultPlaylist's uid). Returns the service's controller.
     */
    public static ServiceController<ApiSynchronizer> sync() throws Exception {
        // DataHolder keeps the SyncManager of the first application of the run.
        Field syncManager = DataHolder.class.getDeclaredField("syncManager");
        syncManager.setAccessible(true);
        syncManager.set(null, null);
        // Only create() is called, so the service's work must come from onCreate; waitFor then
        // idles the looper so it can finish.
        ServiceController<ApiSynchronizer> synchronizer = Robolectric.buildService(ApiSynchronizer.class).create();
        waitFor(() -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                // A new Realm instance is opened and closed on every poll, so each check sees the
                // latest committed data.
                return realm.where(Playlist.class).equalTo("uid", "580c2eea-40bd-4d7d-96fa-8375f729a138").findFirst() != null;
            }
        });
        return synchronizer;
    }

    /** Runs the main looper for a second, long enough for the stand-in server's answers to arrive, then lets their toasts show. */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1000;
        // Each waitFor pass idles the looper and sleeps 20 ms, so about 50 passes run while
        // background threads get real time.
        waitFor(() -> System.currentTimeMillis() > end);
        // idleFor advances the paused main-looper clock by 200 ms so delayed posts, such as
        // toasts, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Runs the main looper until the condition holds, failing after 15 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper is idled before each check, so work posted by the previous pass is done
            // when the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            // The deadline is checked only after a false result, so a condition that holds on the
            // last pass still passes; fail throws an AssertionError that ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
