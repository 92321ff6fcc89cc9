/*
 * Genre creates one of these rows for each genre and playlist pair when it merges API results, and
 * reads them back to list a genre's playlists. The static finders return one matching row, or
 * null. IsContainsOn checks a list in memory and uses no Realm query.
 */
package com.jaltavik.musiccloud.entities;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.List;

/**
 * Link row between a genre (categoryUid) and a playlist (playlistUid). Its constructors
 * never set id.
 */
public class GenrePlaylist extends RealmObject{

    /**
     * Left null by both constructors; rows are looked up by the two uid fields instead.
     */
    private Long id;
    private String categoryUid;
    private String playlistUid;

    public GenrePlaylist() {
    }

    public GenrePlaylist(String playlistUid, String categoryUid) {
        this.playlistUid = playlistUid;
        this.categoryUid = categoryUid;
    }

    /**
     * Returns the first link row of the genre in Realm's result order, or null when the genre has
     * no playlists linked.
     */
    public static GenrePlaylist FindByCategoryUID(String categoryUid) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<GenrePlaylist> categoryPlaylists = realm.where(GenrePlaylist.class).equalTo("categoryUid", categoryUid).findAll();
        if(categoryPlaylists != null && categoryPlaylists.size() > 0){
            return categoryPlaylists.get(0);
        }else{
            return null;
        }

    }

    /**
     * A playlist can be linked to several genres, so this returns only the first matching row, or
     * null when there is none.
     */
    public static GenrePlaylist FindBySystemPlaylistUID(String playlistUid) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<GenrePlaylist> categoryPlaylists = realm.where(GenrePlaylist.class).equalTo("playlistUid", playlistUid).findAll();
        if(categoryPlaylists != null && categoryPlaylists.size() > 0){
            return categoryPlaylists.get(0);
        }else{
            return null;
        }

    }

    /**
     * Compares by both uids and not by id, so unmanaged copies match stored rows. An empty list
     * gives false.
     */
    public boolean IsContainsOn(List<GenrePlaylist> items) {
        for (GenrePlaylist categoryPlaylist : items) {
            if (categoryPlaylist.getCategoryUid().equals(getCategoryUid()) && categoryPlaylist.getPlaylistUid().equals(getPlaylistUid())) {
                return true;
            }
        }

        return false;
    }

    public String getCategoryUid() {
        return categoryUid;
    }

    public void setCategoryUid(String categoryUid) {
        this.categoryUid = categoryUid;
    }

    public String getPlaylistUid() {
        return playlistUid;
    }

    public void setPlaylistUid(String playlistUid) {
        this.playlistUid = playlistUid;
    }
}
