/*
 * Holds app-wide state in static fields: playback state (current song, play queue, music service,
 * a paused-by-system flag) and lazily built shared helpers (image loader, headset receiver, sync
 * manager). Settings live in the private "MyPreferences" SharedPreferences file; each getter there
 * falls back to a fixed default when its key was never written. The two load methods fetch user
 * settings, notices and playlists with blocking Retrofit calls and save them to preferences and
 * Realm. init has to run before getSyncManager is first called, because the sync manager is built
 * from the static appContext that init sets.
 */
package com.jaltavik.musiccloud.appdata;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.jaltavik.musiccloud.applistener.HeadsetIntentReceiver;
import com.jaltavik.musiccloud.entities.Notification;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.Song;
import com.jaltavik.musiccloud.services.MusicService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import io.realm.Realm;
import retrofit2.Response;
import unnamed.ApiClients;
import unnamed.ImageLoader;
import unnamed.MusicApi;
import unnamed.PlaylistDetail;
import unnamed.PlaylistDetailResponse;
import unnamed.PlaylistTracks;
import unnamed.SongActions;
import unnamed.SongInfo;
import unnamed.SongListResponse;
import unnamed.SyncManager;
import unnamed.UserDataResponse;

/**
 * All members are static, so every caller shares one copy for the whole process, whichever
 * instance or thread touches it.
 */
public class DataHolder extends Application {

    /**
     * Set by init or setAppContext; getRandomSoundCloudKey and getSyncManager read it, so both see
     * null until one of those setters has run.
     */
    private static Context appContext;
    private static Song currentSong;
    private static PlaylistTracks playQueue;
    protected static MusicService musicService;
    public static ImageLoader imageLoader;
    private static HeadsetIntentReceiver headsetReceiver;
    /**
     * Set to true by HeadsetIntentReceiver when it stops playback on unplug or noisy audio; read
     * back through isPausedBySystem.
     */
    private static boolean pausedBySystem;
    private static String lastModifiedKey = "LAST_MODIFIED";
    private static String nameKey = "NAME";
    /**
     * Built on first use by getRandomCoverName and then reused.
     */
    private static List<String> coverImages;
    private static Object lock = new Object();
    private static List<String> searchKeywords;
    private static boolean isReady;
    /**
     * Created once by getSyncManager, with whatever appContext held at that moment.
     */
    private static SyncManager syncManager;
    public static int counter = 1;


    /**
     * The order matters: the application context is stored first so the SyncManager built by
     * getSyncManager receives it rather than null. The ImageLoader is built with the caller's
     * context as given.
     */
    public static void init(Context ctx) {
        setAppContext(ctx.getApplicationContext());
        getImageLoader(ctx);
        getSyncManager();
    }

    /**
     * Runs on the sync thread. Stores each served key under the key its getter reads, and the
     * served notices replacing those of the same uid. A failed call throws.
     */
    public static void loadUserData(String userId, Context ctx) throws Exception {
        Log.d("DataHolder", "loadUserData " + userId);
        // execute() blocks the calling thread until the response arrives, so this must not run on
        // the main thread.
        Response<UserDataResponse> response = ApiClients.getMusicApiRetrofit().create(MusicApi.class).getUserData(userId).execute();
        final UserDataResponse data = response.body();
        // Retrofit gives a null body for a non-2xx response, so an HTTP error surfaces here as an
        // IOException that carries the status code.
        if (data == null) {
            throw new IOException("users: HTTP " + response.code());
        }
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A field missing from the response leaves its stored value untouched, and the matching
        // getter keeps returning the old value or its default.
        if (data.raterShowAfterAppLaunches != null) editor.putInt("raterShowAfterAppLaunches", data.raterShowAfterAppLaunches);
        if (data.blockedStrings != null) editor.putString("BlockedStringsArray", data.blockedStrings.toString());
        if (data.companyAdButtonIsEnabled != null) editor.putBoolean("companyAdButtonIsEnabled", data.companyAdButtonIsEnabled);
        if (data.findThisLyricButtonEnabled != null) editor.putBoolean("findThisLyricButtonEnabled", data.findThisLyricButtonEnabled);
        if (data.thisRingtoneButtonEnabled != null) editor.putBoolean("thisRingtoneButtonEnabled", data.thisRingtoneButtonEnabled);
        if (data.watchThisVideoButtonEnabled != null) editor.putBoolean("watchThisVideoButtonEnabled", data.watchThisVideoButtonEnabled);
        if (data.ifToShowFlipper != null) editor.putBoolean("ifToShowFlipper", data.ifToShowFlipper);
        if (data.accountSyncTimeInSeconds != null) editor.putInt("accountSyncTimeInSeconds", data.accountSyncTimeInSeconds);
        if (data.nativeSearchAdvertiserId != null) editor.putString("nativeSearchAdvertiserId", data.nativeSearchAdvertiserId);
        // commit() writes to disk synchronously before the two notification timings below, which
        // each commit separately.
        editor.commit();
        // These values arrive as strings and are parsed with Long.parseLong, so a non-numeric
        // value throws NumberFormatException after the settings above are already saved.
        if (data.notificationStartInMs != null) setNotificationStartMs(data.notificationStartInMs, ctx);
        if (data.notificationReminderInMs != null) setNotificationReminderMs(data.notificationReminderInMs, ctx);

        if (data.notifications != null) {
            // try-with-resources closes this thread's Realm instance even when the transaction
            // throws.
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        for (Notification notification : data.notifications) {
                            // Deleting by uid before copying keeps one stored notice per uid; if
                            // the response repeats a uid, the later entry replaces the earlier one
                            // within this same transaction.
                            realm.where(Notification.class).equalTo("uid", notification.getUid()).findAll().deleteAllFromRealm();
                            realm.copyToRealm(notification);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs on the sync thread. Each served playlist whose uid is not stored yet (a playlist the
     * user deleted stays stored, marked DELETE) is stored as a USER playlist with its songs.
     */
    public static void loadUserPlaylists(String userId, Context ctx) throws Exception {
        Log.d("DataHolder", "loadUserPlaylists " + userId);
        MusicApi api = ApiClients.getMusicApiRetrofit().create(MusicApi.class);
        Response<PlaylistDetailResponse> response = api.getUserPlaylists(userId).execute();
        // A failed list call throws before anything is written to Realm.
        if (response.body() == null) {
            throw new IOException("users/playlists: HTTP " + response.code());
        }
        try (Realm realm = Realm.getDefaultInstance()) {
            for (PlaylistDetail item : response.body().playlists) {
                // Uids already stored are skipped, so repeated syncs never duplicate a playlist or
                // re-fetch its songs.
                if (realm.where(Playlist.class).equalTo("uid", item.uid).findFirst() != null) {
                    continue;
                }
                // Songs are fetched before the transaction opens, so the network call never runs
                // inside a write. A failure here throws and stops the loop, but playlists
                // committed in earlier iterations stay stored.
                Response<SongListResponse> songs = api.getPlaylistSongs(item.uid).execute();
                if (songs.body() == null) {
                    throw new IOException("playlists: HTTP " + songs.code());
                }
                // Numbered and given an id as SongActions numbers a playlist the user creates.
                int count = (int) realm.where(Playlist.class).equalTo("type", "USER").notEqualTo("status", "DELETE").count();
                // The count is re-read on each iteration, after the previous playlist was
                // committed. With 3 active user playlists the new one gets number 4, and the next
                // new one in the same sync gets 5.
                final Playlist playlist = new Playlist(item.uid, item.lastModification, item.name, item.likes, item.totalDuration,
                        item.total, item.image, item.views, "USER", count + 1);
                // With count 3, the id is drawn between 1003 and 100000000.
                playlist.setId((long) SongActions.randomInRange(count + 1000, 100000000));
                // The playlist and all its songs are committed together, so a playlist is never
                // stored without its songs.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Linked both by uid (getSongs) and by local id (totalSongs), numbered 1, 2, 3…
                        int number = 1;
                        for (SongInfo song : songs.body().songs) {
                            // The server duration is in seconds and stored in milliseconds; the
                            // 1000L makes the product long, so 215 seconds becomes 215000.
                            realm.copyToRealm(new Song(0L, song.uid, song.lastModification, song.soundCloudSong, song.resourceUniqueId,
                                    song.artistName, song.songName, song.durationInSeconds * 1000L, song.coverUrl, song.streamUrl,
                                    song.songUrl, song.uploaderUrl, song.title, playlist.getUid(), number++, playlist.getId()));
                        }
                        // The playlist is copied after its songs, inside the same transaction.
                        realm.copyToRealm(playlist);
                    }
                });
            }
        }
    }

    /**
     * Defaults to true until loadUserData has stored a value for ifToShowFlipper.
     */
    public static boolean shouldShowFlipper(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("ifToShowFlipper", true);
    }

    /**
     * Stores 0 so that getLastSyncTime then returns the epoch, as if no sync had ever run. A null
     * context leaves the stored time unchanged.
     */
    public static void resetSyncTime(Context appContext) {
        if (appContext == null || appContext.getApplicationContext() == null) {
            return;
        }
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastSynchronizerRunTime", 0);
        editor.commit();
    }

    /**
     * Defaults to 600 seconds, that is 10 minutes, until the server sends a value.
     */
    public static int getAccountSyncSeconds(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        return prefs.getInt("accountSyncTimeInSeconds", 600);
    }

    /**
     * Returns the text form saved by loadUserData, or "[]" if nothing was saved.
     */
    public static String getBlockedStrings(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        return prefs.getString("BlockedStringsArray", "[]");
    }

    public static boolean isCompanyAdButtonEnabled(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("companyAdButtonIsEnabled", false);
    }

    public static boolean isFindLyricButtonEnabled(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("findThisLyricButtonEnabled", false);
    }

    /**
     * Built once from the first context passed in; later calls return the same loader and ignore
     * their argument.
     */
    public static ImageLoader getImageLoader(Context context) {
        if(imageLoader == null){
            imageLoader = new ImageLoader(context);
        }
        return imageLoader;
    }

    /**
     * Returns the epoch, not null, when no show time has been saved.
     */
    public static Date getLastNotificationShow(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        return new Date(prefs.getLong("lastNotificationShow", 0));
    }

    public static Date getLastSeenDate(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        return new Date(prefs.getLong("LastSeenDate", 0));
    }
    /**
     * A missing context gives the same answer as a sync that never ran: the epoch.
     */
    public static Date getLastSyncTime(Context appContext) {
        if (appContext == null || appContext.getApplicationContext() == null) {
            return new Date(0);
        }
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        return new Date(prefs.getLong("lastSynchronizerRunTime", 0));
    }

    /**
     * Returns "" with a null context; otherwise reads the same preferences file, straight from the
     * given context.
     */
    public static String getNativeSearchAdvertiserId(Context appContext) {
        if (appContext == null) {
            return "";
        }
        SharedPreferences prefs = appContext.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return prefs.getString("nativeSearchAdvertiserId", "");
    }

    /**
     * Defaults to 21600000 ms, which is 6 hours.
     */
    public static long getNotificationReminderMs(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        return prefs.getLong("notificationReminderInMs", 21600000);
    }

    /**
     * Defaults to 259200000 ms, which is 3 days.
     */
    public static long getNotificationStartMs(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        return prefs.getLong("notificationStartInMs", 259200000);
    }

    /**
     * Returns one of nine fixed file names at random.
     */
    public static String getRandomCoverName() {
        if (coverImages == null) {
            coverImages = new ArrayList<>();
            coverImages.add("cover_blur_1.jpg");
            coverImages.add("cover_blur_2.jpg");
            coverImages.add("cover_blur_3.jpg");
            coverImages.add("cover_blur_4.jpg");
            coverImages.add("cover_blur_5.jpg");
            coverImages.add("cover_blur_6.jpg");
            coverImages.add("cover_blur_7.jpg");
            coverImages.add("cover_blur_8.jpg");
            coverImages.add("cover_blur_9.jpg");
        }
        // The bound 9 must match the list size: a tenth name added above would never be picked
        // unless this bound changes too.
        int number = (new Random()).nextInt(9);
        return coverImages.get(number);
    }

    /**
     * Returns 0 until a value has been received.
     */
    public static int getRaterShowAfterLaunches(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        return prefs.getInt("raterShowAfterAppLaunches", 0);
    }

    /**
     * Relies on appContext having been set through init or setAppContext, since getSoundCloudKey
     * dereferences the context.
     */
    public static String getRandomSoundCloudKey() {
        String soundCloudKeys = DataHolder.getSoundCloudKey(DataHolder.getAppContext());
        String[] keys = soundCloudKeys.split(",");
        // Each comma-separated entry is equally likely: with two keys, nextInt(2) returns 0 or 1.
        int number = (new Random()).nextInt(keys.length);
        Log.e("SoundCloudKey : ", String.valueOf(number));
        return keys[number];
    }

    public static boolean isRingtoneButtonEnabled(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("thisRingtoneButtonEnabled", false);
    }

    public static boolean isWatchVideoButtonEnabled(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        return prefs.getBoolean("watchThisVideoButtonEnabled", false);
    }

    public static void setSearchedTerm(String searchedTerm, Context applicationContext) {
        SharedPreferences prefs = applicationContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SearchedTerm", searchedTerm);
        editor.commit();
    }

    public static void setSoundCloudKey(String soundCloudKeys, Context applicationContext) {
        SharedPreferences prefs = applicationContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mp3SoundCloudKey", soundCloudKeys);
        editor.commit();
    }

    // Comma-separated list of client keys; one is picked at random per request.
    public static String getSoundCloudKey(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        return prefs.getString("mp3SoundCloudKey", "YOUR_SOUNDCLOUD_CLIENT_ID_1,YOUR_SOUNDCLOUD_CLIENT_ID_2");
    }

    /**
     * Long.parseLong throws NumberFormatException on a non-numeric string, and in that case
     * nothing is written.
     */
    public static void setNotificationReminderMs(String reminderMs, Context applicationContext) {
        SharedPreferences prefs = applicationContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("notificationReminderInMs", Long.parseLong(reminderMs));
        editor.commit();
    }

    public static void setNotificationStartMs(String startMs, Context applicationContext) {
        SharedPreferences prefs = applicationContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("notificationStartInMs", Long.parseLong(startMs));
        editor.commit();
    }

    /**
     * Records "now" for each of the three timestamps only where none is stored yet, so a first-run
     * date, once saved, is kept by later calls.
     */
    public static void initUsageDates(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A stored value of 0 is treated the same as a missing key.
        if (prefs.getLong("FirstUsageDate",0) == 0) {
            Date date = new Date();
            editor.putLong("FirstUsageDate", date.getTime());
            editor.commit();
        }
        if (prefs.getLong("LastSeenAdNotificationTime",0) == 0) {
            Date date = new Date();
            editor.putLong("LastSeenAdNotificationTime", date.getTime());
            editor.commit();
        }
        if (prefs.getLong("LastSeenPlayoProTime",0) == 0) {
            Date date = new Date();
            editor.putLong("LastSeenPlayoProTime", date.getTime());
            editor.commit();
        }
    }

    /**
     * Saves the current time and sets the activity usage counter back to 0 in a single commit.
     */
    public static void resetAdAppearance(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Date date = new Date();
        editor.putLong("LastAdAppearanceTime", date.getTime());
        editor.putInt("ActivityUsage", 0);
        editor.commit();
    }

    public static void setLastOpenAppTime(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Date date = new Date();
        editor.putLong("LastOpenAppTime", date.getTime());
        editor.commit();
    }

    public static void setLastSeenDate(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Date date = new Date();
        editor.putLong("LastSeenDate", date.getTime());
        editor.commit();
    }

    public static void setLastNotificationShow(Context appContext) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Date date = new Date();
        editor.putLong("lastNotificationShow", date.getTime());
        editor.commit();
    }

    /**
     * Does nothing when there is no context, so the previous sync time stays in place.
     */
    public static void setLastSyncTime(Context appContext) {
        if (appContext == null || appContext.getApplicationContext() == null) {
            return;
        }
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Date date = new Date();
        editor.putLong("lastSynchronizerRunTime", date.getTime());
        editor.commit();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Song getCurrentSong() {
        return currentSong;
    }

    public static List<String> getSearchKeywords() {
        return searchKeywords;
    }

    /**
     * The receiver is created once and handed back on every call, so the same object can later be
     * passed to unregister.
     */
    public static HeadsetIntentReceiver getHeadsetReceiver() {
        if(headsetReceiver == null){
            headsetReceiver = new HeadsetIntentReceiver();
        }
        return headsetReceiver;
    }

    public static MusicService getMusicService() {
        return musicService;
    }

    public static PlaylistTracks getPlayQueue() {
        return playQueue;
    }

    /**
     * The first call fixes the context; if appContext is still null at that point, the manager is
     * built with null and kept.
     */
    public static SyncManager getSyncManager() {
        if(syncManager == null){
            syncManager = new SyncManager(appContext);
        }
        return syncManager;
    }

    public static String getLastModifiedKey() {
        return lastModifiedKey;
    }

    /**
     * Returns "" when the package lookup fails for any reason.
     */
    public static String getAppVersionName(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static void setAppContext(Context appContext) {
        DataHolder.appContext = appContext;
    }

    public static void setCurrentSong(Song currentSong) {
        DataHolder.currentSong = currentSong;
    }

    public static void setMusicService(MusicService musicService) {
        DataHolder.musicService = musicService;
    }

    public static void setPlayQueue(PlaylistTracks playQueue) {
        DataHolder.playQueue = playQueue;
    }

    public static void setNameKey(String nameKey) {
        DataHolder.nameKey = nameKey;
    }

    public static void setPausedBySystem(boolean pausedBySystem) {
        DataHolder.pausedBySystem = pausedBySystem;
    }

    public static boolean isPausedBySystem() {
        return pausedBySystem;
    }

    public static void setLastModifiedKey(String lastModifiedKey) {
        DataHolder.lastModifiedKey = lastModifiedKey;
    }

    static {
        // Arrays.asList gives a fixed-size list, and getSearchKeywords returns it as is, so
        // callers get UnsupportedOperationException if they add or remove entries.
        searchKeywords = Arrays.asList("art", "acid", "album", "anime", "audio", "anthem", "arabic",
                "artist", "ableton", "african", "big", "baby", "back", "band", "bass", "beat", "best", "banda",
                "beach", "beats", "city", "club", "cool", "cult", "chill", "choir", "cover", "crazy", "canada", "celtic",
                "dj", "day", "dub", "daft", "dark", "dead", "deep", "demo", "dope", "down", "ep", "edm", "easy",
                "edit", "epic", "ethnic", "electro", "electric", "eurodance", "exclusive", "fun", "feat",
                "feel", "film", "fire", "flow", "folk", "free", "funk", "first", "go", "goa", "god", "game", "girl",
                "green", "grime", "gabber", "garage", "glitch", "hit", "hot", "hard", "high", "home", "happy",
                "heart", "heavy", "house", "hip hop", "idm", "ibiza", "indie", "intro", "indian", "indie pop",
                "indie rock", "industrial", "instrumental", "improvisation", "jam", "jazz", "j-pop", "japan", "jazzy", "jungle",
                "jazz funk", "jazz fusion", "kid", "kick", "k-pop", "krautrock", "life", "live", "loop", "lost", "love",
                "latin", "light", "lo-fi", "logic", "london", "mc", "mix", "mind", "mambo", "metal", "music", "mashup",
                "mellow", "melody", "mexico", "new", "news", "nice", "night", "noise", "nu jazz", "nudisco", "new wave",
                "neurofunk", "national folk", "old", "opera", "other", "oldies", "oriental", "original",
                "oldschool", "orchestral", "other music", "other sounds", "pop", "prog", "punk", "paris",
                "party", "piano", "polka", "power", "promo", "people", "r&b", "rap", "raw", "rain", "rave", "real",
                "rock", "radio", "ragga", "relax", "sad", "set", "ska", "sub", "sun", "show", "sick", "slow", "soca",
                "solo", "tech", "trap", "trip", "tune", "tango", "track", "trash", "techno", "terror", "top 40",
                "uk", "urban", "unsigned", "uplifting", "underground", "uplifting trance",
                "video", "vinyl", "vocal", "voice", "violin", "wave", "west", "word", "work", "world", "wobble");
    }
}
