/*
 * Lists the songs marked as favorite in Realm and keeps the list in step with app broadcasts.
 * onCreateView queries the favorites through a Realm held open until onDestroy, copies them into
 * an ArrayList and wraps that in a PlaylistTracks queue for a SongListAdapter. reloadSongs repeats
 * the query when a refresh broadcast arrives, while the three player receivers only ask the
 * adapter to redraw. onCreate registers the receivers and wires the action bar's clear-all button,
 * and onDestroy removes the receivers and closes the Realm.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.music.mp3cloud.R;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Song;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class FavoritesFragment extends Fragment {
    /**
     * Live Realm results, usable only while realm is open.
     */
    RealmResults<Song> favoriteSongs;
    ListView songListView;
    Realm realm;
    SongListAdapter adapter;
    /**
     * Plain copy of favoriteSongs handed to the queue; it does not follow later Realm changes
     * until reloadSongs rebuilds it.
     */
    ArrayList<Song> songs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_favorite, container, false);


        songListView = (ListView) rootView.findViewById(R.id.songList);
        // This Realm stays open for the fragment's lifetime and is closed in onDestroy(). favoriteSongs
        // and the clear-all handler read through it.
        realm = Realm.getDefaultInstance();
        favoriteSongs = realm.where(Song.class).equalTo("isFavorite", true).findAll();
        songs = new ArrayList<Song>();
        songs.addAll(favoriteSongs);
        // The adapter outlives view recreation, so a later call swaps in the new queue and hands
        // the adapter to the new list.
        if (adapter == null) {
            adapter = new SongListAdapter(getActivity(), createQueue(), false, PlaylistSource.ListSource.FAVORITE);
            songListView.setAdapter(adapter);
        } else {
            adapter.setQueue(createQueue());
            songListView.setAdapter(adapter);
        }
        return rootView;
    }


    /**
     * Registered in onCreate() and removed in onDestroy(), separately from the three player receivers.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadSongs();
        }
    };


    private BroadcastReceiver brokenTrackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws only while both a music service and a current song exist; an exception from
            // the redraw is logged and not rethrown.
            if (DataHolder.getMusicService() != null && DataHolder.getCurrentSong() != null) {
                try{
                    adapter.notifyDataSetChanged();
                }catch (Exception ex){
                    Log.e("SETLISTADAPTER", ex.toString());
                }

            }
        }
    };

    private BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws on every play-state broadcast with no guard, so it relies on onCreateView
            // having created the adapter first.
            adapter.notifyDataSetChanged();
        }
    };

    private BroadcastReceiver closePlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DataHolder.getMusicService() != null && DataHolder.getCurrentSong() != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Every receiver registered here must be removed in unregisterReceivers. Otherwise it keeps
     * this fragment reachable after onDestroy().
     */
    private void registerReceivers() {

        // Each receiver listens for one action name, which must match the string its sender
        // broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brokenTrackReceiver, new IntentFilter("broken_track_processed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(closePlayerReceiver, new IntentFilter("close_player_action_occurred"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playStateReceiver, new IntentFilter("play_state_changed"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closePlayerReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brokenTrackReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playStateReceiver);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerReceivers();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("refresh_list_favorite"));
        try {
            // The clear-all view lives in the activity's custom action bar view; if any link in
            // this chain is missing, the exception is swallowed and no click handler is set.
            final TextView clearAllView = (TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.clear_all_favorite);


            clearAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handler reads favoriteSongs and adapter when it is clicked, not when it
                    // is set, so it acts on whatever the last query or reload stored.
                    for (Song song : favoriteSongs) {
                        song.setFavorite(false);

                    }
                    // Shows an empty queue with an empty title, id -1 and an empty last argument,
                    // so the list empties without a new query.
                    adapter.setQueue(new PlaylistTracks(new ArrayList<Song>(), "", -1l, ""));
                }
            });
        } catch (Exception ex) {

        }
        super.onCreate(savedInstanceState);
    }

    private PlaylistTracks createQueue() {

        // Wraps the current songs list with the title "Favorites" and id -1.
        return new PlaylistTracks(songs, "Favorites", -1l, "");
    }

    public void reloadSongs(){
        // Re-queries instead of reusing the old results, then copies them into a new list, so the
        // queue reflects the current favorites.
        favoriteSongs = realm.where(Song.class).equalTo("isFavorite", true).findAll();
        songs = new ArrayList<Song>();
        songs.clear();
        songs.addAll(favoriteSongs);

        // If no adapter exists yet, a new one is bound to songListView; otherwise only its queue
        // is swapped and the existing binding is kept.
        if (adapter == null) {
            adapter = new SongListAdapter(getActivity(), createQueue(), false, PlaylistSource.ListSource.FAVORITE);
            songListView.setAdapter(adapter);
        } else {
            adapter.setQueue(createQueue());
        }
    }


    @Override
    public void onDestroy() {
        // Order: adapter cache first, then the Realm, then all four receivers, and super.onDestroy() last.
        if (adapter != null) {
            adapter.clearCache();
        }

        if (realm != null) {
            realm.close();
        }
        unregisterReceivers();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }
}
