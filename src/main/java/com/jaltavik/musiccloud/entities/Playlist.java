/*
 * Stores a playlist as a Realm row and holds the code that lists, orders, deletes and plays
 * playlists. Songs are linked to a playlist in two ways: by its server uid through
 * Song.playlistId, or by its local id through Song.playListLId. USER playlists carry 1-based
 * positions that RepairPositions, deleteAndUpdatePosition and changeIndex renumber, and a status
 * of "DELETE" marks a soft-deleted row that most queries here filter out. StartPlayPlaylist reads
 * the songs from Realm, or first fetches and stores them from the music API, then puts a
 * PlaylistTracks queue into DataHolder and asks the music service to play. Static list queries
 * read through PlaylistRepository's Realm, while most instance methods open the default Realm.
 */
package com.jaltavik.musiccloud.entities;

import android.content.Context;
import android.content.Intent;

import com.jaltavik.musiccloud.appdata.DataHolder;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.Ignore;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import unnamed.ApiClients;
import unnamed.MusicApi;
import unnamed.PlaylistSource;
import unnamed.PlaylistTracks;
import unnamed.PlaylistRepository;
import unnamed.SoundCloudTrack;
import unnamed.SoundCloudTrackResponse;
import unnamed.SongListResponse;
import unnamed.SongInfo;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import android.support.v4.content.LocalBroadcastManager;

public class Playlist extends RealmObject {
    /**
     * Local id; it stays null until set, and getId turns a null into -1.
     */
    private Long id;
    /**
     * 1-based order among the USER playlists.
     */
    private int position;
    /**
     * Server id; when it is non-null, getSongs looks songs up by it instead of by the local id.
     */
    private String uid;
    private String lastModification;
    /**
     * Compared with "USER" by the queries and by delete, and with "RADIO" by StartPlayPlaylist to
     * pick the API call.
     */
    private String type;

    private String name;
    private String like;
    /**
     * Song count kept as text and read through getTotal.
     */
    private String total;
    private String image;
    private String views;
    private String totalDuration;
    @Ignore
    private ArrayList<Song> songs;

    /**
     * Holds the name of a PlaylistSource.SyncStatus constant, or null. Every query here skips rows whose
     * status is "DELETE".
     */
    public String status;

    /**
     * No-argument constructor that Realm uses to create instances.
     */
    public Playlist() {
    }

    /**
     * Builds a local playlist with a known id and position; uid stays null, so getSongs goes by
     * the local id.
     */
    public Playlist(Long id, String name, int position, String type) {
        this.id = id;
        this.name = name;
        this.position = position;
        this.type = type;
    }

    /**
     * Builds a playlist from server data; id stays null until getId stores -1.
     */
    public Playlist(String uid, String lastModification, String name, String like,
                    String totalDuration, String total, String image, String views, String type, int position) {
        this.uid = uid;
        this.lastModification = lastModification;
        this.name = name;
        this.like = like;
        this.total = total;
        this.image = image;
        this.totalDuration = totalDuration;
        this.views = views;
        this.type = type;
        this.position = position;
    }

    public Long getId() {
        // A missing id is replaced by -1 inside a write transaction on the default Realm, so the
        // result is never null. The finally block closes that Realm even if the transaction
        // throws.
        if (id == null) {
            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        id = -1L;
                    }
                });
            } finally {
                if (realm != null) {
                    realm.close();
                }
            }
        }
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        // Writes to a Realm object must happen inside a transaction, so even this plain assignment
        // is wrapped; try-with-resources closes the Realm afterwards.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(realm1 -> this.position = position);
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getLastModification() {
        return lastModification;
    }

    public void setLastModification(String lastModification) {
        this.lastModification = lastModification;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLike() {
        return like;
    }

    public void setLike(String like) {
        this.like = like;
    }

    /**
     * Returns "0" for a missing total so that Integer.parseInt gets a number.
     */
    public String getTotal() {
        if (total == null)
            return "0";
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(String totalDuration) {
        this.totalDuration = totalDuration;
    }

    /**
     * A non-null uid selects songs by playlistId and an empty uid gives an empty list. A null uid
     * falls back to the local id in playListLId, ordered by position. Soft-deleted songs are left
     * out, and the result is always a new ArrayList, never null.
     */
    public ArrayList<Song> getSongs() {
        Realm realm = Realm.getDefaultInstance();
        ArrayList<Song> songs = new ArrayList<>();
        try {
            if (uid != null) {
                if (!uid.isEmpty()) {
                    RealmResults<Song> results = realm.where(Song.class).equalTo("playlistId", this.uid).notEqualTo("status", "DELETE").findAll();
                    if (results != null && results.size() > 0) {
                        songs.addAll(results);
                    }
                }
            } else {
                RealmResults<Song> results = realm.where(Song.class).equalTo("playListLId", this.getId()).notEqualTo("status", "DELETE").sort("position", Sort.ASCENDING).findAll();
                if (results != null && results.size() > 0) {
                    songs.addAll(results);
                }
            }
        } finally {
            realm.close();
        }
        return songs;
    }

    /**
     * Removes a playlist together with its songs, then renumbers the remaining USER playlists 1,
     * 2, 3… in ascending order. Example: playlists at positions 1, 2 and 4 with the one at 2
     * removed leave 1 and 4, which become 1 and 2.
     */
    public static void deleteAndUpdatePosition(int pos, Context context, Playlist playlist) {
        List<Playlist> playlists = Playlist.GetAllByPositionAsc();
        for (Song song : playlist.getSongs()) {
            song.delete();
        }
        // The id is read before delete(), since delete() may remove the row, after which it can no
        // longer be read.
        Long deleteId = playlist.getId();
        playlist.delete();
        int currentPosition = 1;
        for (Playlist p : playlists) {
            // The removed playlist is skipped by id so it takes no number.
            if (p.getId().equals(deleteId)) continue;
            p.setPosition(currentPosition);
            currentPosition++;
        }
    }

    public PlaylistSource.SyncStatus getStatus() {
        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // SyncStatus constant.
        if (status != null) {
            return PlaylistSource.SyncStatus.valueOf(status);
        }
        return null;
    }

    /**
     * status must not be null; the stored text is the enum's toString().
     */
    public void setStatus(PlaylistSource.SyncStatus status) {
        this.status = status.toString();
    }

    /**
     * Runs in one transaction. A USER playlist whose status is NEW is removed outright, any other
     * USER playlist is only marked DELETE and so stays stored but is hidden from the queries that
     * filter that status, and a playlist of any other type is removed.
     */
    public void delete() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(realm1 -> {
                if ("USER".equals(getType())) {
                    if (getStatus() == PlaylistSource.SyncStatus.NEW) {
                        deleteFromRealm();
                    } else {
                        setStatus(PlaylistSource.SyncStatus.DELETE);
                    }
                } else {
                    deleteFromRealm();
                }
            });
        }
    }

    /**
     * Renumbers the visible USER playlists 1..n in their current order, closing gaps: positions 2,
     * 5, 9 become 1, 2, 3.
     */
    public static void RepairPositions() {
        List<Playlist> playlists = Playlist.GetAllByPositionAsc();
        for (int i = 1; i <= playlists.size(); i++) {
            playlists.get(i - 1).setPosition(i);
        }
    }

    /**
     * Non-deleted USER playlists, lowest position first; the renumbering helpers work on this
     * order.
     */
    public static List<Playlist> GetAllByPositionAsc() {
        return PlaylistRepository.getExistingInstance().getRealm().where(Playlist.class).equalTo("type", "USER").notEqualTo("status", "DELETE").sort("position", Sort.ASCENDING).findAll();
    }

    /**
     * The same rows as GetAllByPositionAsc in reverse, highest position first; changeIndex mirrors
     * indexes taken from this order.
     */
    public static List<Playlist> GetAllUserPlaylistsByPositionDesc() {

        Realm realm = PlaylistRepository.getExistingInstance().getRealm();
        return realm.where(Playlist.class).equalTo("type", "USER").notEqualTo("status", "DELETE").sort("position", Sort.DESCENDING).findAll();
    }

    /**
     * Counts the same rows as GetAllByPositionAsc without loading them.
     */
    public static long CountUserPlaylists() {
        return PlaylistRepository.getExistingInstance().getRealm().where(Playlist.class).equalTo("type", "USER").notEqualTo("status", "DELETE").count();
    }

    /**
     * Without a music service nothing happens. With stored songs the queue is built and played at
     * once; otherwise the songs are fetched, stored and played when the reply arrives.
     * firstIsCurrent picks a random start track instead of the first one.
     */
    public void StartPlayPlaylist(boolean firstIsCurrent) {
        if (DataHolder.getMusicService() == null) return;

        ArrayList<Song> songs = getSongs();
        if (songs == null || songs.size() == 0) {
            // type must be non-null here.
            if (!type.equals("RADIO")) {
                // The callback runs after this method has returned, so nothing plays until the
                // reply comes.
                ApiClients.getMusicApiRetrofit().create(MusicApi.class).getPlaylistSongs(uid).enqueue(new Callback<SongListResponse>() {
                    @Override
                    public void onResponse(Call<SongListResponse> call, Response<SongListResponse> response) {
                        // An error status has no body; like a failure, it plays nothing.
                        if (response.body() == null) return;
                        List<SongInfo> items = response.body().songs;
                        Realm realm = PlaylistRepository.getExistingInstance().getRealm();

                        ArrayList<String> doneList = new ArrayList<>();

                        // Songs already stored in this playlist under the same uid are skipped.
                        // New ones are numbered 1, 2, 3… in the order they are added.
                        for (SongInfo item : items) {
                            // Matched by song uid and this playlist's uid with no status filter,
                            // so a soft-deleted copy is not added again.
                            Song songChecker = realm.where(Song.class).equalTo("uid", item.uid).equalTo("playlistId", getUid()).findFirst();
                            if (songChecker == null) {
                                // durationInSeconds is turned into milliseconds: 215 becomes
                                // 215000.
                                Song data = new Song(0L, item.uid, item.lastModification, item.soundCloudSong, item.resourceUniqueId, item.artistName, item.songName, item.durationInSeconds * 1000L, item.coverUrl, item.streamUrl, item.songUrl, item.uploaderUrl, item.title, getUid(), doneList.size() + 1, 0L);

                                realm.beginTransaction();
                                realm.copyToRealm(data);
                                realm.commitTransaction();

                                doneList.add(item.uid);
                            }
                        }

                        // Re-read from Realm; when uid is non-empty, the songs just stored carry
                        // it as playlistId, so getSongs now finds them.
                        ArrayList<Song> songs = getSongs();

                        if (songs == null || songs.size() == 0) return;

                        PlaylistTracks playQueue = new PlaylistTracks(songs, getName(), getId(), getUid());
                        DataHolder.setPlayQueue(playQueue);

                        if (firstIsCurrent) {
                            // range is at least 1 here because songs is non-empty; with 4 tracks
                            // nextInt(4) gives 0 to 3.
                            int range = playQueue.getTracks().size();
                            int pos = 0;
                            if (range > 0) {
                                pos = new Random().nextInt(range);
                            }

                            // If the drawn track is the one already playing, the method starts
                            // over to draw again. The songs.size() > 1 test stops this with a
                            // single song, which could only ever match itself. The repeated call
                            // finds the stored songs and takes the local branch without a request.
                            if (DataHolder.getCurrentSong() != null && songs.size() > 1
                                    && songs.get(pos).getPath().equals(DataHolder.getCurrentSong().getPath())) {
                                StartPlayPlaylist(true);
                                return;
                            }

                            DataHolder.getMusicService().playSongAt(pos);
                        } else {
                            DataHolder.getMusicService().playSongAt(0);
                        }
                    }

                    @Override
                    public void onFailure(Call<SongListResponse> call, Throwable throwable) {

                    }
                });
            } else {
                // RADIO playlists load their tracks through getItemDetails with this playlist's
                // uid.
                ApiClients.getMusicApiRetrofit().create(MusicApi.class).getItemDetails(uid).enqueue(new Callback<SoundCloudTrackResponse>() {

                    @Override
                    public void onResponse(Call<SoundCloudTrackResponse> call, Response<SoundCloudTrackResponse> response) {
                        if (response.body() == null) return;
                        List<SoundCloudTrack> items = response.body().songs;
                        Realm realm = null;
                        try {
                            // Unlike the branch above, this one opens the default Realm, writes
                            // each song in its own transaction and closes the Realm before the
                            // songs are read back.
                            realm = Realm.getDefaultInstance();
                            ArrayList<String> doneList = new ArrayList<>();

                            for (SoundCloudTrack item : items) {
                                Song songChecker = realm.where(Song.class).equalTo("uid", item.uid).equalTo("playlistId", getUid()).findFirst();
                                if (songChecker == null) {
                                    // Each track is stored with "SoundCloudSong" in the
                                    // soundCloudSong slot, its uid also as resourceUniqueId, an
                                    // empty artistName and uploaderUrl, its title as both songName
                                    // and title, and positions 1, 2, 3… in insertion order.
                                    final Song data = new Song(0L, item.uid, item.createdAt, "SoundCloudSong", item.uid, "", item.title, item.duration, item.artworkUrl, item.streamUrl, item.permalinkUrl, "", item.title, getUid(), doneList.size() + 1, 0L);

                                    realm.executeTransaction(realm1 -> realm1.copyToRealm(data));

                                    doneList.add(item.uid);
                                }
                            }
                        } finally {
                            if (realm != null) {
                                realm.close();
                            }
                        }

                        ArrayList<Song> songs = getSongs();
                        if (songs == null || songs.size() == 0) return;

                        PlaylistTracks playQueue = new PlaylistTracks(songs, getName(), getId(), getUid());
                        DataHolder.setPlayQueue(playQueue);

                        if (firstIsCurrent) {
                            int range = playQueue.getTracks().size();
                            int pos = 0;
                            if (range > 0) {
                                pos = new Random().nextInt(range);
                            }

                            if (DataHolder.getCurrentSong() != null && songs.size() > 1
                                    && songs.get(pos).getPath().equals(DataHolder.getCurrentSong().getPath())) {
                                StartPlayPlaylist(true);
                                return;
                            }

                            DataHolder.getMusicService().playSongAt(pos);
                        } else {
                            DataHolder.getMusicService().playSongAt(0);
                        }
                    }

                    @Override
                    public void onFailure(Call<SoundCloudTrackResponse> call, Throwable throwable) {
                    }
                });
            }
        } else {
            // Stored songs exist, so the queue is set and played without a network call.
            PlaylistTracks playQueue = new PlaylistTracks(songs, getName(), getId(), getUid());
            DataHolder.setPlayQueue(playQueue);

            if (firstIsCurrent) {
                int range = playQueue.getTracks().size();
                int pos = 0;
                if (range > 0) {
                    pos = new Random().nextInt(range);
                }
                if (DataHolder.getCurrentSong() != null && songs.size() > 1
                        && songs.get(pos).getPath().equals(DataHolder.getCurrentSong().getPath())) {
                    StartPlayPlaylist(true);
                    return;
                }

                DataHolder.getMusicService().playSongAt(pos);
            } else {
                DataHolder.getMusicService().playSongAt(0);
            }
        }
    }

    /**
     * The arguments are indexes in the descending (newest-first) view, and they are mirrored onto
     * the ascending list. Positions are 1-based, so ascending index i holds position i+1. Example
     * with 5 playlists, moving from 0 to 2: the indexes become 4 and 2. Index 4 gets position 3,
     * and indexes 2 and 3 shift up to positions 4 and 5. The indexes refer to a copy of the
     * ascending list, which keeps its order while the positions change.
     */
    public static void changeIndex(int fromPosition, int toPosition) {

        List<Playlist> playlists = new ArrayList<>(Playlist.GetAllByPositionAsc());
        fromPosition = playlists.size() - fromPosition - 1;
        toPosition =  playlists.size() - toPosition - 1;
        playlists.get(fromPosition).setPosition(toPosition + 1);
        // Moving to a higher ascending index: the playlists passed over move down one place, so
        // index k gets position k. Example with 5 playlists, moving from 2 to 0: the indexes
        // become 2 and 4, index 2 gets position 5, and indexes 3 and 4 get positions 3 and 4.
        if (toPosition > fromPosition) {
            while (++fromPosition <= toPosition) {
                playlists.get(fromPosition).setPosition(fromPosition);
            }
        } else {
            while (toPosition < fromPosition) {
                playlists.get(toPosition).setPosition(toPosition + 2);
                toPosition++;
            }
        }
    }

    /**
     * Long.valueOf throws NumberFormatException on non-numeric text. Songs are matched by this
     * playlist's uid with no status filter, and the first hit or null is returned.
     */
    public Song findSongBySoundCloudIdInCurrentPlayList(String soundCloudSongId) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Song> result = realm.where(Song.class).equalTo("soundCloudId", Long.valueOf(soundCloudSongId)).equalTo("playlistId", this.uid).findAll();
        if (result.size() > 0) {
            return result.get(0);
        } else return null;
    }

    /**
     * The new song goes after the playlist's current songs and is linked by local id, with an
     * empty playlist uid.
     */
    public void addNewSong(final Song track, final Context context) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // totalSongs() runs before the copy, so with 3 songs stored the new one gets
                    // position 4.
                    Song song = new Song(track.getId(), track.getUid(), track.getLastModification(), track.getSoundCloudSong(),
                            track.getResourceUniqueId(), track.getArtistName(), track.getSongName(),
                            track.getDurationInSong(),
                            track.getCoverUrl(), track.getStreamUrl(), track.getSongUrl(), track.getUploaderUrl(), track.getTitle(), "", (int) totalSongs() + 1, Playlist.this.getId());
                    song.setUserType();

                    // An empty track uid marks the song NEW and any other uid UPDATE; if this
                    // throws, for example when getUid() returns null, the catch leaves the status
                    // unset.
                    try {
                        if (track.getUid().isEmpty()) {
                            song.setStatus(PlaylistSource.SyncStatus.NEW);
                        } else {
                            song.setStatus(PlaylistSource.SyncStatus.UPDATE);
                        }
                    } catch (Exception ex) {

                    }

                    // add the song's duration to the playlist's total duration
                    if (totalDuration == null) {
                        totalDuration = "0";
                    }
                    // Example: a totalDuration of "120000" and a track duration of 30000 give
                    // "150000". The sum is written in the same transaction as the new song, and a
                    // non-numeric totalDuration makes parseLong throw NumberFormatException.
                    long duration = Long.parseLong(totalDuration) + track.getDurationInSong();
                    setTotalDuration(String.valueOf(duration));
                    realm.copyToRealm(song);
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        // If the playing queue belongs to this playlist, its tracks are reloaded so that the new
        // song becomes part of it.
        if (DataHolder.getPlayQueue() != null) {
            if (DataHolder.getPlayQueue().id.equals(getId())) {
                DataHolder.getPlayQueue().setTracks(getSongs());
            }
        }

        // Tells local listeners for "update_tracks_action_occurred" that the track list changed.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_tracks_action_occurred"));
    }

    /**
     * Matches on soundCloudId among this playlist's non-deleted songs, which are linked by local
     * id; a null song gives false.
     */
    public boolean contains(final Song song) {
        if (song == null) return false;
        boolean result = false;

        Realm realm = Realm.getDefaultInstance();
        RealmResults<Song> results = realm.where(Song.class).equalTo("soundCloudId", song.getSoundCloudId()).notEqualTo("status", "DELETE").equalTo("playListLId", this.getId()).findAll();

        if (results.size() > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Only the first song with the same soundCloudId is removed. Its 1-based position is passed as
     * a 0-based index (position 3 gives 2), along with a fresh queue of this playlist's songs that
     * has an empty uid.
     */
    public void removeSong(Song song, Context context) {

        RealmResults<Song> list = getAllSongs();
        for (int i = 0; i < list.size(); i++) {
            Song item = list.get(i);
            if (item.getSoundCloudId().equals(song.getSoundCloudId())) {
                item.deleteAndUpdatePosition(item.getPosition() - 1, new PlaylistTracks(getSongs(), getName(), getId(), ""), context, true);
                break;
            }
        }
    }

    /**
     * Unsorted, non-deleted songs linked by local id, read from the default Realm that is opened
     * here.
     */
    public RealmResults<Song> getAllSongs() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(Song.class).equalTo("playListLId", getId()).notEqualTo("status", "DELETE").findAll();
    }

    /**
     * A missing playlist gives an empty list; otherwise its songs go through
     * Song.getSortedListByPosition.
     */
    public static ArrayList<Song> getSongsById(long playlistId) {
        Playlist playlist = PlaylistRepository.getExistingInstance().findPlaylistById(playlistId);
        ArrayList<Song> sources = new ArrayList<>();
        if (playlist != null) {
            sources = playlist.getSongs();
        }

        return Song.getSortedListByPosition(sources);
    }

    /**
     * Apostrophes are removed before the exact match, so "Rock 'n' Roll" is looked up as "Rock n
     * Roll". Playlists of any type match except deleted ones, and the first hit or null is
     * returned. A null name throws.
     */
    public static Playlist findByName(String playlistName) {
        playlistName = playlistName.replace("'", "");
        Realm realm = Realm.getDefaultInstance();
        RealmResults<Playlist> results = realm.where(Playlist.class).equalTo("name", playlistName).notEqualTo("status", "DELETE").findAll();
        if (results.size() > 0) {
            return results.get(0);
        }
        return null;
    }

    /**
     * Counts non-deleted songs linked by local id; addNewSong uses the count to place a new song
     * last.
     */
    public long totalSongs() {
        Realm realm = Realm.getDefaultInstance();
        return realm.where(Song.class).equalTo("playListLId", getId()).notEqualTo("status", "DELETE").count();
    }
}
