/*
 * Shows one playlist's songs in a list under a collapsing parallax header. The songs come from the
 * local Realm store, the app's back-end, the SoundCloud API or a two-source search. onResume reads
 * the playlist id, name and list type from the hosting activity's intent and, while the song list
 * is empty, starts PlaylistLoader on a new thread. The loaders fill the shared songs field and
 * then call loadSongs on the UI thread, which wraps that list in a PlaylistTracks and either
 * creates a SongListAdapter or gives the existing one a new queue. bindPlaylistHeader fills the
 * header from the stored or parsed Playlist. Local broadcasts registered in onCreate and removed
 * in onDestroy redraw or rebuild the list when playback events arrive, and row clicks hand a new
 * play queue to DataHolder and the music service.
 */
package com.jaltavik.musiccloud.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.support.v4.content.LocalBroadcastManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.Song;
import com.jaltavik.musiccloud.ui.BaseActivity;
import com.jaltavik.musiccloud.ui.SearchActivity;
import com.music.mp3cloud.R;

import it.carlom.stikkyheader.core.StikkyHeaderBuilder;

import io.realm.Realm;
import io.realm.RealmResults;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ApiClients;
import unnamed.EmptySongLoader;
import unnamed.SoundCloudSearchLoader;
import unnamed.MusicApi;
import unnamed.SoundCloudParser;
import unnamed.PlaylistSource;
import unnamed.ParallaxHeaderHelper;
import unnamed.TimeFormatter;
import unnamed.SongActions;
import unnamed.AppUtils;
import unnamed.PlaylistTracks;
import unnamed.ImageLoader;
import unnamed.HttpResponse;
import unnamed.HttpFetcher;
import unnamed.SoundCloudTrack;
import unnamed.SoundCloudTrackResponse;
import unnamed.SongListResponse;
import unnamed.SongInfo;
import unnamed.BaseFragment;
import unnamed.SongListAdapter;
import unnamed.ApiUrls;

/**
 *  Fragment for showing list of songs.  The playlist to show is taken from the hosting activity's
 *  intent extras.
 */
public class SystemTracksListFragment extends BaseFragment {

    /**
     * Working song list, shared between the UI thread and the loader and search threads. It stays
     * null until onResume or reloadSongs creates it, and loadSongs wraps it again on every call.
     */
    private ArrayList<Song> songs;

    /**
     * Built or given a new queue by loadSongs; EmptyStateUpdater sets it back to null whenever the
     * song list is empty.
     */
    private SongListAdapter adapter;

    /**
     * Used as the queue's display name, and compared in loadSongs with the active play queue's
     * name to decide whether to scroll to the playing song.
     */
    private String playlistName = "";

    /**
     * Header and play-all source: taken from Realm by bindPlaylistHeader, or parsed from the
     * SoundCloud response in the SEARCH branch.
     */
    private Playlist playlist;

    /**
     * Read once when the fragment is constructed; only used to resolve the track-count strings in
     * the header summary.
     */
    private Context appContext = DataHolder.getAppContext();

    /**
     * Set each time bindPlaylistHeader runs; it gets the unblurred playlist cover.
     */
    private ImageView mainImage;

    /**
     * Must be assigned before sizeHeaderImage, which copies its current layout params.
     */
    private ImageView centerImage;

    /**
     * Read from the intent extra "playlistId" on every resume; it keys the Realm Playlist and Song
     * lookups and the network requests.
     */
    private String playlistId;

    /**
     * Chooses the network source in PlaylistLoader, the adapter handling in loadSongs and the unit
     * of the header duration.
     */
    PlaylistSource.PlaylistListType listType;

    /**
     * Created in onCreate and its memory cache cleared in onDestroy.
     */
    private ImageLoader imageLoader;

    /**
     * On "broken_track_processed", rebuilds the list from the current songs with allowCache false,
     * but only while a music service and a current song exist; any exception is only logged.
     */
    private BroadcastReceiver brokenTrackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DataHolder.getMusicService() != null && DataHolder.getCurrentSong() != null) {

                try {
                    loadSongs(false, false);
                } catch (Exception e) {
                    Log.e("SETLISTADAPTER", e.toString());
                }
            }
        }
    };

    /**
     * On "play_state_changed" only redraws the rows and keeps the same queue, so the play-state
     * shown in the rows follows the player.
     */
    private BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Same handling as brokenTrackReceiver, run when the player is closed.
     */
    private BroadcastReceiver closePlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DataHolder.getMusicService() != null && DataHolder.getCurrentSong() != null) {
                try {
                    loadSongs(false, false);
                } catch (Exception e) {
                    Log.e("SETLISTADAPTER", e.toString());
                }
            }
        }
    };

    /**
     * Returns new instance of SystemTracksListFragment.
     */
    public static SystemTracksListFragment newInstance() {
        return new SystemTracksListFragment();
    }

    /**
     * True only inside SearchActivity when a native search advertiser id is set; passed to each
     * SongListAdapter and consulted by EmptyStateUpdater.
     */
    private boolean searchMode = false;

    /**
     * Runs both loaders in parallel and merges their results, skipping songs whose SoundCloud id
     * is already in the list.
     */
    public static ArrayList<Song> searchTracks(String searchTerm, Context context) {

        // Blocking call meant for a background thread; it can wait up to ten seconds. A null term
        // throws NullPointerException at the isEmpty check.
        ArrayList<Song> arrayTracks = new ArrayList<>();

        // An empty term returns an empty list without starting any thread.
        if (searchTerm.isEmpty()) {
            return arrayTracks;
        }
            EmptySongLoader emptyLoader = new EmptySongLoader(searchTerm, context);
            SoundCloudSearchLoader soundCloudLoader = new SoundCloudSearchLoader(searchTerm, context);

            List<Callable<List<Song>>> loaders = new ArrayList<>();
            loaders.add(emptyLoader);
            loaders.add(soundCloudLoader);

            // One thread per loader, so both requests run at once.
            ExecutorService executor = Executors.newFixedThreadPool(2);
            try {
                // invokeAll waits at most ten seconds for both together. Tasks still running then
                // are cancelled and their get throws CancellationException, caught below, so a
                // slow source just adds nothing. Futures come back in list order, so the
                // EmptySongLoader results are merged first.
                List<Future<List<Song>>> loadedSongs = executor.invokeAll(loaders, 10, TimeUnit.SECONDS);
                for (Future<List<Song>> songFuture : loadedSongs) {
                    try {
                        List<Song> songs = songFuture.get();
                        // Linear duplicate check against everything merged so far. It drops
                        // repeats across the two sources and inside one source. If both return a
                        // song with the same SoundCloud id, only the EmptySongLoader copy is kept.
                        for (Song trackItem : songs) {
                            boolean contains = false;
                            for (Song song : arrayTracks) {
                                if (song.getSoundCloudId().equals(trackItem.getSoundCloudId())) {
                                    contains = true;
                                }
                            }
                            if (!contains) {
                                arrayTracks.add(trackItem);
                            }
                        }
                    } catch (CancellationException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                // Positions are renumbered from 1 after merging. onListItemClick relies on this when
                // it calls playSongAt(getPosition() - 1). For example, the third merged song gets
                // position 3 and queue index 2.
                int position =0;
                for (Song song : arrayTracks) {
                    position +=1;
                    song.setPosition(position);
                }
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException("Execution interrupted or Execution Exception occurred", e);
            } finally {
                // shutdown in finally lets the pool threads end even when the search fails.
                executor.shutdown();
            }
            return arrayTracks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity is already available in onCreate, which registerReceivers needs; onDestroy
        // undoes this.
        registerReceivers();

        imageLoader = new ImageLoader(getActivity());
        searchMode = getActivity().getClass().equals(SearchActivity.class) && !DataHolder.getNativeSearchAdvertiserId(getActivity().getApplicationContext()).isEmpty();
    }

    /**
     * Background job that fills the songs field from the first source that applies. A Playlist
     * saved in Realm is used only if it holds exactly as many songs as its declared total. Next
     * come Song rows saved under this playlistId, also only when their count matches that total.
     * Otherwise the songs are requested over the network according to listType. It opens its own
     * Realm instance and closes it at the end.
     */
    public class PlaylistLoader implements Runnable {
        PlaylistLoader() {

        }

        @Override
        public void run() {
            // Does nothing once the fragment is detached.
            if (getActivity() != null) {
                // Realm instances belong to the thread that opened them, so this one is opened
                // here on the loader thread.
                Realm realm = Realm.getDefaultInstance();
                Playlist playlist = realm.where(Playlist.class).equalTo("uid", playlistId).findFirst();
                int totalPlaylistSongs = 0;
                int totalSaved = 0;
                try {
                    // If the playlist is missing or its total is not numeric, the exception is
                    // printed and the counts stay at 0, which sends the code past the cached
                    // branch.
                    totalPlaylistSongs = Integer.parseInt(playlist.getTotal());
                    totalSaved = playlist.getSongs().size();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                // Example: a declared total of "20" with 20 saved songs uses the saved songs; 19
                // saved songs fall through to the Song query or the network.
                if (totalSaved > 0 && totalSaved == totalPlaylistSongs) {
                    setPlaylistName(playlist.getName());
                    // Unmanaged copies let the UI thread read the songs after this Realm instance
                    // is closed.
                    final List<Song> songs = realm.copyFromRealm(playlist.getSongs());
                    // Checked before the copied songs are added, so loadSongs gets allowCache true
                    // only when the list was empty beforehand.
                    boolean songsEmpty = SystemTracksListFragment.this.songs == null || SystemTracksListFragment.this.songs.size() == 0;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            SystemTracksListFragment.this.songs.addAll(songs);
                            loadSongs(songsEmpty, true);
                        });
                    }

                } else if (playlistId != null && !playlistId.equals("")) {
                    // Song rows saved under this playlist by an earlier network load.
                    final RealmResults<Song> songs = realm.where(Song.class)
                            .equalTo("playlistId", playlistId).findAll();
                    if (songs != null) {

                        int realmSongs = songs.size();
                        // Uses the same rule as above: the saved rows must match the declared
                        // total exactly, and totalPlaylistSongs is 0 when parsing failed.
                        if (realmSongs > 0 && realmSongs == totalPlaylistSongs) {
                            // Unmanaged copies, as above, because the UI thread reads them.
                            SystemTracksListFragment.this.songs.addAll(realm.copyFromRealm(songs));
                            getActivity().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            loadSongs(true, false);
                                        }
                                    }
                            );
                        } else {
                            // The network source depends on listType. TRENDING and CATEGORY use
                            // getPlaylistSongs, RADIO uses getItemDetails, and SEARCH reads the
                            // playlist directly from the SoundCloud API.
                            if (listType == PlaylistSource.PlaylistListType.TRENDING || listType == PlaylistSource.PlaylistListType.CATEGORY) {
                                ApiClients.getMusicApiRetrofit().create(MusicApi.class).getPlaylistSongs(playlistId).enqueue(
                                        new Callback<SongListResponse>() {
                                            @Override
                                            public void onResponse(Call<SongListResponse> call, Response<SongListResponse> response) {
                                                // An error status has no body; like a failure, it leaves the list as it is.
                                                if (response.body() == null) {
                                                    return;
                                                }
                                                // Each SongInfo becomes a Realm Song inside one
                                                // transaction, so the new rows are committed
                                                // together.
                                                final List<SongInfo> tracks = response.body().songs;
                                                Realm realm = Realm.getDefaultInstance();
                                                realm.executeTransaction(new Realm.Transaction() {
                                                    @Override
                                                    public void execute(Realm realm) {
                                                        // Collects only newly created songs; its size gives
                                                        // their position, counting only new songs. Example:
                                                        // if tracks one and two are new, three already
                                                        // exists and four is new, track four gets position
                                                        // 3.
                                                        List<String> ids = new ArrayList<String>();
                                                        for (SongInfo trackItem : tracks) {
                                                            // Matching on both uid and playlistId means the same
                                                            // track in another playlist gets its own row.
                                                            Song existingSong = realm.where(Song.class).equalTo("uid", trackItem.uid).equalTo("playlistId", playlistId).findFirst();
                                                            if (existingSong == null) {
                                                                final Song song = new Song(
                                                                        0L, trackItem.uid, trackItem.lastModification,
                                                                        trackItem.soundCloudSong, trackItem.resourceUniqueId,
                                                                        trackItem.artistName, trackItem.songName,
                                                                        trackItem.durationInSeconds * 1000L, trackItem.coverUrl, trackItem.streamUrl,
                                                                        trackItem.songUrl, trackItem.uploaderUrl, trackItem.title, playlistId, ids.size() + 1, 0L);
                                                                SystemTracksListFragment.this.songs.add(song);
                                                                realm.copyToRealm(song);
                                                                ids.add(trackItem.uid);
                                                            } else {
                                                                // existingSong is managed by this transaction's
                                                                // Realm, so the change is written with the
                                                                // transaction.
                                                                existingSong.setPlaylistId(playlistId);
                                                                SystemTracksListFragment.this.songs.add(existingSong);
                                                            }
                                                        }
                                                    }
                                                });
                                                // The screen may have been left while the songs were on their way.
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                getActivity().runOnUiThread(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                loadSongs(true, false);
                                                            }
                                                        }
                                                );
                                            }

                                            @Override
                                            public void onFailure(Call<SongListResponse> call, Throwable t) {

                                            }
                                        }
                                );
                            } else if (listType == PlaylistSource.PlaylistListType.RADIO) {
                                ApiClients.getMusicApiRetrofit().create(MusicApi.class).getItemDetails(playlistId).enqueue(
                                        new Callback<SoundCloudTrackResponse>() {
                                            @Override
                                            public void onResponse(Call<SoundCloudTrackResponse> call, Response<SoundCloudTrackResponse> response) {
                                                if (response.body() == null) {
                                                    return;
                                                }
                                                final List<SoundCloudTrack> songs = response.body().songs;
                                                Realm realm = Realm.getDefaultInstance();
                                                // Same pattern as the trending branch, with the
                                                // fields taken from a SoundCloudTrack.
                                                realm.executeTransaction(new Realm.Transaction() {
                                                    @Override
                                                    public void execute(Realm realm) {
                                                        List<String> ids = new ArrayList<String>();
                                                        for (SoundCloudTrack track : songs) {
                                                            Song existingSong = realm.where(Song.class).equalTo("uid", track.uid).equalTo("playlistId", playlistId).findFirst();
                                                            if (existingSong == null) {
                                                                // The track uid serves as both uid and resource id,
                                                                // "SoundCloudSong" fills the third text field,
                                                                // artist and uploader are empty, and the title fills
                                                                // both name fields. The duration is passed through
                                                                // unchanged.
                                                                final Song song = new Song(
                                                                        0L, track.uid, track.createdAt, "SoundCloudSong",
                                                                        track.uid, "", track.title,
                                                                        track.duration, track.artworkUrl, track.streamUrl,
                                                                        track.permalinkUrl, "", track.title, playlistId, ids.size() + 1, 0L);
                                                                realm.copyToRealm(song);
                                                                ids.add(track.uid);
                                                                SystemTracksListFragment.this.songs.add(song);
                                                            } else {
                                                                SystemTracksListFragment.this.songs.add(existingSong);
                                                            }
                                                        }
                                                    }
                                                });
                                                if (getActivity() == null) {
                                                    return;
                                                }
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loadSongs(true, false);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailure(Call<SoundCloudTrackResponse> call, Throwable t) {
                                            }
                                        }
                                );
                            } else if (listType == PlaylistSource.PlaylistListType.SEARCH && playlistId != null && !playlistId.equals("")) {
                                // The SEARCH branch fetches the playlist synchronously on this
                                // loader thread, after hiding the list so the fragment's loading
                                // state shows.
                                getActivity().runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                setListShown(false);
                                            }
                                        }
                                );
                                String loadUrl = null;
                                try {
                                    // Requests at most 199 entries of the playlist, using a key
                                    // picked by DataHolder.
                                    loadUrl = ApiUrls.server("https://api.soundcloud.com/playlists/") + playlistId + "?client_id=" + DataHolder.getRandomSoundCloudKey() + "&limit=199";
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                                try {
                                    HttpResponse response = HttpFetcher.fetchResponse(loadUrl, null);
                                    // Only a 200 status is parsed; any other status leaves the
                                    // songs and playlist fields as they were.
                                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                        // The songs field is replaced with a new parsed list, not
                                        // appended to, and the parsed playlist feeds
                                        // bindPlaylistHeader when no Realm copy exists.
                                        SystemTracksListFragment.this.songs =
                                                SoundCloudParser.parseTrackObject(response.getBody(), getActivity());
                                        SystemTracksListFragment.this.playlist =
                                                SoundCloudParser.parsePlaylist(response.getBody(), getActivity());
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    bindPlaylistHeader();
                                                    // A fresh adapter here means loadSongs takes its
                                                    // SEARCH path and gives this adapter the queue.
                                                    adapter = new SongListAdapter(getActivity(), buildSongList(), false, searchMode, PlaylistSource.ListSource.PLAYLIST_SYSTEM);
                                                    loadSongs(true, false);
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                                // The list hidden above is shown again, also when the fetch failed.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (getView() != null) {
                                                        setListShown(true);
                                                    }
                                                }
                                            }
                                    );
                                }
                            }
                        }
                    }
                }
                // Closed on the thread that opened it; the network callbacks open their own
                // instances and never use this one.
                realm.close();
            }
        }
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    /**
     * Pins the header to the list so it collapses with a parallax animation while scrolling, down
     * to a height of 70 dp.
     */
    private void setupHeaderLayout(ListView trackList, View header) {
        StikkyHeaderBuilder.stickTo(trackList)
                .setHeader(header)
                .minHeightHeader((int) AppUtils.dpToPx(70, getActivity()))
                .animator(new ParallaxHeaderHelper(getActivity()))
                .build();

    }

    /**
     * Pairs with onCreate: the receivers are removed and the image and adapter caches dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
        }
        if (adapter != null) {
            adapter.clearCache();
        }
    }

    /**
     * The main image area is 78.5% of the screen width, and the centre image is a square 110 dp
     * smaller than that, with a top margin of a third of 110 dp. Example: a 1080 px screen at 3x
     * density gives an 847 px area, a 517 px square (847 − 330) and a 110 px margin.
     */
    private void sizeHeaderImage(View header) {
        FrameLayout mainImageLayout = (FrameLayout) header.findViewById(R.id.playlist_header_main_image_layout);
        ViewGroup.LayoutParams mainLayoutParams = mainImageLayout.getLayoutParams();
        int mainImageHeight = (int) (AppUtils.getScreenWidth(getActivity().getWindowManager())
                * 0.785f);
        mainLayoutParams.height = mainImageHeight;
        mainImageLayout.setLayoutParams(mainLayoutParams);
        FrameLayout.LayoutParams centerImageLayoutParams = new
                FrameLayout.LayoutParams(centerImage.getLayoutParams());
        int marginTop = (int) AppUtils.dpToPx(110, getContext());
        centerImageLayoutParams.height = mainLayoutParams.height - marginTop;
        centerImageLayoutParams.width = centerImageLayoutParams.height;
        centerImageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        centerImageLayoutParams.setMargins(0, marginTop / 3, 0, 0);
        centerImage.setLayoutParams(centerImageLayoutParams);
    }

    /**
     * Does nothing without a playlist id or while the fragment is not added. A Playlist stored in
     * Realm replaces the one parsed from SoundCloud. Every step runs inside one catch, so a
     * non-numeric total, duration or like count stops binding at that point and leaves the header
     * partly filled.
     */
    private void bindPlaylistHeader() {
        if (playlistId != null && playlistId != "") {
            if (isAdded()) {
                Realm realm = Realm.getDefaultInstance();
                Playlist storedPlaylist = realm.where(Playlist.class).equalTo("uid", playlistId).findFirst();
                if (storedPlaylist != null) {
                    playlist = storedPlaylist;
                }
                try {
                    final ListView listView = getListView();
                    if (listView != null && getActivity() != null) {

                        // Removes the view with id playlist_title_layout, if present, before the
                        // header is bound.
                        if (listView.getHeaderViewsCount() > 0) {
                            View currentHeader = listView.findViewById(R.id.playlist_title_layout);
                            listView.removeHeaderView(currentHeader);
                        }
                        // The header lives in the activity layout, not in the fragment's list.
                        final View header = getActivity().findViewById(R.id.playlist_header);
                        ImageView shuffleButton = (ImageView) header.findViewById(R.id.playlist_header_shuffle_button);
                        // storedPlaylist is captured as found in this call; when it is null,
                        // playPlaylist ignores the click.
                        shuffleButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                playPlaylist(storedPlaylist, true);
                                AppUtils.logEvent("", "Playlist", "Play All playlist header button", "", getActivity());
                            }
                        });
                        // The layout's icon is shadowed afresh each time, not the icon shadowed before.
                        shuffleButton.setImageResource(R.drawable.ic_shuffle_header);
                        shuffleButton.setImageBitmap(ImageLoader.addShadow(((BitmapDrawable) shuffleButton.getDrawable()).getBitmap()));
                        // The menu icon is tinted with the colour held in the light_gray_color
                        // string.
                        ImageButton moreButton = (ImageButton) getActivity().findViewById(R.id.playlist_header_menu);
                        AppUtils.tintDrawable(moreButton.getDrawable(), getActivity().getString(R.string.light_gray_color));
                        moreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopupMenu popup = new PopupMenu(header.getContext(), v);
                                MenuInflater inflater = popup.getMenuInflater();
                                // Play (id 1) and Shuffle (id 2) are added before the shared row
                                // menu is inflated.
                                popup.getMenu().add(1, 1, 1, R.string.Button_Play);
                                popup.getMenu().add(1, 2, 2, R.string.Button_Shuffle);
                                inflater.inflate(R.menu.menu_player_row, popup.getMenu());
                                popup.setOnMenuItemClickListener(new MenuItemListener());
                                popup.show();
                            }

                            class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case 1:
                                            playPlaylist(storedPlaylist, false);
                                            break;
                                        case 2:
                                            playPlaylist(storedPlaylist, true);
                                            break;
                                        // Id 3 refreshes the tracks; any other id falls to default
                                        // and does nothing.
                                        case 3:
                                            SongActions.refreshTracks(getActivity());
                                            break;
                                        default:
                                            break;
                                    }
                                    // Returning false reports the click as not consumed to
                                    // PopupMenu.
                                    return false;
                                }
                            }
                        });

                        TextView title = (TextView) header.findViewById(R.id.playlist_header_title);
                        mainImage = (ImageView) header.findViewById(R.id.playlist_header_main_image);
                        centerImage = (ImageView) header.findViewById(R.id.centerImage);
                        TextView summary = (TextView) header.findViewById(R.id.playlist_header_summary);

                        StringBuilder summaryBuilder = new StringBuilder();
                        // Example: a total of "1" shows the single-track string, and "12" shows
                        // "12 " plus the tracks string, both followed by ", ".
                        long totalSongs = Long.parseLong(playlist.getTotal());
                        String total = totalSongs == 1 ? appContext.getResources().getString(R.string.PlayListOption_1Track) + ", " :
                                totalSongs + " " + appContext.getResources().getString(R.string.PlayListOption_Tracks) + ", ";
                        summaryBuilder.append(total);
                        // The back-end gives the total duration in seconds, turned into
                        // milliseconds for the formatter ("3600" becomes 3600000); a SoundCloud
                        // playlist (SEARCH) already gives milliseconds.
                        long duration = Long.parseLong(playlist.getTotalDuration()) * (listType == PlaylistSource.PlaylistListType.SEARCH ? 1 : 1000);
                        summaryBuilder.append(TimeFormatter.formatDuration(duration));
                        summary.setText(summaryBuilder.toString());
                        // The cover is shown with a fallback asset, the images are sized, and then
                        // the blurred copy goes into the centre image.
                        imageLoader.displayImageWithFallback(playlist.getImage(), mainImage, "cover_blur_default.jpg");
                        sizeHeaderImage(header);
                        imageLoader.displayBlurredCached(playlist.getImage(), centerImage, "default_img.png");
                        title.setText(playlist.getName());

                        bindLikes(playlist, header);
                        try {
                            // The sticky header is attached only once. If attaching fails, one
                            // more try is posted 500 ms later on a Handler bound to this (UI)
                            // thread, and the handler's other pending posts are cleared
                            // afterwards.
                            if (listView.getHeaderViewsCount() == 0) {
                                setupHeaderLayout(listView, header);
                            }
                        } catch (final Exception e) {
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (listView.getHeaderViewsCount() == 0) {
                                        setupHeaderLayout(listView, header);
                                    }
                                    handler.removeCallbacksAndMessages(null);
                                }
                            }, 500);
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Queue over the current songs field, with no selected song (-1) and an empty extra string.
     */
    private PlaylistTracks buildSongList() {
        return new PlaylistTracks(songs, playlistName, -1L, "");
    }

    /**
     * Resets the like controls to a neutral state: empty heart icon, no click listeners, and a
     * counter formatted by AppUtils. A like count that is not numeric throws here and is caught by
     * bindPlaylistHeader.
     */
    private void bindLikes(final Playlist playlist, View header) {
        ImageView heartImage = (ImageView) header.findViewById(R.id.playlist_header_like_image);
        TextView likeCounter = (TextView) header.findViewById(R.id.playlist_header_likes_counter);
        int likesCount = Integer.parseInt(playlist.getLike());

        try {
            heartImage.setImageDrawable(AppUtils.loadAssetDrawable(DataHolder.getAppContext(), "emptyhearticon.png"));
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        heartImage.setOnClickListener(null);

        String likesStr = AppUtils.formatCount(likesCount);
        likeCounter.setText(AppUtils.normalizeDigits(likesStr));
        ImageView likeButton = (ImageView) header.findViewById(R.id.playlist_header_like_button);
        likeButton.setOnClickListener(null);

        // The button grows 22 px for each character of the count after the first. Example: a
        // four-character count string gives 66 px plus 75 dp; zero likes give exactly 75 dp.
        int countLength = likesCount > 0 ? likesStr.length() : 1;
        ViewGroup.LayoutParams layoutParams = likeButton.getLayoutParams();
        layoutParams.width = (countLength - 1) * 22 + (int) AppUtils.dpToPx(75, getActivity());
        likeButton.setLayoutParams(layoutParams);
        // The like button ends up with a listener that does nothing.
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * On the first resume, creates the song list and calls loadSongs, which shows the empty state.
     * After that it reads the intent extras, loads the playlist when there are no songs yet, and
     * binds the header.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (songs == null) {
            try {
                songs = new ArrayList<Song>();
                // Runs before listType is read below, so on the first resume loadSongs sees a null
                // listType and skips the SEARCH path.
                loadSongs(false, false);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) {
            playlistId = getActivity().getIntent().getExtras().getString("playlistId");
            String playlistName = getActivity().getIntent().getExtras().getString("play_list_name");
            setPlaylistName(playlistName);
            try {
                // An intent without a usable list type falls back to SEARCH.
                listType = PlaylistSource.PlaylistListType.fromIntent(getActivity().getIntent());
            } catch (IllegalStateException e) {
                listType = PlaylistSource.PlaylistListType.SEARCH;
            }

            // Songs kept from an earlier resume are not reloaded; each resume with an empty list
            // starts a new thread on the same PlaylistLoader.
            if (songs == null || songs.size() == 0) {
                new Thread(playlistLoader).start();
            }
        }
        ListView listview = getListView();
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        bindPlaylistHeader();
        if (getActivity().getClass().equals(SearchActivity.class)){
            getListView().setOnScrollListener(new ScrollListener());
        }
    }

    /** Hides the soft keyboard as soon as the list starts scrolling. */
    class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any state other than idle, whether a touch scroll or a fling, hides the keyboard.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus = getActivity().getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // List positions include the header rows, so they are subtracted to index songs.
        Song song = songs.get(position - l.getHeaderViewsCount());
        // The queue is built from the same list under the capitalised playlist name, with the
        // clicked song's id as the selected id.
        DataHolder.setPlayQueue(new PlaylistTracks(songs, AppUtils.capitalizeWords(playlistName), song.getId(), ""));
        if (DataHolder.getMusicService() != null) {
            DataHolder.getMusicService().playSongAt(song.getPosition() - 1);
        }
        // Gives the adapter the new queue (allowCache false) so the rows reflect the click.
        loadSongs(false, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter's spin animation runs only between onStart and onStop.
        if (adapter != null && adapter.spinAnimation != null) {
            adapter.spinAnimation.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null && adapter.spinAnimation != null) {
            adapter.spinAnimation.stop();
        }
    }

    /**
     * Shows the songs field in the list and can scroll to the playing song. Does nothing unless an
     * adapter or a song list exists and the fragment is added. With allowCache false the existing
     * adapter is kept and gets a new queue; with true a new adapter is built.
     */
    public void loadSongs(boolean allowCache, boolean scrollToPlaying) {

        if ((adapter != null || songs != null) && isAdded()) {
            if (songs == null) {
                songs = new ArrayList<Song>();
            }
            final Activity activity = getActivity();

            if (activity != null) {
                // On the UI thread runOnUiThread runs this at once, so an empty list clears the
                // adapter before the branches below rebuild it.
                activity.runOnUiThread(new EmptyStateUpdater());
                final PlaylistTracks songList = buildSongList();

                // SEARCH keeps one adapter: the current one (possibly null) is set first, then it
                // gets the queue, or a new one is created if none exists.
                if (listType == PlaylistSource.PlaylistListType.SEARCH) {
                    setListAdapter(adapter);
                    if (adapter != null) {
                        adapter.setQueue(songList);
                    } else {
                        adapter = new SongListAdapter(activity, songList, false, searchMode, PlaylistSource.ListSource.PLAYLIST_SYSTEM);
                        setListAdapter(adapter);
                    }

                } else if (adapter != null && !allowCache && (adapter == null || adapter.getQueue() == null
                        || adapter.getQueue().getTracks() == null || adapter.getQueue().getTracks().size() != 0)) {
                    adapter.setQueue(songList);
                } else {
                    adapter = new SongListAdapter(activity, songList, false, searchMode, PlaylistSource.ListSource.PLAYLIST_SYSTEM);
                    setListAdapter(adapter);
                }
                if (scrollToPlaying) {
                    // Scrolling is skipped while the fragment is hidden or being removed.
                    if (!isAdded() || isRemoving() || !isVisible()) {
                        return;
                    }
                    // reset list view to current play queue selected position
                    if (DataHolder.getMusicService() != null && DataHolder.getCurrentSong() != null && DataHolder.getPlayQueue() != null &&
                            playlistName.equals(DataHolder.getPlayQueue().getDisplayName())) {
                        try {
                            // Example: a current song at position 5 with one header row puts list
                            // row 4 at the top.
                            int selection = DataHolder.getCurrentSong().getPosition() + getListView().getHeaderViewsCount() - 2;
                            getListView().setSelectionFromTop(selection, 0);
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                }
                // The cast needs the host activity to be a BaseActivity.
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).hideLoadingPanel();
                }
            }
        }
    }

    /**
     * The three actions go through the in-process LocalBroadcastManager, so only broadcasts sent
     * inside this app reach the receivers.
     */
    private void registerReceivers() {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getActivity());
        broadcaster.registerReceiver(brokenTrackReceiver, new IntentFilter("broken_track_processed"));
        broadcaster.registerReceiver(closePlayerReceiver, new IntentFilter("close_player_action_occurred"));
        broadcaster.registerReceiver(playStateReceiver, new IntentFilter("play_state_changed"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closePlayerReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brokenTrackReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playStateReceiver);
    }

    /**
     * setListShown(false) hides the list, so the fragment's loading state shows, and true shows it
     * again. Nothing happens while the fragment is not visible.
     */
    private void setLoading(final boolean loading) {
        if (getActivity() == null) {
            return;
        }
        try {
            if (isVisible()) {
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (getListView() != null) {
                                    setListShown(loading);
                                }
                            }
                        }
                );
            }
        } catch (IllegalStateException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * With no songs, drops the adapter and shows the empty-list header, except in search-mode
     * SearchActivity. With songs, removes the view with id playlist_title_layout from the list
     * header.
     */
    class EmptyStateUpdater implements Runnable {

        @Override
        public void run() {
            if (!isRemoving()) {
                if (songs.size() == 0) {
                    adapter = null;
                    setListAdapter((ListAdapter) null);
                    if (getActivity() == null) {
                        return;
                    }
                    if (!getActivity().getClass().equals(SearchActivity.class) || !searchMode) {
                        AppUtils.setEmptyListHeader(getActivity(), getListView(), true);
                    }
                } else {
                    if (getListView().getHeaderViewsCount() > 0) {
                        getListView().removeHeaderView(getListView().findViewById(R.id.playlist_title_layout));
                    }
                }
            }
        }
    }


    /**
     * Swaps in a new empty list and rebuilds the adapter with allowCache true, which leads to the
     * empty state.
     */
    public void reloadSongs() {
        songs = new ArrayList<Song>();
        if (getActivity() != null) {
            loadSongs(true, false);
        }
    }

    /**
     * One Runnable for the fragment's lifetime; onResume may run it on several threads.
     */
    private Runnable playlistLoader = new PlaylistLoader();

    /**
     * Runs the search on a new thread and ignores a null context, an empty term, or a term that
     * matches the last one ignoring case. lastSearchTerm changes before the search starts, so the
     * same term sent again while it runs is ignored too. The list is hidden while searchTracks
     * blocks, the songs field is replaced, and the list is shown and rebuilt on the UI thread.
     */
    public void performSearch(final String searchTerm, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    if (!searchTerm.isEmpty()) {
                        if (!lastSearchTerm.toLowerCase().equals(searchTerm.toLowerCase())) {
                            lastSearchTerm = searchTerm;
                            setLoading(false);
                            songs = searchTracks(searchTerm, context);
                            try {
                                DataHolder.setSearchedTerm(searchTerm, context);
                                AppUtils.logEvent("SearchTab", "search"
                                        , "term:" + searchTerm, String.valueOf(songs.size()), context);

                                // Only searches that found something are saved as queries; every
                                // search is logged with its result count.
                                if (songs.size() > 0) {
                                    AppUtils.saveSearchQuery(searchTerm);
                                }
                                setLoading(true);
                                if (getActivity() != null && isAdded()) {
                                    getActivity().runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadSongs(true, false);
                                                }
                                            }
                                    );
                                }
                            } catch (Exception e) {
                                Log.e("SETLISTSHOWN", e.toString());
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Compared case-insensitively by performSearch to skip repeated searches.
     */
    private String lastSearchTerm = "";

    /**
     * Lets the next performSearch run even for the term just searched.
     */
    public void clearSearchTerm() {
        lastSearchTerm = "";
    }


    /**
     * Plays from the playlist field's own song list, not from the fragment's songs. Nothing
     * happens without a music service. Without shuffle the first song plays.
     */
    public void playPlaylistSongs(boolean shuffle) {
        if (DataHolder.getMusicService() != null) {
            ArrayList<Song> songs = playlist.getSongs();
            Log.e("SystemTracksListFragmen", String.format("total song of %s is %d", playlist.getName(), songs.size()));
            if (songs != null && songs.size() != 0) {
                PlaylistTracks trackList = new PlaylistTracks(songs, playlist.getName(), playlist.getId(), "");
                DataHolder.setPlayQueue(trackList);
                if (shuffle) {
                    int trackListSize = trackList.getTracks().size();
                    int randomPos = trackListSize > 0 ? new Random().nextInt(trackListSize) : 0;
                    // If the random pick is the song already playing and there is more than one
                    // song, the method calls itself to pick again. Example: three songs with index
                    // 1 playing; a draw of 1 retries and a draw of 0 plays index 0.
                    if (DataHolder.getCurrentSong() != null && songs.size() > 1 && songs.get(randomPos).getPath().equals(DataHolder.getCurrentSong().getPath())) {
                        playPlaylistSongs(true);
                    } else {
                        DataHolder.getMusicService().playSongAt(randomPos);
                    }
                } else {
                    DataHolder.getMusicService().playSongAt(0);
                }
            }
        }
    }

    /**
     * currentPlaylist is only checked against null; playback uses the playlist field, and any
     * exception is printed.
     */
    private void playPlaylist(Playlist currentPlaylist, boolean shuffle) {
        if (currentPlaylist != null) {
            try {
                playPlaylistSongs(shuffle);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

}
