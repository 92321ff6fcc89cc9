/*
 * Stores a music genre in the default Realm and links it to its playlists through GenrePlaylist
 * rows keyed by the genre uid. getAllPlaylists reads the linked playlists from Realm. When there
 * are none, or fewer than total, it also fetches the genre's playlists from the music API, merges
 * them into Realm in one transaction and passes the re-read list to the callback. If cached
 * playlists exist they are delivered at once as well, so the callback can run twice: first with
 * the cached list, later with the merged one. total tracks the stored count through setTotal,
 * which opens its own transaction.
 */
package com.jaltavik.musiccloud.entities;

import android.content.Context;

import com.jaltavik.musiccloud.appdata.DataHolder;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.Sort;
import io.realm.annotations.Ignore;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import unnamed.ApiClients;
import retrofit2.Response;
import unnamed.AppUtils;
import unnamed.MusicApi;
import unnamed.PlaylistCallback;
import unnamed.PlaylistDetail;
import unnamed.PlaylistDetailResponse;

public class Genre extends RealmObject{

    /**
     * Compared with GenrePlaylist.categoryUid to find this genre's playlists, and sent to the API
     * as the key for fetching them.
     */
    private String uid;
    private String name;
    /**
     * Expected playlist count held as a decimal string. getAllPlaylists parses it with
     * Long.parseLong, so a non-numeric value throws there.
     */
    private String total;
    private String lastModification;
    private String image;

    @Ignore
    private Runnable loadSystemPlaylists = new Runnable() {
        public void run() {

        }
    };

    public Genre() {
    }

    public Genre(String uid, String name, String total, String lastModification, String image) {
        this.uid = uid;
        this.name = name;
        this.total = total;
        this.lastModification = lastModification;
        this.image = image;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTotal() {
        // A missing total reads as "0", so getAllPlaylists compares against zero and fetches only
        // when nothing is cached.
        if(total == null){
            return "0";
        }
        return total;
    }

    /**
     * Unlike the other setters, this one writes inside its own transaction on the default Realm,
     * which is opened and closed here, unless the caller already has one open.
     */
    public void setTotal(final String total) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            // Realm does not allow a nested executeTransaction. Inside a caller's transaction the
            // field is set directly, and that transaction commits it.
            if (realm.isInTransaction()) {
                this.total = total;
                return;
            }
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Genre.this.total = total;
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    public String getLastModification() {
        return lastModification;
    }

    public void setLastModification(String lastModification) {
        this.lastModification = lastModification;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void getAllPlaylists(Context context, final PlaylistCallback callback) {
        final List<Playlist> systemPlaylists = GetAllSystemPlaylistsFromDb();

        // Example: 3 cached playlists with total "5" gives 3 < 5, so a request is sent. With 5
        // cached and total "5" no request is made and only the cached list is delivered.
        if (systemPlaylists.size() == 0 || systemPlaylists.size() < Long.parseLong(getTotal())) {
            MusicApi client = ApiClients.getMusicApiRetrofit().create(MusicApi.class);
            Call<PlaylistDetailResponse> call = client.getGenrePlaylists(uid);

            call.enqueue(new Callback<PlaylistDetailResponse>() {
                @Override
                public void onResponse(Call<PlaylistDetailResponse> call, Response<PlaylistDetailResponse> rsp) {
                    // The genre is captured for use inside the nested transaction, where a bare
                    // this would refer to the anonymous class.
                    final Genre category  = Genre.this;
                    final PlaylistDetailResponse playlistDetailResponse = rsp.body();
                    Realm realm = null;
                    try {
                        // The response handler opens its own default Realm, which is closed in
                        // finally after the transaction has ended.
                        realm = Realm.getDefaultInstance();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {

                                List<PlaylistDetail> playlistDetailList = playlistDetailResponse.playlists;
                                RealmList<Playlist> currentRealmPlaylists = new RealmList<>();
                                Playlist playlist;
                                List<String> currentPlaylistUids = new ArrayList<>();

                                // Each API entry becomes an unmanaged Playlist of type "GENRE". An
                                // unknown uid is copied in together with a new link row. A known
                                // uid gets a link row only if this genre does not have one yet.
                                for (PlaylistDetail detail : playlistDetailList) {

                                    playlist = new Playlist(detail.uid, detail.lastModification, detail.name, detail.likes
                                            , detail.totalDuration, detail.total, detail.image, detail.views, "GENRE",0);

                                    try {

                                        // Existing playlists are matched by uid alone. A playlist
                                        // already stored under another genre gets a GenrePlaylist
                                        // row for this one too.
                                        Playlist currentPlaylist = realm.where(Playlist.class).equalTo("uid", detail.uid).findFirst();
                                        if (currentPlaylist == null) {
                                            currentPlaylistUids.add(playlist.getUid());
                                            // Create a new object
                                            realm.copyToRealm(new GenrePlaylist(detail.uid, category.getUid()));
                                            realm.copyToRealm(playlist);
                                        } else {
                                            if (realm.where(GenrePlaylist.class).equalTo("categoryUid", category.getUid()).equalTo("playlistUid", detail.uid).findFirst() == null) {
                                                realm.copyToRealm(new GenrePlaylist(detail.uid, category.getUid()));
                                            }
                                            // Stored fields are overwritten only when
                                            // lastModification differs. For example, stored "a"
                                            // and received "b" refreshes the name, image, total,
                                            // likes, views and duration; equal values leave the
                                            // row as it is.
                                            if (!currentPlaylist.getLastModification().equals(playlist.getLastModification())) {
                                                // update the playlist data
                                                currentPlaylist.setLastModification(playlist.getLastModification());
                                                currentPlaylist.setTotalDuration(playlist.getTotalDuration());
                                                currentPlaylist.setTotal(playlist.getTotal());
                                                currentPlaylist.setLike(playlist.getLike());
                                                currentPlaylist.setImage(playlist.getImage());
                                                currentPlaylist.setName(playlist.getName());
                                                currentPlaylist.setViews(playlist.getViews());
                                            } else {
                                                currentRealmPlaylists.add(currentPlaylist);
                                            }

                                        }


                                    } catch (Exception e) {
                                        // An exception on one entry is printed and the loop goes
                                        // on to the next, so the remaining entries still merge and
                                        // the transaction still commits.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } finally {
                        if (realm != null) {
                            realm.close();
                        }
                    }
                    // Re-read after the transaction has closed, so the callback receives the
                    // merged set sorted by name rather than the raw response.
                    List<Playlist> storedPlaylists = category.GetAllSystemPlaylistsFromDb();
                    callback.onPlaylistsReceived(storedPlaylists);
                    // When playlists were cached before the request, total is set from the count
                    // stored now.
                    if(systemPlaylists.size() > 0){
                        category.setTotal(String.valueOf(storedPlaylists.size()));
                    }

                }

                @Override
                public void onFailure(Call<PlaylistDetailResponse> call, Throwable t) {

                }

            });

        }
        // This runs straight after enqueue, without waiting for the response. Setting total to the
        // cached count means, for example, that 3 cached with total "5" becomes total "3", so a
        // later call with the same 3 cached sends no request until a response raises total again.
        if(systemPlaylists.size() > 0) {
            setTotal(String.valueOf(systemPlaylists.size()));
            callback.onPlaylistsReceived(systemPlaylists);
        }
    }

    /**
     * Collects the playlist uids from this genre's link rows and joins them with commas. It then
     * splits them back into the array that Realm's in() filter takes and returns the matching
     * playlists sorted by name ascending. String.format turns a null uid into the text "null".
     */
    public List<Playlist> GetAllSystemPlaylistsFromDb() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            // Query the playlists of this genre, sorted by name
            // Get the playlist uid list
            DataHolder.getLastModifiedKey();

            List<GenrePlaylist> categoryPlaylists = GetAllCategoryPlaylists();
            final List<String> arrayList = new ArrayList<>();
            for (GenrePlaylist category : categoryPlaylists) {
                arrayList.add(String.format("%s", category.getPlaylistUid()));
            }
            String playlistUids = AppUtils.joinStrings((ArrayList<String>) arrayList, ",");

            return realm.where(Playlist.class).in("uid", playlistUids.split(",")).sort("name", Sort.ASCENDING).findAll();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * Returns the link rows whose categoryUid equals this genre's uid, read from a default Realm
     * instance opened in this method.
     */
    public List<GenrePlaylist> GetAllCategoryPlaylists() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(GenrePlaylist.class).equalTo("categoryUid", getUid()).findAll();
    }

}
