/*
 * Persists a track as a Realm object and keeps its playlist position in step with the stored list.
 * Plain accessors hold the track's metadata, while getPath, getPlaylist and getBigImage derive
 * values from the media type, playlist id and cover URL. The static helpers reorder or renumber
 * Song lists by their position field. DeleteAndUpdatePosition removes a song from a local
 * playlist, renumbers the in-memory play queue held by DataHolder and sends local broadcasts.
 * Writes go through the Realm returned by PlaylistRepository.getExistingInstance(), so that
 * repository must exist before any of them run.
 */
package com.jaltavik.musiccloud.entities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jaltavik.musiccloud.appdata.DataHolder;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.AppUtils;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.PlaylistRepository;
import unnamed.PlaylistSource;
import unnamed.PlaylistTracks;
import unnamed.ApiUrls;

public class LocalSong extends RealmObject {

    public LocalSong(String uid, String lastModification, String soundCloudSong, String resourceUniqueId,
                     String artistName, String songName, Long durationInSong, String coverUrl, String streamUrl,
                     String songUrl, String uploaderUrl, String title, String playlistId) {
        this.uid = uid;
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
    }

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getLastModification() {
        return this.lastModification;
    }

    public void setLastModification(String lastModification) {
        this.lastModification = lastModification;
    }

    public String getSoundCloudSong() {
        return this.soundCloudSong;
    }

    public void setSoundCloudSong(String soundCloudSong) {
        this.soundCloudSong = soundCloudSong;
    }

    public String getResourceUniqueId() {
        return this.resourceUniqueId;
    }

    public void setResourceUniqueId(String resourceUniqueId) {
        this.resourceUniqueId = resourceUniqueId;
    }

    private String uid;
    private String lastModification;
    private String soundCloudSong;
    private String resourceUniqueId;
    private String artistName;
    private String songName;
    private Long durationInSong;
    private String coverUrl;
    private String streamUrl;
    private String songUrl;
    private String uploaderUrl;
    private String title;
    private String path;
    private Long soundCloudId;
    private String userSoundCloudLink;
    private Long id;
    @Ignore
    private Long albumId;
    private String playlistId;
    private Long playListLId;
    /**
     * Also not stored by Realm, so each instance starts as SoundCloudSong until setType or
     * setLocalType changes it; getPath and getPlaylist branch on this value.
     */
    @Ignore
    private PlaylistSource.MediaType type = PlaylistSource.MediaType.SoundCloudSong;
    /**
     * Playlist position; changeIndex treats it as 1-based, so list index i corresponds to position
     * i + 1.
     */
    private int position;

    public LocalSong() {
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
        return this.playListLId;
    }

    public void setPlayListLId(Long playListLId) {
        this.playListLId = playListLId;
    }

    public void setAlbumId(Long albumId) {
        this.albumId = albumId;
    }

    public void setType(PlaylistSource.MediaType type) {
        this.type = type;
    }

    public String getArtistName() {
        return this.artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getSongName() {
        return this.songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public Long getDurationInSong() {
        return this.durationInSong;
    }

    public void setDurationInSong(Long durationInSong) {
        this.durationInSong = durationInSong;
    }

    public String getCoverUrl() {
        return this.coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getStreamUrl() {
        return this.streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getSongUrl() {
        return this.songUrl;
    }

    public void setSongUrl(String songUrl) {
        this.songUrl = songUrl;
    }

    public String getUploaderUrl() {
        return this.uploaderUrl;
    }

    public void setUploaderUrl(String uploaderUrl) {
        this.uploaderUrl = uploaderUrl;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPlaylistId() {
        return this.playlistId;
    }

    /**
     * For a SoundCloud track the stored path is overwritten on each call with a stream URL built
     * from soundCloudId: the tracks/ base passed through ApiUrls.server, then the id, then
     * /stream, so id 42 ends in 42/stream. Local and other types return whatever setPath stored.
     */
    public String getPath() {
        switch (type) {
            case SoundCloudSong:
                this.path = ApiUrls.server("https://api.soundcloud.com/tracks/") + soundCloudId + "/stream";
                break;
            case Local:
                break;
            default:
                break;
        }
        return this.path;
    }

    public void setLocalType() {
        this.type = PlaylistSource.MediaType.Local;
    }

    /**
     * -1 stands for an unset id, so callers can compare values without a null check.
     */
    public Long getSoundCloudId() {
        if (soundCloudId == null) {
            return -1L;
        } else {
            return this.soundCloudId;
        }
    }

    public PlaylistSource.MediaType getType() {
        return this.type;
    }

    public String getUserSoundCloudLink() {
        return this.userSoundCloudLink;
    }

    public void setPlaylistId(String id) {
        this.playlistId = id;
    }

    public Long getAlbumId() {
        return albumId == null ? -1 : albumId;
    }

    public Long getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The assignment runs inside a write transaction on the repository's Realm, because Realm
     * rejects changes to a managed object outside one.
     */
    public void setPosition(int position) {
        final Realm db = PlaylistRepository.getExistingInstance().getRealm();
        db.beginTransaction();

        this.position = position;
        db.commitTransaction();

    }

    /**
     * Swaps the size suffix in the cover URL, so .../abc-large.jpg becomes .../abc-t300x300.jpg; a
     * URL without large.jpg comes back unchanged.
     */
    public String getBigImage() {
        if (this.coverUrl != null)
            return this.coverUrl.replace("large.jpg", "t300x300.jpg");
        else
            return null;
    }

    /**
     * getSortedListByPosition sorts the track list in place, so the list held by whereToDelete is
     * reordered too. Any exception is printed, and can leave positions renumbered without the
     * removal having happened.
     */
    public void deleteSong(int pos, PlaylistTracks whereToDelete, Context context) {
        try {
            ArrayList<Song> listToFindPosition = whereToDelete.getTracks();
            ArrayList<Song> listToChangePosition = getSortedListByPosition(listToFindPosition);

            // Each song after pos gets its own index as its position. For example, with positions
            // 1..4 and pos 1, the songs at indexes 2 and 3 get positions 2 and 3.
            for (int i = pos + 1; i < listToChangePosition.size(); i++) {
                Song song = listToChangePosition.get(i);
                song.setPosition(i);
            }
            // The entry itself is dropped from the sorted list by index two lines below, whatever
            // delete() returns.
            this.delete();
            listToChangePosition.remove(pos);
            whereToDelete.setTracks(listToChangePosition);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Matches by SoundCloud id and returns the stored position of the first match; 1 is returned
     * when nothing matches, including for an empty list.
     */
    public static int findNewPosition(List<Song> listToChange, Song song) {
        for (Song candidate : listToChange) {
            if (candidate.getSoundCloudId().equals(song.getSoundCloudId())) {
                return candidate.getPosition();
            }
        }
        return 1;
    }

    /**
     * Moves the song at index fromPosition to toPosition inside one transaction, renumbers the
     * songs in between and returns the list re-sorted. Moving index 1 to 3 gives that song
     * position 4 and gives indexes 2 and 3 positions 2 and 3. Moving index 3 to 1 gives it
     * position 2 and gives indexes 1 and 2 positions 3 and 4. songList must be an ArrayList
     * because of the cast, and both indexes must be in range.
     */
    public static List<Song> changeIndex(int fromPosition, int toPosition, List<Song> songList) {
        Realm db = PlaylistRepository.getExistingInstance().getRealm();
        db.beginTransaction();
        songList.get(fromPosition).setPosition(toPosition + 1);

        if (toPosition > fromPosition) {
            for (int i = fromPosition + 1; i <= toPosition; i++) {
                songList.get(i).setPosition(i);
            }

        } else {
            for (int i = toPosition; i < fromPosition; i++) {
                songList.get(i).setPosition(i + 2);
            }

        }
        db.commitTransaction();
        return getSortedListByPosition((ArrayList<Song>) songList);
    }

    /**
     * Local tracks get a placeholder playlist with id -3 labeled LOCAL, and radio gives null. Any
     * other type looks up the stored playlist when playListLId is positive and otherwise returns a
     * SYSTEM placeholder, also with id -3.
     */
    public Playlist getPlaylist() {
        switch (getType()) {
            case Local:
                return new Playlist(-3L, "", -1, "LOCAL");
            case Radio:
                return null;
            default:
                if (this.playListLId > 0) {
                    return PlaylistRepository.getExistingInstance().findPlaylistById(this.playListLId);
                } else {
                    return new Playlist(-3L, "", 0, "SYSTEM");
                }
        }

    }

    /**
     * A null title gives "" and is left as it is. The title is lowercased first so
     * capitalizeWords starts from uniform case.
     */
    public String getClearTitle() {
        if (this.title == null)
            return "";

        return AppUtils.capitalizeWords(this.title.toLowerCase());
    }

    public boolean delete() {
        Realm db = PlaylistRepository.getExistingInstance().getRealm();
        db.beginTransaction();
        // The transaction writes nothing and is committed for any uid; only a valid uid gives true
        if (getUid() != null && !getUid().isEmpty() && !getUid().startsWith("0000")) {
            db.commitTransaction();
            return true;
        }

        db.commitTransaction();
        return false;

    }

    /**
     * Sorts in place by ascending position and returns the same list, so every holder of that list
     * sees the new order.
     */
    public static ArrayList<Song> getSortedListByPosition(ArrayList<Song> list){
        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByPosition((Song) lhs, (Song) rhs);
            }

            public final int compareByPosition(Song firstSong, Song secondSong) {
                return firstSong.getPosition() - secondSong.getPosition();
            }
        });
        return list;
    }

    /**
     * Removes song from the local playlist with id playlistId. If the current play queue is that
     * playlist, it also drops the song from the queue and renumbers the remaining entries. Any
     * exception is only logged.
     */
    public static void DeleteAndUpdatePosition(Song song, Long playlistId, Context context){
        int position = -1;
        PlaylistTracks currentTrackList;
        try {
            LocalPlaylist playlist = LocalPlaylist.GetPlaylistById(playlistId);
            if (playlist != null) {
                playlist.RemoveSong(song, context);
                if ((currentTrackList = DataHolder.getPlayQueue()) != null && currentTrackList.id.equals(playlist.getPlaylistId())) {
                    ArrayList<Song> editedList = currentTrackList.getTracks();
                    ArrayList<Song> tempList = new ArrayList<>();
                    Song playingSong = DataHolder.getCurrentSong();
                    // Entries before the first path match are left alone. The match is collected
                    // and its position kept, and every later entry moves down one, so positions
                    // 1,2,3,4 with the song at 2 become 1,2,3 once it is removed. The playing song
                    // then copies its queue entry's position after that shift.
                    for (Song s : editedList) {
                        if (position!= -1){
                            s.setPosition(s.getPosition() - 1);
                        }
                        else if (s.getPath().equals(song.getPath())) {
                            tempList.add(s);
                            position = s.getPosition();
                        }
                        if (playingSong != null && s.getPath().equals(playingSong.getPath())) {
                            playingSong.setPosition(s.getPosition());
                        }
                    }
                    // Removal waits until after the loop so the list is not changed while it is
                    // being iterated.
                    for (Song s : tempList) {
                        editedList.remove(s);
                    }
                    currentTrackList.setTracks(editedList);
                    DataHolder.setPlayQueue(currentTrackList);
                    // If the removed song was the one playing, an empty queue sends
                    // remove_player_event_occured and a non-empty one only stops playback.
                    if (DataHolder.getMusicService() != null
                            && DataHolder.getCurrentSong() != null
                            && DataHolder.getCurrentSong().getPath().equals(song.getPath())) {
                        if (editedList.size() == 0) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("remove_player_event_occured"));
                        } else {
                            DataHolder.getMusicService().stopPlayback(false, true);
                        }

                    }

                }

                // Once the playlist has no songs left, the close_tracks_activity broadcast is
                // sent.
                if (playlist.GetTotalSongsCounter(context.getContentResolver()) == 0) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_tracks_activity"));

                }

            }
        } catch (Exception e) {
            Log.e("EXCEPTION", e.getMessage());
        }
    }
}
