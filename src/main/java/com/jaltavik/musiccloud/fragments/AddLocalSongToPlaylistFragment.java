package com.jaltavik.musiccloud.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.jaltavik.musiccloud.entities.LocalPlaylist;
import com.jaltavik.musiccloud.entities.Song;

import java.util.ArrayList;

import unnamed.LocalPlaylistPickerAdapter;
import unnamed.SongSerializer;
import unnamed.hu;
import unnamed.ij;

/**
 * Lets the user pick a local playlist for the song passed in the activity intent under
 * "songToProcess".
 */
public class AddLocalSongToPlaylistFragment extends hu {

    /**
     * Song to be appended to selected Playlist
     */

    private Song selectedSong;

    private BroadcastReceiver refreshReceiver = new LocalPlaylistReceiver();


    class LocalPlaylistReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each "refresh_local_playlists" broadcast refills the adapter with a fresh list, so
            // the adapter must exist before the receiver is registered.
            adapter.setPlaylists(getLocalPlaylists());
        }
    }

    /*endregion*/

    /*region HELPERS*/

    private ArrayList<LocalPlaylist> getLocalPlaylists() {
        return LocalPlaylist.GetListOfLocalPlayLists();
    }

    /**
     * Registers Refresh Playlists Broadcast Receiver.
     */

    private void registerReceiver() {
        // Registered in F() and removed in G(), so refreshes arrive only between those two calls.
        ij.a(p()).a(refreshReceiver,
                new IntentFilter("refresh_local_playlists"));
    }

    /**
     * Unregisters Refresh Playlists Broadcast Receiver.
     */

    private void unregisterReceiver() {
        ij.a(p()).a(refreshReceiver);
    }

    /*endregion*/

    /*region ACTIVITY/FRAGMENT LIFECYCLE*/

    private LocalPlaylistPickerAdapter adapter;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        Bundle arguments = p().getIntent().getExtras();
        // The song is read from the hosting activity's intent extra, not from fragment arguments.
        this.selectedSong = (Song) SongSerializer.deserialize(p().getIntent().getParcelableExtra("songToProcess"));

        // The adapter is given the selected song so that picking a row can append it.
        adapter = new LocalPlaylistPickerAdapter(p(), getLocalPlaylists(),selectedSong);

        a(adapter);
    }

    /*endregion*/

    /*region FRAGMENT LIFECYCLE*/

    @Override
    public void H() {
        super.H();
    }

    @Override
    public void a(ListView l, View v, int position, long id) {
        super.a(l, v, position, id);
    }

    @Override
    public void G() {
        super.G();
        unregisterReceiver();
    }

    @Override
    public void F() {
        super.F();
        registerReceiver();
    }



    /*endregion*/
}
