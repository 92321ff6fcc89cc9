/*
 * Shows a playlist's tracks. When launched with IS_START_PLAY true and a positive PLAY_LIST_ID, it
 * loads that playlist from Realm, queues its songs and plays the first one. The local broadcasts
 * "change_tab_search" and "close_tracks_activity" each finish the activity. Both receivers are
 * registered in onCreate and unregistered in onDestroy, which also closes any Realm opened for
 * playback.
 */
package com.jaltavik.musiccloud.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.Song;
import com.music.mp3cloud.R;

import io.realm.Realm;

import java.util.ArrayList;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.PlaylistTracks;

public class TracksActivity extends BaseActivity{

    private BroadcastReceiver closeTracksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    BroadcastReceiver changeTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    Realm realm = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracks);
        // The title_page extra replaces the action bar title only when it is present.
        String title = getIntent().getExtras().getString("title_page");
        if(title!=null){
            getSupportActionBar().setTitle(title);
        }
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            boolean isPlay =  extras.getBoolean("IS_START_PLAY",false);
            // With the default of -1, a missing id fails the id > 0 test, and so does an
            // IS_START_PLAY extra that is false or missing; in either case nothing plays.
            long id = extras.getLong("PLAY_LIST_ID",-1);
            if(id>0&&isPlay){
                // Realm is opened only on this playback path and kept in the field so onDestroy
                // can close it. The Playlist and its songs are read through this instance.
                if (realm == null) {
                    realm = Realm.getDefaultInstance();
                }

                Playlist playlist = realm.where(Playlist.class).equalTo("id",id).findFirst();
                ArrayList<Song> songs = playlist.getSongs();
                if (songs.size()>0) {
                    // The play queue is set before playSongAt(0), so the first song of this
                    // playlist plays.
                    DataHolder.setPlayQueue(new PlaylistTracks(songs, playlist.getName(), playlist.getId(),""));
                    getMusicService().playSongAt(0);
                }
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(changeTabReceiver, new IntentFilter("change_tab_search"));
        LocalBroadcastManager.getInstance(this).registerReceiver(closeTracksReceiver, new IntentFilter("close_tracks_activity"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeTabReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeTracksReceiver);
        if (realm!=null)
            realm.close();
    }
}
