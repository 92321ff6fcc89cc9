/*
 * Lists the songs flagged as history in Realm and refreshes or clears that list on request.
 * onCreateView opens a Realm kept until onDestroy, queries the history songs, copies them into an
 * ArrayList and wraps it as a PlaylistTracks queue for a SongListAdapter; it also registers the
 * refresh receiver. Player broadcasts only redraw the adapter, while a refresh broadcast rebuilds
 * the query, list and adapter through reloadHistory. The action bar's clear-all button clears the
 * history flag on each song and shows an empty queue.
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

public class HistoryFragment extends Fragment {
    /**
     * Live Realm results, usable only while realm is open.
     */
    RealmResults<Song> historySongs;
    ListView listView;
    Realm realm;
    SongListAdapter adapter;
    /**
     * Plain copy of historySongs given to the queue; it changes only when reloadHistory rebuilds
     * it.
     */
    ArrayList<Song> songs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_history, container, false);


        listView = (ListView) rootView.findViewById(R.id.songList);
        // This Realm stays open until onDestroy(). historySongs and the clear-all transactions depend on
        // it.
        realm = Realm.getDefaultInstance();
        historySongs = realm.where(Song.class).equalTo("isHistory", true).findAll();
        songs = new ArrayList<Song>();
        songs.addAll(historySongs);
        // The adapter outlives view recreation, so a later call swaps the queue and hands the
        // adapter to the new list.
        if (adapter == null) {
            adapter = new SongListAdapter(getActivity(), createQueue(), false, PlaylistSource.ListSource.HISTORY);
            listView.setAdapter(adapter);
        } else {
            adapter.setQueue(createQueue());
            listView.setAdapter(adapter);
        }
        // Registered with the view and removed in onDestroy().
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("refresh_list_history"));
        return rootView;
    }


    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadHistory();
        }
    };


    private BroadcastReceiver brokenTrackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws only while both a music service and a current song exist.
            if (DataHolder.getMusicService() != null && DataHolder.getCurrentSong() != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws with no guard, relying on onCreateView having created the adapter first.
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

    private void registerReceivers() {
        // Listens for the same three player action names as the favorites list, so both lists
        // redraw on the same events.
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

        try {
            // Looked up in the activity's custom action bar view; any failure along this chain is
            // swallowed and leaves the button without a handler.
            final TextView clearAllView = (TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.clear_all_history);


            clearAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs one transaction per song, because writing a field of a Realm-managed
                    // object requires an open write transaction.
                    for (final Song song : historySongs) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                song.setHistory(false);
                            }
                        });

                    }

                    // Swaps in an empty queue so the list empties at once, without a new query.
                    adapter.setQueue(new PlaylistTracks(new ArrayList<Song>(), "", -1l, ""));
                }
            });
        } catch (Exception ex) {

        }
        super.onCreate(savedInstanceState);
    }

    private PlaylistTracks createQueue() {

        // Wraps the current songs list with the title "History" and id -1.
        return new PlaylistTracks(songs, "History", -1l, "");
    }

    public void reloadHistory() {
        // Unlike the favorites reload, a new adapter is always built and bound here, replacing the
        // old one.
        historySongs = realm.where(Song.class).equalTo("isHistory", true).findAll();
        songs = new ArrayList<Song>();
        songs.addAll(historySongs);
        adapter = new SongListAdapter(getActivity(), createQueue(), false, PlaylistSource.ListSource.HISTORY);
        listView.setAdapter(adapter);
    }


    /**
     * Order: adapter cache first, then the Realm, then the receivers, and super.onDestroy() last.
     */
    @Override
    public void onDestroy() {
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
