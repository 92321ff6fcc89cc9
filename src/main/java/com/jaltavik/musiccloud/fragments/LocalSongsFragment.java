package com.jaltavik.musiccloud.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.LocalPlaylist;
import com.jaltavik.musiccloud.entities.Song;
import com.jaltavik.musiccloud.widgets.FastScroller;
import com.music.mp3cloud.R;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.AppUtils;
import unnamed.DeletePlaylistDialog;
import unnamed.ImageLoader;
import it.carlom.stikkyheader.core.StikkyHeaderBuilder;
import unnamed.ParallaxHeaderHelper;
import unnamed.PlaylistSource;
import unnamed.PlaylistTracks;
import unnamed.RenamePlaylistDialog;
import unnamed.SongListAdapter;

/**
 * Shows all local songs when playlistId is 0 or less, or one local playlist when the intent
 * carries a "playlistId" extra; only a playlist gets a header.
 */
public class LocalSongsFragment extends Fragment {

    private ArrayList<Song> songs;

    private PlaylistTracks playlistData;

    /*region LISTS ADAPTER*/

    private SongListAdapter listAdapter;

    /*endregion*/

    /*region LIST VIEWS*/

    private ListView listView;

    private FastScroller fastScroller;

    /*endregion*/

    private BroadcastReceiver closeReceiver = new CloseReceiver();

    /**
     * Path of the last deep-linked audio intent; a reload with the same path does not start
     * playback again.
     */
    private String currentPath = "";

    /**
     * Set in onActivityCreated and cleared in onPause(); onResume() passes it to refreshList, so
     * scrolling to the playing song happens only on the first onResume() after onActivityCreated.
     */
    private boolean activityCreated = false;

    /**
     * Set only by newInstance; chooses between the fast-scroll and plain layouts.
     */
    private boolean fastScrollEnabled = false;

    /*region BROADCAST RECEIVER*/

    /**
     * RefreshSongs Broadcast Receiver
     */

    class RefreshSongsReceiver extends BroadcastReceiver {

        /**
         * Reloads songs and the header summary on "play_state_changed"; does nothing until
         * listAdapter exists, and failures are logged, not thrown.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (listAdapter != null) {
                    loadSongs();
                    listAdapter.setQueue(playlistData);

                    View rootView = getActivity().findViewById(R.id.local_playlist_header);
                    updateSummary(rootView);
                }
            } catch (Exception e) {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    }

    private ImageLoader imageLoader;

    /**
     * View Containing SongsListAdapter
     */

    private View rootView;

    private ImageView headerMainImage;

    private ImageView centerImageView;

    private Context context;

    public LocalSongsFragment() {

    }

    /*region SONGS DATA SOURCE*/

    private Long playlistId = 0l;

    private LocalPlaylist playlist;

    private String playlistName;

    /**
     * Playlist Broadcasters
     */

    private BroadcastReceiver refreshReceiver = new RefreshSongsReceiver();

    private void loadHeader() {

        // The library view (id null or below 1) has no header, and nothing is built when
        // getActivity() returns null.
        if (playlistId == null || playlistId < 1 || getActivity() == null) {
            return;
        }
        // else

        /*Remove all header views*/

        if (listView.getHeaderViewsCount() > 0) {
            // Removes a header that is already attached, because this runs again on every onResume().
            listView.removeHeaderView(listView.findViewById(R.id.local_playlist_header));
        }

        try {
            final View header = getActivity().findViewById(R.id.local_playlist_header);

            ImageView shuffleButton = (ImageView) header.findViewById(R.id.playlist_header_shuffle_button);
            shuffleButton.setOnClickListener(new ShuffleHeaderClickListener());
            // Replaces the layout's shuffle icon, not the one shadowed on an earlier resume, with a
            // shadowed copy of its bitmap; the drawable must be a BitmapDrawable, else the outer
            // catch skips the rest of the header.
            shuffleButton.setImageResource(R.drawable.ic_shuffle_header);
            shuffleButton.setImageBitmap(ImageLoader.addShadow(((BitmapDrawable) shuffleButton.getDrawable()).getBitmap()));

            ImageButton headerMenu = (ImageButton) getActivity().findViewById(R.id.playlist_header_menu);

            AppUtils.tintDrawable(headerMenu.getDrawable(), getActivity().getString(R.string.light_gray_color));

            final TextView headerTitle = (TextView) header.findViewById(R.id.playlist_header_title);

            headerMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(header.getContext(), view);
                    MenuInflater inflater = popupMenu.getMenuInflater();

                    // An empty playlist gets the empty-playlist menu.
                    inflater.inflate(playlist.getTotalSongs() > 0 ? R.menu.menu_local_playlist :
                            R.menu.menu_local_playlist_empty, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenuItemListener());
                    popupMenu.show();
                }

                class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        switch (menuItem.getItemId()) {
                            case R.id.action_play:

                                playlist.StartPlayPlaylist(false);
                                AppUtils.logEvent("", "Local Playlist", "Play All click from dropdown menu", "", getActivity());
                                break;
                            case R.id.action_play_random:
                                playlist.StartPlayPlaylist(true);

                                AppUtils.logEvent("", "Local Playlist", "Shuffle Play click from dropdown menu", "", getActivity());

                                break;
                            case R.id.action_edit:
                                RenamePlaylistDialog dialog = RenamePlaylistDialog.create(playlist, new ReloadPlaylistRunnable());
                                dialog.createDialog(getActivity());
                                break;
                            case R.id.action_delete:
                                DeletePlaylistDialog deleteDlg = DeletePlaylistDialog.create(playlist);
                                deleteDlg.createDialog(getActivity()).show();
                                break;
                        }
                        return false;
                    }

                    /**
                     * After a rename the playlist is read again by id so the header shows the new
                     * name.
                     */
                    class ReloadPlaylistRunnable implements Runnable {
                        @Override
                        public void run() {
                            playlist = LocalPlaylist.GetPlaylistById(playlistId);
                            headerTitle.setText(playlist.getName());
                        }
                    }
                }
            });

            headerMainImage = (ImageView) header.findViewById(R.id.playlist_header_main_image);
            centerImageView = (ImageView) header.findViewById(R.id.centerImage);

            updateSummary(header);

            String placeHolder = "cover_blur_default.jpg";
            imageLoader.displayBlurredCached("", headerMainImage, placeHolder);
            imageLoader.displayNetworkImage("", centerImageView, "default_img.png");

            sizeHeaderImage(header);

            headerTitle.setText(playlist.getName());

            // If binding throws, one retry is posted 500 ms later; the header-count check keeps
            // the header from being added twice.
            try {
                if (listView.getHeaderViewsCount() == 0) {
                    bindHeaderScroll(listView, header);
                }
            } catch (Exception e) {

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listView.getHeaderViewsCount() == 0) {
                            bindHeaderScroll(listView, header);
                        }
                        handler.removeCallbacksAndMessages(null);
                    }
                }, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The header is attached with a 70 dp height and a parallax effect.
     */
    private void bindHeaderScroll(ListView listView, View header) {
        StikkyHeaderBuilder.stickTo(listView)
                .setHeader(header)
                .minHeightHeader((int) AppUtils.dpToPx(70, getActivity()))
                .animator(new ParallaxHeaderHelper(getActivity()))
                .build();
    }

    /**
     * Image height is 78.5% of screen width; the centre icon is a square of that height minus 110
     * dp, pushed down by a third of 110 dp. Example: a 1080 px wide screen where dpToPx gives 330
     * px yields height 847, icon 517 x 517 and top margin 110.
     */
    private void sizeHeaderImage(View header) {
        FrameLayout layout = (FrameLayout) header.findViewById(R.id.playlist_header_main_image_layout);
        ViewGroup.LayoutParams params = layout.getLayoutParams();

        params.height = (int) (AppUtils.getScreenWidth(getActivity().getWindowManager()) * 0.785f);
        layout.setLayoutParams(params);

        // Starts from the icon's current params, then replaces size, gravity and margins.
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(centerImageView.getLayoutParams());

        int iconMargin = (int) AppUtils.dpToPx(110f, getContext());
        iconParams.height = params.height - iconMargin;
        iconParams.width = iconParams.height;
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconParams.setMargins(0, iconMargin / 3, 0, 0);
        centerImageView.setLayoutParams(iconParams);
    }

    /**
     * Gets TracksListAdapter data source
     */

    private void loadSongs() {
        // Title defaults to the MyMusic string; a playlist id replaces it with the playlist name.
        playlistName = getString(R.string.MyMusic);

        if (playlistId > 0) {

            playlist = LocalPlaylist.GetPlaylistById(playlistId);

            // Bail out in case the FragmentActivity, which owns this fragment was
            // destroyed while we were still loading data

            if (playlist == null) {
                if (getActivity() == null) {
                    return;
                }
                // else
                getActivity().finish();
                return;
            }

            playlistName = playlist.getName();
            songs = LocalPlaylist.GetSongsByPlaylistId(playlistId);

        } else {

            songs = LocalPlaylist.GetListOfSongs();
        }

        // playlistData is rebuilt on every load and handed to the adapter and the play
        // queue.
        playlistData = new PlaylistTracks(songs, playlistName, playlistId, "");
        Intent intent = getActivity().getIntent();

        /*If user selected a local song from intent, we need to deep link to that media/song*/

        if (intent != null && intent.getType() != null) {
            // An audio intent plays its song once per path. A path under /external/audio/media/
            // ends in a media id matched against song ids, so "/external/audio/media/42" matches
            // id 42; any other path is matched against song file paths.
            if (intent.getType().contains("audio")) {
                if (intent.getData() != null) {
                    try {
                        String path = intent.getData().getPath();

                        // Only handle a path that was not handled before

                        if (!currentPath.equals(path)) {

                            currentPath = path;

                            if (path.contains("/external/audio/media/")) {
                                String id = path.replace("/external/audio/media/", "");
                                Iterator<Song> iterator = songs.iterator();

                                while (iterator.hasNext()) {
                                    Song next = iterator.next();
                                    // A non-numeric id throws here; the exception is only printed
                                    // and the list still loads.
                                    if (next.getId().equals(Long.valueOf(id))) {
                                        DataHolder.setPlayQueue(playlistData);
                                        if (DataHolder.getMusicService() != null) {
                                            DataHolder.setCurrentSong(next);
                                            // Song positions are 1-based: position 3 plays index
                                            // 2.
                                            DataHolder.getMusicService().playSongAt(next.getPosition() - 1);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                Iterator<Song> iterator = songs.iterator();

                                while (iterator.hasNext()) {
                                    Song next = iterator.next();
                                    if (next.getPath().equals(path)) {
                                        DataHolder.setPlayQueue(playlistData);
                                        if (DataHolder.getMusicService() != null) {
                                            DataHolder.setCurrentSong(next);
                                            DataHolder.getMusicService().playSongAt(next.getPosition() - 1);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * playlistId changes only when the extra is present, so without it the value stays 0.
     */
    private void readPlaylistId() {
        if (getActivity() != null) {
            Intent intent = getActivity().getIntent();

            if (intent != null) {
                if (intent.getExtras() != null) {
                    if (intent.getExtras().get("playlistId") != null) {
                        playlistId = intent.getExtras().getLong("playlistId");
                    }
                }
            }
        }
    }

    /*endregion*/

    /*region UI EVENT HANDLERS*/

    /**
     * OnItemClickListener to handle ListItem Click event
     */

    class SongItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            Song song = null;
            // The tag holds the song's index in songs; a row without it has no song and shows the
            // error toast.
            if (v.getTag(R.string.position_song) != null) {
                song = songs.get((Integer) v.getTag(R.string.position_song));
            }
            /*Set controlling list view to this list*/

            DataHolder.setPlayQueue(playlistData);

            // The play queue has already switched to this list, even when no song was
            // found.
            if (song == null) {
                AppUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.ToastPrompt_SoundCloudServerError));
            } else {
                if (DataHolder.getMusicService() != null) {
                    DataHolder.getMusicService().playSongAt(song.getPosition() - 1);
                }
            }
        }
    }

    /**
     * OnClickListener to handle the header shuffle button click
     */

    class ShuffleHeaderClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            playlist.StartPlayPlaylist(true);

            AppUtils.logEvent("", "Local Playlist", "Shuffle playlist header button", "", getActivity());
        }
    }

    /*endregion*/

    /*region FACTORY*/

    public static LocalSongsFragment newInstance(boolean fastScroll) {
        // Fast scroll is kept only in this field, so it must be set before the view is created.
        LocalSongsFragment fragment = new LocalSongsFragment();
        fragment.fastScrollEnabled = fastScroll;
        return fragment;
    }

    /*endregion*/

    /*region BROADCAST RECEIVER*/

    /**
     * Registers Play State and Close Player Broadcast Receivers.
     */

    private void registerReceivers() {
        /**
         * Register play state broadcast receiver
         */

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                refreshReceiver,
                new IntentFilter("play_state_changed"));

        /**
         * Listens for Close Player Action broadcasts, and updates
         * progress/state if necessary
         */

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                closeReceiver,
                new IntentFilter("close_player_action_occurred"));
    }

    /**
     * Reloads songs and, unless isDetached() is true, hands them to the adapter. It scrolls to the playing
     * song only on a player event while the player controls this same playlist id.
     */
    private void refreshList(boolean playerEvent) {
        loadSongs();

        if (!isDetached()) {
            listAdapter.setQueue(playlistData);

            /*Smooth scroll to current playing song in list*/

            if (isVisible() && playerEvent
                    && listView != null
                    && DataHolder.getPlayQueue() != null
                    && DataHolder.getMusicService() != null
                    && DataHolder.getCurrentSong() != null
                    && playlistId.equals(DataHolder.getPlayQueue().id)) {

                // Posting defers the scroll until the list has laid out the new data; a failure to
                // post is ignored.
                try {
                    /*Post runnable to scroll to playing item*/

                    listView.post(new ScrollToPlayingRunnable());
                } catch (Exception e) {
                    /*Dont worry about smooth scrolling to playing item. Just forge on!*/
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Event executed when receiving Close Player Broadcast.
     */

    class CloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A close-player broadcast reloads without scrolling.
            refreshList(false);
        }
    }

    /*endregion*/

    /*region RUNNABLES*/

    class ScrollToPlayingRunnable implements Runnable {

        /**
         * The row index is the song's 1-based position minus 1.
         */
        @Override
        public void run() {
            /*Scroll to playing item*/

            listView.setSelectionFromTop(DataHolder.getCurrentSong().getPosition() - 1, 0);
        }
    }

    class LoadHeaderRunnable implements Runnable {

        @Override
        public void run() {
            loadHeader();
        }
    }

    /*endregion*/

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closeReceiver);
    }

    /*region FRAGMENT INSTANCE STATES*/

    private void updateSummary(View rootView) {
        // The summary reads "1 track, <duration>" for exactly one song, otherwise "<n> tracks,
        // <duration>"; without a root view nothing changes.
        if (rootView != null) {
            TextView summary = (TextView) rootView.findViewById(R.id.playlist_header_summary);
            // The count comes from the playlist, so the playlist must already be loaded.
            long trackCount = playlist.getTotalSongs();

            summary.setText((trackCount == 1
                    ? context.getResources().getString(R.string.PlayListOption_1Track) + ", "
                    : String.valueOf(trackCount)
                    + " "
                    + context.getResources().getString(R.string.PlayListOption_Tracks) + ", ")
                    + LocalPlaylist.GetTotalDurationString(songs));
        }
    }

    /**
     * Initializes the context, the image helper and the playlist id.
     *
     * @param savedInstanceState A previously saved state to restore from
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Get the image helper for this fragment */

        context = getActivity();
        // This context is used later by updateSummary and by the adapter built in onResume().
        imageLoader = new ImageLoader(context);

        readPlaylistId();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activityCreated = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the fast-scroll layout has a FastScroller; otherwise fastScroller stays null.
        if (fastScrollEnabled) {
            rootView = inflater.inflate(R.layout.fragment_local_songs_fast_scroll, container, false);
            fastScroller = (FastScroller) rootView.findViewById(R.id.fastscroller);
        } else {
            rootView = inflater.inflate(R.layout.fragment_local_songs, container, false);
        }

        /* Get the list view itself */

        listView = (ListView) rootView.findViewById(R.id.fragment_local_songs_list_view);
        listView.setOnItemClickListener(new SongItemClickListener());

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*endregion*/

    /*region PAUSE/RESUME*/

    @Override
    public void onPause() {
        super.onPause();

        activityCreated = false;

        // Removes both the play-state and close-player receivers registered in onResume().
        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing is loaded before the view exists.
        if (listView == null) {
            return;
        }

        // Without storage read permission the list gets an empty adapter and the empty header, and
        // no receivers are registered; playlistData takes id -1 while the adapter keeps
        // playlistId.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            playlistData = new PlaylistTracks(new ArrayList<Song>(), "", -1l, "");
            listAdapter = new SongListAdapter(context, new PlaylistTracks(new ArrayList<Song>(), "", playlistId, ""), false, PlaylistSource.ListSource.PLAYLIST_USER);
            listView.setAdapter(listAdapter);

            AppUtils.setEmptyListHeader(getActivity(), listView, true);
        } else {

            if (listAdapter == null) {
                listAdapter = new SongListAdapter(context, new PlaylistTracks(new ArrayList<Song>(), "", playlistId, ""), false, PlaylistSource.ListSource.PLAYLIST_USER);
            }
            // Load the songs
            refreshList(activityCreated);

            // loadSongs finishes the screen when its playlist is gone; nothing is left to show.
            if (getActivity().isFinishing()) {
                return;
            }

            registerReceivers();

            // The header is built after the songs load, because it reads playlist and songs.
            getActivity().runOnUiThread(new LoadHeaderRunnable());

            /*Enable/Disable Fast Scroll*/

            if (listView.getAdapter() == null) {
                // The adapter and fast scroller are bound only while the list has no adapter yet.
                listView.setAdapter(listAdapter);
                if (fastScrollEnabled && fastScroller != null) {
                    fastScroller.setListView(listView);
                }
            }
        }
    }

    /*endregion*/
}
