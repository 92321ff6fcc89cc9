/*
 * Shows the stored local playlists as a pickable list for one song taken from the host activity's
 * intent, and reloads them when a "refresh_local_playlists" local broadcast arrives.
 * onActivityCreated unwraps the song from the "songToProcess" extra and builds the adapter from it
 * and the current playlists. The adapter must exist before onResume registers the receiver,
 * because onReceive hands the fresh playlists straight to it.
 */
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
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import org.parceler.Parcels;

public class AddLocalSongToPlaylistFragment extends ListFragment {

    /**
     * Song to be appended to selected Playlist
     */

    private Song selectedSong;

    /**
     * Created once with the fragment, so the same instance is registered and unregistered on every
     * resume and pause.
     */
    private BroadcastReceiver refreshReceiver = new LocalPlaylistReceiver();


    class LocalPlaylistReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-runs the playlist query and swaps the result into the existing adapter.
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
        // Registered in onResume() and removed in onPause(), so refreshes arrive only between those two calls.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver,
                new IntentFilter("refresh_local_playlists"));
    }

    /**
     * Unregisters Refresh Playlists Broadcast Receiver.
     */

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    /*endregion*/

    /*region ACTIVITY/FRAGMENT LIFECYCLE*/

    private LocalPlaylistPickerAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The song is read from the activity's intent, not from fragment arguments, so the host
        // must be started with the "songToProcess" extra.
        this.selectedSong = Parcels.unwrap(getActivity().getIntent().getParcelableExtra("songToProcess"));

        // Playlists are read once here; after this only the refresh receiver updates them.
        adapter = new LocalPlaylistPickerAdapter(getActivity(), getLocalPlaylists(),selectedSong);

        setListAdapter(adapter);
    }

    /*endregion*/

    /*region FRAGMENT LIFECYCLE*/

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
    }



    /*endregion*/
}
