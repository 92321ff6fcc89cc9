/*
 * Lists the user's playlists, ordered by position descending, so a song from the activity's intent
 * can be added to one, and prompts to create a playlist when none exist. The host activity must
 * implement PlaylistFragmentListener; this is checked in onAttach, and the reference is held until
 * onDetach. onActivityCreated builds the adapter from the song and the playlist query. Between
 * onResume and onPause, a "refresh_playlists" local broadcast makes the receiver re-run that query
 * and hand the new list to the same adapter.
 */
package com.jaltavik.musiccloud.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.Song;

import java.util.List;

import unnamed.PlaylistPickerAdapter;
import unnamed.SongActions;

import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;

import org.parceler.Parcels;

public class AddToPlaylistFragment extends ListFragment {

    /**
     * Android recreates fragments through this public no-argument constructor, so it must remain.
     */
    public AddToPlaylistFragment() {
    }

    /*region BROADCAST RECEIVER*/

    /**
     * Defines callbacks for app interaction
     */

    public interface PlaylistFragmentListener {
    }

    /**
     * Playlist Broadcaster
     */

    private BroadcastReceiver refreshReceiver = new PlaylistReceiver();

    /*endregion*/

    /*region BROADCAST RECEIVER*/

    /**
     * PlaylistReceiver Broadcast Receiver
     */

    class PlaylistReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-runs the same descending-position query used in onActivityCreated and swaps the
            // result into the adapter, which exists before onResume registers this receiver.
            adapter.setPlaylists(Playlist.GetAllUserPlaylistsByPositionDesc());
        }
    }

    /*endregion*/

    /*region FIELDS*/

    /**
     * Song to be appended to selected Playlist
     */

    private Song selectedSong;

    /**
     * Fragment Listener
     */

    private PlaylistFragmentListener listener;

    /*endregion*/

    /*region ACTIVITY/FRAGMENT LIFECYCLE*/

    private PlaylistPickerAdapter adapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast is kept in listener until onDetach; a host activity that does not implement
            // the interface fails here with a ClassCastException naming it.
            listener = (PlaylistFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.selectedSong = Parcels.unwrap(getActivity().getIntent().getParcelableExtra("songToProcess"));

        // The same list feeds the adapter and the emptiness check. With zero playlists, the
        // create-playlist dialog opens at once with null as its second argument, and the empty
        // adapter is still set below, so a later "refresh_playlists" broadcast can fill it.
        List<Playlist> allPlaylists = Playlist.GetAllUserPlaylistsByPositionDesc();
        adapter = new PlaylistPickerAdapter(getActivity(), allPlaylists, selectedSong);

        if (allPlaylists.size() == 0) {
            SongActions.showCreatePlaylistDialog(getActivity(),null);
        }

        setListAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference taken in onAttach(Activity).
        listener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    /*endregion*/

    /*region PAUSE/RESUME*/

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume(); the receiver is removed here and added again there.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        /*Register playlist refresh broadcast receiver*/

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                refreshReceiver,
                new IntentFilter("refresh_playlists"));
    }

    /*endregion*/
}
