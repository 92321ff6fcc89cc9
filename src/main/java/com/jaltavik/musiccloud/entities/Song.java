/*
 * Song is a Realm-persisted track record that also carries the playlist bookkeeping for removing
 * and reordering tracks. It stores its media type and sync status as strings and parses them into
 * the MediaType and SyncStatus enums in its getters. setFavorite, delete and deleteSong each open
 * their own write transaction on the default Realm, and getPath opens one on the repository's
 * Realm. A deletion runs from deleteAndUpdatePosition into deleteSong and then into delete:
 * positions are renumbered, the list in PlaylistTracks is replaced, and local broadcasts tell
 * screens to refresh, stop playback or close. Positions are kept as one more than a track's index
 * in the sorted list.
 */
package com.jaltavik.musiccloud.entities;

import android.content.Context;
import android.content.Intent;

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.music.mp3cloud.R;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.ApiUrls;
import unnamed.AppUtils;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.PendingTask;
import unnamed.PlaylistRepository;
import unnamed.PlaylistSource.MediaType;
import unnamed.PlaylistSource.SyncStatus;
import unnamed.PlaylistTracks;

public class Song extends RealmObject {

    public String uid;
    /**
     * Holds a SyncStatus name. getStatus parses it with valueOf and setStatus writes it with
     * toString.
     */
    public String status;
    public String path;
    public String lastModification;
    public String soundCloudSong;

    public String resourceUniqueId;

    public String artistName;
    public String songName;
    public Long soundCloudId;
    @Ignore
    public Long albumId;

    public Long durationInSong;
    public String coverUrl;
    public String userSoundCloudLink;
    public String streamUrl;
    public String songUrl;
    public String uploaderUrl;
    public String title;
    public String playlistId;

    public int position;
    public boolean isHistory;
    public boolean isFavorite;

    /**
     * Holds a MediaType name and is set to "SoundCloudSong" by both constructors. getType parses
     * it, and getPath and getPlaylist choose their behaviour from it.
     */
    public String type;

    public Long id;

    /**
     * The owning playlist's id. getPlaylist looks it up in the repository when it is positive.
     */
    public Long playListLId;

    public boolean isHistory() {
        return isHistory;
    }

    public void setHistory(boolean history) {
        isHistory = history;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * The assignment is made inside executeTransaction so the change to this managed object is
     * saved. The Realm instance is closed in finally even if the transaction throws. Realm does
     * not allow nested transactions, so this cannot be called while the default Realm on this
     * thread already has one open.
     */
    public void setFavorite(final boolean favorite) {

        Realm userRealm =
                Realm.getDefaultInstance();
        try {
            userRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    isFavorite = favorite;
                }
            });
        } finally {
            if (userRealm != null) {
                userRealm.close();
            }
        }

    }


    /**
     * Starts the song with sync status NEW and type "SoundCloudSong". A resourceUniqueId that is
     * not numeric makes Long.parseLong throw NumberFormatException.
     */
    public Song(Long id, String uid, String lastModification, String soundCloudSong, String resourceUniqueId, String artistName,
                String songName, Long durationInSong, String coverUrl, String streamUrl, String songUrl,
                String uploaderUrl, String title, String playlistId, int position, Long playListId) {
        this.id = id;
        this.uid = uid;
        this.type = "SoundCloudSong";
        this.lastModification = lastModification;
        this.soundCloudSong = soundCloudSong;
        this.resourceUniqueId = resourceUniqueId;
        this.artistName = artistName;
        this.songName = songName;
        this.durationInSong = durationInSong;
        this.coverUrl = coverUrl;
        this.streamUrl = streamUrl;
        this.songUrl = songUrl;
        this.uploaderUrl = uploaderUrl;
        this.title = title;
        this.playlistId = playlistId;
        this.position = position;
        // For example, resourceUniqueId "12345" gives soundCloudId 12345L. A null value leaves
        // soundCloudId null, and getSoundCloudId reports that as -1.
        if (this.resourceUniqueId != null)
            this.soundCloudId = Long.parseLong(this.resourceUniqueId);
        this.status = SyncStatus.NEW.toString();
        this.playListLId = playListId;
    }

    /**
     * Used by Realm and by the Parcel reader, which then fill every field through setters. It sets
     * only the default type.
     */
    public Song() {
        type = "SoundCloudSong";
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

    public String getSoundCloudSong() {
        return soundCloudSong;
    }

    public void setSoundCloudSong(String soundCloudSong) {
        this.soundCloudSong = soundCloudSong;
    }

    public String getResourceUniqueId() {
        return resourceUniqueId;
    }

    public void setResourceUniqueId(String resourceUniqueId) {
        this.resourceUniqueId = resourceUniqueId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSoundCloudId(Long soundCloudId) {
        this.soundCloudId = soundCloudId;
    }

    public void setUserSoundCloudLink(String userSoundCloudLink) {
        this.userSoundCloudLink = userSoundCloudLink;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPlayListLId() {
        return playListLId;
    }

    public void setPlayListLId(Long playListLId) {
        this.playListLId = playListLId;
    }

    public void setAlbumId(Long albumId) {
        this.albumId = albumId;
    }

    public void setType(MediaType type) {
        this.type = type.toString();
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public Long getDurationInSong() {
        return durationInSong;
    }

    public void setDurationInSong(Long durationInSong) {
        this.durationInSong = durationInSong;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    //song url

    public String getSongUrl() {
        return songUrl;
    }

    public void setSongUrl(String songUrl) {
        this.songUrl = songUrl;
    }

    public String getUploaderUrl() {
        return uploaderUrl;
    }

    public void setUploaderUrl(String uploaderUrl) {
        this.uploaderUrl = uploaderUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void generateShareLink(Context context, PendingTask task) {
        if (AppUtils.isNetworkAvailable()) {
        } else {
            // With no network a toast is shown and the task, if one was given, runs with an empty
            // title. The method then carries on.
            AppUtils.showToast(context, context.getString(R.string.MainPage_NoInternetConnetion));
            if (task != null) {
                task.title = "";
                task.run();
            }
        }
        String songId = String.valueOf(this.soundCloudId);

        if (getId() <= 0) {

            String name = this.getClearTitle();

        } else {
            final Playlist playlist = getPlaylist();

            String playlistUrl = "";

            if (playlist != null) {
                if (playlist.getUid() != null) {
                    if (getPlaylist().getType() != "USER") {
                        playlistUrl = playlist.getUid();
                    } else {
                        playlistUrl = this.getClearTitle();
                    }
                }
            }

        }

        String imageUrl = getBigImage();
        if (imageUrl != null && !imageUrl.isEmpty()) {
        } else {
            // Without a cover URL, the placeholder image under the API base URL is used.
            imageUrl = ApiUrls.getApiBaseUrl() + "images/placeholder.png";
        }

    }

    /**
     * For the "SoundCloudSong" type this also stores the stream URL into path inside a write
     * transaction on the repository's Realm. It must not be called while that Realm already has a
     * transaction open. A Local song returns its file path; every other type returns the same URL
     * built from resourceUniqueId.
     */
    public String getPath() {
        if ("Local".equals(this.type))
            return this.path;
        // getRealm is called on the repository instance directly, so that instance must already
        // exist before any non-Local type gets here.
        Realm realm = PlaylistRepository.getExistingInstance().getRealm();
        switch (this.type) {
            case "SoundCloudSong":
                realm.beginTransaction();
                // For resourceUniqueId "42" the URL is whatever ApiUrls.server returns for the
                // tracks base, followed by "42/stream". The path field is written only inside the
                // transaction.
                this.path = ApiUrls.server("https://api.soundcloud.com/tracks/") + this.resourceUniqueId + "/stream";
                realm.commitTransaction();
                // falls through to return the stream url
            default:
                return ApiUrls.server("https://api.soundcloud.com/tracks/") + this.resourceUniqueId + "/stream";
        }
    }

    public void setLocalType() {
        this.type = MediaType.Local.toString();
    }

    public void setUserType() {
        this.type = MediaType.User.toString();
    }

    public Long getSoundCloudId() {
        // -1 takes the place of a missing id so that the equals comparisons in findNewPosition
        // never get a null.
        if (this.soundCloudId == null) {
            return Long.valueOf(-1);
        } else {
            return this.soundCloudId;
        }
    }

    public MediaType getType() {
        // valueOf throws IllegalArgumentException when the stored string is not a MediaType name.
        if (this.type != null)
            return MediaType.valueOf(this.type);
        else
            return null;
    }

    public String getUserSoundCloudLink() {
        return userSoundCloudLink;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public Long getAlbumId() {
        // As with getSoundCloudId, -1 takes the place of a missing album id.
        if (this.albumId == null) {
            return Long.valueOf(-1);
        } else {
            return this.albumId;
        }
    }

    public Long getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getBigImage() {
        if (this.coverUrl != null) {
            // For example, ".../abc-large.jpg" becomes ".../abc-t300x300.jpg". A URL that does not
            // contain "large.jpg" is returned unchanged.
            return this.coverUrl.replace("large.jpg", "t300x300.jpg");
        } else {
            return null;
        }
    }

    /**
     * Tracks are matched by path rather than position because deleteSong has just renumbered
     * positions. The paths of this song and the current one are read before deleteSong, which
     * removes a song with an empty or "0000" uid from Realm outright. Every exception here is
     * printed and goes no further.
     */
    public void deleteAndUpdatePosition(int songPosition, PlaylistTracks trackList, Context context, boolean isDownloadedPlayer) {
        try {
            String path = getPath();
            String currentPath = DataHolder.getCurrentSong() != null ? DataHolder.getCurrentSong().getPath() : null;
            deleteSong(songPosition, trackList, context, isDownloadedPlayer);
            Song currentTrack = DataHolder.getCurrentSong();
            // After the renumbering, the playing song's position is updated to that of the track
            // with the same path, except in the downloaded player.
            if (currentTrack != null && !isDownloadedPlayer) {
                List<Song> tracks = trackList.getTracks();
                for (Song s : tracks) {
                    if (s.getPath().equals(currentPath)) {
                        currentTrack.setPosition(s.getPosition());
                        break;
                    }
                }
            }
            if (DataHolder.getMusicService() != null) {
                // This applies only when the deleted song is the one playing. An emptied list
                // makes the player go away, and otherwise playback is stopped.
                if (DataHolder.getCurrentSong() != null && currentPath.equals(path)) {
                    if (trackList.getTracks().size() == 0) {
                        if (!isDownloadedPlayer) {
                            Intent intent = new Intent("remove_player_event_occured");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }

                    } else {
                        if (!isDownloadedPlayer) {
                            DataHolder.getMusicService().stopPlayback(false, true);
                        }
                    }
                }
            }
            // An empty list closes the tracks screen whatever the player flag says.
            if (trackList.getTracks().size() == 0) {
                Intent closeActivity = new Intent("close_tracks_activity");
                LocalBroadcastManager.getInstance(context).sendBroadcast(closeActivity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void deleteSong(int songPosition, PlaylistTracks trackList, Context context, boolean isDownloadedPlayer) {
        try {
            List<Song> tracks = trackList.getTracks();

            // The list is sorted in place, so trackList's own list order changes too. The cast requires
            // the list to be an ArrayList.
            ArrayList sortedTracks = getSortedListByPosition((ArrayList) tracks);


            Realm userRealm = Realm.getDefaultInstance();
            try {
                userRealm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // songPosition is a zero-based index into the sorted list. Each later
                        // track gets its current index, which after the removal below is one more
                        // than its new index. For example, with positions 1,2,3,4 and songPosition
                        // 1, indices 2 and 3 get positions 2 and 3, so the list left over reads
                        // 1,2,3.
                        for (int i = songPosition + 1; i < sortedTracks.size(); i++) {
                            ((Song) sortedTracks.get(i)).setPosition(i);
                        }
                    }
                });
            } finally {
                if (userRealm != null) {
                    userRealm.close();
                }
            }
            // Removal happens after the renumbering so the loop's indices still match. An
            // out-of-range songPosition throws IndexOutOfBoundsException, which the catch below
            // prints.
            sortedTracks.remove(songPosition);

            trackList.setTracks(sortedTracks);
            // Depending on the uid, delete() either marks this record DELETE or removes it from
            // Realm.
            delete();

            // In the downloaded player, the play queue and the refresh broadcasts are left alone.
            if (!isDownloadedPlayer) {
                DataHolder.setPlayQueue(trackList);
                Intent intent = new Intent("refresh_track_list");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                Intent intent2 = new Intent("refresh_playlists");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Songs are matched by soundCloudId. Since a missing id reads as -1, two songs that both lack
     * an id match each other. With no match the result is position 1.
     */
    public static int findNewPosition(List<Song> lst, Song s) {
        for (Song song : lst) {
            if (song.getSoundCloudId().equals(s.getSoundCloudId())) {
                return song.getPosition();
            }
        }

        return 1;
    }


    /**
     * Moves the song at fromIndex to toIndex in the 1-based positions and returns the same list
     * re-sorted. The cast needs lst to be an ArrayList. Moving down, from 1 to 3 on A1,B2,C3,D4: B
     * gets 4, C gets 2 and D gets 3, giving A,C,D,B.
     */
    public static List<Song> changeIndex(int fromIndex, int toIndex, List<Song> lst) {
        lst.get(fromIndex).setPosition(toIndex + 1);

        if (toIndex > fromIndex) {
            for (int i = fromIndex + 1; i <= toIndex; i++) {
                lst.get(i).setPosition(i);
            }
        } else
        {
            // Moving up, from 3 to 1 on A1,B2,C3,D4: D gets 2, B gets 3 and C gets 4, giving
            // A,D,B,C.
            for (int i = toIndex; i < fromIndex; i++) {
                lst.get(i).setPosition(i + 2);
            }
        }

        return getSortedListByPosition((ArrayList<Song>) lst);
    }

    public Playlist getPlaylist() {
        // The User type gets a placeholder playlist with id -3 and type "USER", and Radio gets
        // null. Every other type is looked up by playListLId when that is positive, and otherwise
        // gets a "SYSTEM" placeholder.
        switch (this.getType()) {
            case User:
                return new Playlist(Long.valueOf(-3), "", -1, "USER");
            case Radio:
                return null;
            default:

                if (this.playListLId > 0) {
                    return PlaylistRepository.getExistingInstance().findPlaylistById(this.playListLId);
                } else
                    return new Playlist(Long.valueOf(-3), "", 0, "SYSTEM");
        }
    }

    /**
     * A null title gives "" and is left as it is. The title is lowercased before word
     * capitalisation.
     */
    public String getClearTitle() {
        if (this.title == null) {
            return "";
        }
        return AppUtils.capitalizeWords(this.title.toLowerCase());

    }

    public SyncStatus getStatus() {
        if (this.status != null)
            return SyncStatus.valueOf(this.status);
        else
            return null;
    }

    public void setStatus(SyncStatus status) {
        this.status = status == null ? null : status.toString();
    }

    public boolean delete() {
        Realm userRealm =
                Realm.getDefaultInstance();
        try {
            userRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // A uid that is non-empty and does not start with "0000" only marks the record
                    // DELETE, so it stays in Realm. Any other uid removes the record outright.
                    if (getUid() != null && !getUid().isEmpty() && !getUid().startsWith("0000"))
                        setStatus(SyncStatus.DELETE);
                    else
                        deleteFromRealm();
                }
            });
        } finally {
            if (userRealm != null) {
                userRealm.close();
            }
        }

        // Returns true whenever it returns normally. An exception thrown by the transaction
        // reaches the caller instead.
        return true;
    }

    public static ArrayList<Song> getSortedListByPosition(ArrayList<Song> songs) {
        // Sorts in place, in ascending order of position, and returns the same list object, so the
        // caller's list is reordered as well.
        Collections.sort(songs, new Comparator<Object>() {
            @Override
            public int compare(Object p1, Object p2) {
                return comparePositions((Song) p1, (Song) p2);
            }

            private int comparePositions(Song p1, Song p2) {
                return p1.getPosition() - p2.getPosition();
            }
        });

        return songs;
    }
}
