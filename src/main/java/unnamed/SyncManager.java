/*
 * Refreshes user data, user playlists and the genre list when the last sync is at least 30 minutes
 * old. refreshIfStale stamps the sync time first, then starts three threads and joins them, so its
 * caller waits until they end. The genre thread only enqueues an asynchronous request, so the
 * genre database update may finish after refreshIfStale returns. A failure in user-data loading or
 * in the genre request calls DataHolder.resetSyncTime.
 */
package unnamed;

import android.content.Context;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Genre;

import io.realm.Realm;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Date;
import java.util.List;

public class SyncManager {

    private Context context;
    private Object lock = new Object();

    private Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            try {
                // If loading user data throws, playlists are not loaded in this round; the error
                // is logged and reported through resetSyncTime.
                DataHolder.loadUserData("555555555", context);
                DataHolder.loadUserPlaylists("555555555", context);
            } catch (Exception ex) {
                ThrowableExtension.printStackTrace(ex);
                DataHolder.resetSyncTime(context);
            }
        }
    };

    private Runnable noopTask = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * Requests the genre list through the retrofit API. The call is enqueued, so this thread ends
     * at once and the callbacks run later on a thread other than this one.
     */
    private Runnable genresTask = new Runnable() {
        @Override
        public void run() {
            Call<PlaylistListResponse> listCall = ApiClients.getMusicApiRetrofit().create(MusicApi.class).getGenres();
            listCall.enqueue(new Callback<PlaylistListResponse>() {
                @Override
                public void onFailure(Call<PlaylistListResponse> call, Throwable throwable) {
                    // Only network or conversion failures arrive here. An HTTP error status still
                    // goes to onResponse, usually with a null body.
                    DataHolder.resetSyncTime(context);
                }

                @Override
                public void onResponse(Call<PlaylistListResponse> call, Response<PlaylistListResponse> apiResponse) {

                    // A response without a body changes no genres and does not call
                    // resetSyncTime.
                    if (apiResponse.body() != null) {

                        final List<PlaylistSummary> genres = apiResponse.body().playlists;

                        Realm db = null;

                        try {

                            db = Realm.getDefaultInstance();

                            db.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {

                                    // Genres are matched by uid. A new uid is inserted, and an
                                    // existing one is updated only when its lastModification
                                    // differs; in that case image, name and total are copied as
                                    // well.
                                    for (PlaylistSummary genre : genres) {

                                        Genre realmGenre =
                                                new Genre(genre.uid, genre.name, genre.total, genre.lastModification, genre.image);

                                        Genre existing = null;
                                        try {
                                            // A failed lookup leaves existing null, so that genre
                                            // is inserted as new.
                                            existing = realm.where(Genre.class).equalTo("uid", genre.uid).findFirst();
                                        } catch (Exception ignored) {
                                        }

                                        if (existing == null) {
                                            realm.copyToRealm(realmGenre);
                                        } else {
                                            if (!existing.getLastModification().equals(realmGenre.getLastModification())) {

                                                existing.setImage(realmGenre.getImage());
                                                existing.setLastModification(realmGenre.getLastModification());
                                                existing.setName(realmGenre.getName());
                                                existing.setTotal(realmGenre.getTotal());

                                            }
                                        }
                                    }
                                }
                            });

                        } finally {
                            // The Realm opened in this callback is closed here even if the
                            // transaction throws.
                            if (db != null) db.close();
                        }
                    }
                }
            });
        }
    };

    public SyncManager(Context context) {
        this.context = context;
    }

    public void refreshIfStale() {

        Date now = new Date();

        Date lastSync = DataHolder.getLastSyncTime(context);

        // loadDiff is the whole number of seconds since the last sync. 1800 seconds is 30 minutes,
        // so a sync 29 minutes ago does nothing and one 31 minutes ago triggers a refresh.
        long loadDiff = (now.getTime() - lastSync.getTime()) / 1000;
        if (loadDiff >= 1800L) {

            // Stamping before the threads start means a call made during the refresh sees a recent
            // time and does not start a second refresh.
            DataHolder.setLastSyncTime(context);

            Thread sync = new Thread(syncTask);
            sync.start();

            Thread noop = new Thread(noopTask);
            noop.start();

            Thread genres = new Thread(genresTask);
            genres.start();

            // Joining blocks the caller until all three threads end. An interrupt stops only the
            // waiting, which is logged, and the threads keep running.
            try {

                genres.join();

                noop.join();

                sync.join();

            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }


        }
    }
}
