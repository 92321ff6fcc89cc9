package com.jaltavik.musiccloud.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.jaltavik.musiccloud.appdata.DataHolder;

import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import unnamed.PlaylistTracks;
import unnamed.TimeFormatter;

/**
 * Playlist backed by the MediaStore audio playlists table. Instances are built from cursor rows;
 * its methods never save them to Realm.
 */
public class LocalPlaylist extends RealmObject{

    /**
     * The MediaStore _id of the playlist; every member query builds its URI from this value.
     */
    private Long playlistId;
    private String name;
    /**
     * A cached member count, set from a count(*) query when the playlist is loaded. RemoveSong
     * lowers it, while AddSong counts members afresh instead of reading it.
     */
    private int totalSongs;
    private String art;
    private String artist;
    private String dateAdded;

    public LocalPlaylist() {
    }

    /**
     * Compares names case-insensitively against every MediaStore playlist and returns the first
     * hit; the list is ordered by date_added descending, so the newest match wins. Any exception
     * is printed and gives null, the same result as no match.
     */
    public static LocalPlaylist FindByName(String name){
        try {
            List<LocalPlaylist> localPlaylists = GetListOfLocalPlayLists();
            for (LocalPlaylist localPlaylist : localPlaylists) {
                if(localPlaylist.getName().toLowerCase().equals(name.toLowerCase())){
                    return localPlaylist;
                }
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works like FindByName but excludes the playlist whose id equals currentPlaylistId, so a
     * playlist's own name never counts as a match. There is no try here, so query exceptions reach
     * the caller.
     */
    public static LocalPlaylist FindByNameButNoThis(String name, Long currentPlaylistId){
        List<LocalPlaylist> localPlaylists = GetListOfLocalPlayLists();
        for (LocalPlaylist localPlaylist : localPlaylists) {
            if(localPlaylist.getName().toLowerCase().equals(name.toLowerCase()) && !localPlaylist.getPlaylistId().equals(currentPlaylistId)){
                return localPlaylist;
            }
        }
        return null;
    }

    /**
     * Each playlist row costs one more count(*) query for its member count, so N playlists take
     * N+1 queries. A null cursor gives an empty list.
     */
    public static ArrayList<LocalPlaylist> GetListOfLocalPlayLists() {
        ArrayList<LocalPlaylist> list = new ArrayList<LocalPlaylist>();
        final String[] columns = {"*"};
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = DataHolder.getAppContext().getContentResolver();
        Cursor cursor = contentResolver.query(
                uri,
                columns,
                null,
                null,
                "date_added desc"
        );
        if(cursor == null){
            return  list;

        }
        String title = "";
        String dateAdded = "";
        Long playlistId = 0l;
        // Reads rows by absolute position; the columns are looked up by name because the
        // projection is "*".
        for(int i=0; i<cursor.getCount();i++){
            cursor.moveToPosition(i);
            title = cursor.getString(cursor.getColumnIndex("name"));
            playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
            dateAdded = cursor.getString(cursor.getColumnIndex("date_added"));
            LocalPlaylist localPlaylist = new LocalPlaylist();
            localPlaylist.setPlaylistId(playlistId);
            localPlaylist.setName(title);
            localPlaylist.setTotalSongs(localPlaylist.GetTotalSongsCounter(contentResolver));
            localPlaylist.setDateAdded(dateAdded);

            list.add(localPlaylist);
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Lists the whole library: rows with the music flag set and a non-empty title, sorted by title
     * key. Only paths ending in ".mp3" are kept, and this check is case-sensitive.
     */
    public static ArrayList<Song> GetListOfSongs() {
        ArrayList<Song> list = new ArrayList<Song>();
        // The order of this array matters, because the values below are read by index 0 to 7.
        String[] mCursorCols = new String[]{
                MediaStore.Audio.Media.TITLE,// 0
                MediaStore.Audio.Media.ARTIST,// 1
                MediaStore.Audio.Media.DATA,// 2
                MediaStore.Audio.Media.DISPLAY_NAME,// 3
                MediaStore.Audio.Media.DURATION, // 4
                MediaStore.Audio.Media.ALBUM,// 5
                MediaStore.Audio.Media.ALBUM_ID,// 6
                MediaStore.Audio.Media._ID,// 7
        };
        Cursor cursor = null;
        try {
            cursor = DataHolder.getAppContext().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    mCursorCols,
                    MediaStore.Audio.Media.IS_MUSIC + " = 1" + " AND " + MediaStore.Audio.Media.TITLE + " != ''",
                    null,
                    MediaStore.Audio.Media.TITLE_KEY);
            if(cursor == null){
                return  list;

            }
            cursor.moveToFirst();
            int counter = 1;
            while (!cursor.isAfterLast()) {
                Song song = new Song();
                song.setId(cursor.getLong(7));
                song.setTitle(cursor.getString(0));
                song.setDurationInSong(cursor.getLong(4));
                song.setArtistName(cursor.getString(1));
                song.setPath(cursor.getString(2));
                // Positions count kept songs only. For example, rows a.mp3, b.flac and c.mp3 give
                // positions 1 and 2.
                song.setPosition(counter);
                song.setPlayListLId(-3l);
                song.setAlbumId(cursor.getLong(6));
                song.setLocalType();
                // only mp3 files are listed
                if(song.getPath() != null &&  song.getPath().endsWith(".mp3")){
                    list.add(song);
                    counter++;
                }
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            // An exception part way through is logged, and the songs read so far are returned.
            Log.e("Media", ex.toString());
        }
        finally {
                // A null cursor returns from finally; otherwise the cursor is closed and any error
                // while closing is only logged.
                if(cursor == null){
                    return list;
                }
                try {
                    cursor.close();
                }
                catch (Exception e){
                    Log.e("Media", e.toString());
                }
        }

        return list;
    }

    public static LocalPlaylist GetPlaylistById(Long playlistId){
        //if we want to get only certain playlist
        final String select = MediaStore.Audio.Playlists._ID +" = "  + playlistId;

        // The selection is built by string concatenation of the id. The result is null when the
        // cursor is null or no row matches. Unlike GetListOfLocalPlayLists, this method leaves
        // dateAdded unset.
        final String[] columns = {"*"};
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = DataHolder.getAppContext().getContentResolver();
        Cursor cursor = contentResolver.query(
                uri,
                columns,
                select,
                null,
                null
        );
        String title = "";
        LocalPlaylist localPlaylist = null;

        if(cursor != null){
            if(cursor.getCount() > 0){
                cursor.moveToPosition(0);
                title = cursor.getString(cursor.getColumnIndex("name"));
                playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
                localPlaylist = new LocalPlaylist();
                localPlaylist.setPlaylistId(playlistId);
                localPlaylist.setName(title);
                localPlaylist.setTotalSongs(localPlaylist.GetTotalSongsCounter(contentResolver));
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        return localPlaylist;
    }

    /**
     * Reads the members of one playlist with the music flag set, sorted by title with localized
     * collation. Positions run from 1 in that order, and each song records this playlist id.
     */
    public static ArrayList<Song> GetSongsByPlaylistId(long playlistId) {

        ArrayList<Song> list = new ArrayList<Song>();
        final String[] columns = { MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION, // 4
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.AUDIO_ID, };

        try {
            ContentResolver contentResolver = DataHolder.getAppContext().getContentResolver();
            // If reading fails part way, the error is logged and the songs read so far are still
            // returned; the cursor is closed after the loop.
            Cursor cursor = contentResolver.query(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                    columns,
                    MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0 ",
                    null,
                    MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC");
            if (cursor != null) {
                try {
                    cursor.moveToFirst();

                    int counter = 1;
                    while (!cursor.isAfterLast()) {

                        Song song = new Song();
                        song.setId(cursor.getLong(7));
                        // The title comes from DISPLAY_NAME with every ".mp3" removed, so
                        // "song.mp3" becomes "song".
                        song.setTitle(cursor.getString(3).replace(".mp3", ""));
                        song.setDurationInSong(cursor.getLong(4));
                        song.setArtistName(cursor.getString(1));
                        song.setPath(cursor.getString(2));
                        song.setPosition(counter);
                        song.setAlbumId(cursor.getLong(6));
                        song.setLocalType();
                        song.setPlayListLId(playlistId);
                        list.add(song);
                        counter++;
                        cursor.moveToNext();
                    }
                } catch (Exception e) {
                    Log.e("Media", e.toString());
                }
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception ex) {
            Log.e("Media", ex.toString());
        }
        return list;
    }

    /**
     * Adds up the stored duration of each song and hands the total to
     * TimeFormatter.formatDuration; an empty list formats zero.
     */
    public static String GetTotalDurationString(ArrayList<Song> songs) {
        long seconds = 0L;
        for (Song song : songs) {
            seconds += song.getDurationInSong();
        }

        return TimeFormatter.formatDuration(seconds);

    }


    public void AddSong(Song song, Context context){
        ContentResolver contentResolver = context.getContentResolver();
        // Counts the members afresh rather than trusting totalSongs. The new entry gets play order
        // count + 1, so a playlist with 4 members gives the new song order 5.
        int total = this.GetTotalSongsCounter(contentResolver);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                Integer.valueOf(total + 1));
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID,
                song.getId());

        contentResolver.insert(
                MediaStore.Audio.Playlists.Members.getContentUri("external",
                        this.getPlaylistId()), values);
        // Notifies content observers of media URIs that the playlist has changed.
        contentResolver.notifyChange(Uri.parse("content://media"), null);

        // When the current play queue's display name equals this playlist's name, its tracks are
        // reloaded so the added song appears. Only the names are compared.
        if(DataHolder.getPlayQueue() != null) {
            if (DataHolder.getPlayQueue().getDisplayName().equals(this.getName())) {
                DataHolder.getPlayQueue().setTracks(GetSongsByPlaylistId(this.getPlaylistId()));
            }
        }
    }

    public ArrayList<Song> GetSongs(){
        return GetSongsByPlaylistId(this.getPlaylistId());
    }

    /**
     * Queries count(*) on the members URI and returns the single value from the first row.
     */
    public int GetTotalSongsCounter(ContentResolver contentResolver){
        String[] columns = new String[]{"count(*)"};
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",this.getPlaylistId());
        Cursor cursor = contentResolver.query(uri, columns, null, null, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return  count;
    }


    /**
     * Deletes by AUDIO_ID, so every entry of that song in this playlist is removed.
     */
    public void RemoveSong(Song song, Context context){
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(
                MediaStore.Audio.Playlists.Members.getContentUri("external", this.getPlaylistId()),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " +
                        song.getId(), null);
        contentResolver.notifyChange(Uri.parse("content://media"), null);
        // Lowers the cached count by one without checking how many rows the delete removed.
        this.setTotalSongs(this.getTotalSongs()-1);
    }

    /**
     * Matches by path, not id, against this playlist's current songs. The first match is handed to
     * LocalSong.DeleteAndUpdatePosition; if there is no match, nothing happens.
     */
    public void RemoveSongAndUpdatePositions(Song songToDelete, Context context){
        List<Song> songs = this.GetSongs();
        for(int i=0; i<songs.size(); i++){
            Song song = songs.get(i);
            if(song.getPath().equals(songToDelete.getPath())){
               LocalSong.DeleteAndUpdatePosition(song, getPlaylistId(), context);
            break;
            }
        }
    }


    /**
     * Returns true when the playlist has at least one member with this song's id and the music
     * flag set; a null cursor gives false.
     */
    public boolean isExist(Song song, Context context) {
        final String select = MediaStore.Audio.AudioColumns.IS_MUSIC+" != 0 and "+MediaStore.Audio.Playlists.Members.AUDIO_ID+" = "+song.getId();
        String[] columns = new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID};
        Cursor cursor = DataHolder.getAppContext().getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", this.getPlaylistId()),
                columns,
                select,
                null,
                null);
        boolean exists = cursor != null && cursor.getCount() > 0;
        if (cursor != null)
            cursor.close();
        return exists;
    }

    /**
     * Does nothing without a music service or when the playlist is empty. The new play queue is
     * installed before playSongAt, so the index refers to these songs.
     */
    public void StartPlayPlaylist(boolean isShuffle) {
        if (DataHolder.getMusicService() != null) {
            ArrayList<Song> songs = this.GetSongs();
            if (songs == null || songs.size() == 0) {
                return;
            }
            DataHolder.setPlayQueue(new PlaylistTracks(songs, this.getName(), this.getPlaylistId(), ""));
            // The earlier return ensures the list is not empty here, so count is at least 1 and
            // nextInt never gets zero.
            if (isShuffle) {
                int position = 0;
                int count = songs.size();
                if (count > 0) {
                    Random random = new Random();
                    position = random.nextInt(count);
                }

                // pick again when the random song is the one already playing
                if (DataHolder.getCurrentSong() != null && count > 1 && songs.get(position).getPath().equals(DataHolder.getCurrentSong().getPath())) {
                    // The recursion reads the songs again and installs a new queue before choosing
                    // again. With a single song, count > 1 fails, so index 0 plays even if it is
                    // the current song.
                    StartPlayPlaylist(true);
                } else {
                    // The index refers to the songs of the queue set just above.
                    DataHolder.getMusicService().playSongAt(position);
                }
            } else {
                DataHolder.getMusicService().playSongAt(0);
            }
        }
    }

    public String getArt() {
        return art;
    }

    public void setArt(String art) {
        this.art = art;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public int getTotalSongs() {
        return totalSongs;
    }

    public void setTotalSongs(int totalSongs) {
        this.totalSongs = totalSongs;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(Long playlistId) {
        this.playlistId = playlistId;
    }
}
