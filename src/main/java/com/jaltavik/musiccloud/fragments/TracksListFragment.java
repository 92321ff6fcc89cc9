/*
 * Shows the tracks of either a stored playlist or the player's current queue in a drag-sort list,
 * switching on innerPlaylist. onCreate resolves playlistId from the intent extras, or from the
 * play queue for an inner list, and loads the Playlist. onCreateView builds the DragSortListView
 * and its controller, and onResume sets up the parallax header, reloads tracks and wires the drop
 * and remove listeners. trackList, playlist and listAdapter are shared state that reloadTracks
 * rebuilds. Local broadcasts call it again: five receivers are live from onActivityCreated to
 * onDestroy, and one from onStart to onStop.
 */
package com.jaltavik.musiccloud.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.music.mp3cloud.R;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.Song;

import io.realm.Realm;
import it.carlom.stikkyheader.core.StikkyHeaderBuilder;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.DeleteTrackDialog;
import unnamed.ImageLoader;
import unnamed.ParallaxHeaderHelper;
import unnamed.PlaylistDeleteDialog;
import unnamed.PlaylistRenameDialog;
import unnamed.PlaylistRepository;
import unnamed.PlaylistSource;
import unnamed.PlaylistTracks;
import unnamed.SongActions;
import unnamed.SongListAdapter;
import unnamed.TimeFormatter;

/**
 * When innerPlaylist is true the rows come from DataHolder's play queue; otherwise they come from
 * the stored playlist looked up by playlistId.
 */
public class TracksListFragment extends BaseFragment {

    /**
     * The list handed to the adapter, rebuilt on each reloadTracks; the drop and remove listeners
     * index into it by row position.
     */
    private PlaylistTracks trackList;
    private DragSortListView listView;
    /**
     * Set in onCreate and overwritten in reloadTracks whenever a new adapter is built; it can stay
     * null for an inner list.
     */
    private Playlist playlist;
    /**
     * True from onActivityCreated until onPause and not set again in onResume;
     * restoreScrollPosition does nothing while it is false.
     */
    private boolean resumed = false;
    /**
     * Read from the "InnerPlaylist" intent extra in onCreate and read again in onActivityCreated.
     */
    private boolean innerPlaylist = false;
    private SongListAdapter listAdapter;
    /**
     * Partial reload on "broken_track_processed"; closePlayerReceiver does a full reload on
     * "close_player_action_occurred".
     */
    private BroadcastReceiver brokenTrackReceiver = new ReloadReceiver();
    private BroadcastReceiver closePlayerReceiver = new ReloadAllReceiver();
    /**
     * Applied to the list view once, in onCreateView.
     */
    public boolean dragEnabled = true;
    /**
     * Copied into the controller by createDragManager, as are removeMode and sortable.
     */
    public int dragMode = DragSortController.ON_DOWN;

    private boolean loaded = false;
    private ImageLoader imageLoader;
    private ImageView mainImageView;
    private ImageView centerImageView;
    /**
     * Partial reload (fullReload false) on "update_tracks_action_occurred"; failures are only
     * logged.
     */
    private BroadcastReceiver updateTracksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                reloadTracks(false);
            } catch (Exception e) {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };
    /**
     * Redraws the current rows without rebuilding trackList.
     */
    private BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };
    /**
     * Replaced in onResume from the intent before reloadTracks runs; the adapter only receives it
     * when it is first created.
     */
    PlaylistSource.ListSource playlistType = PlaylistSource.ListSource.PLAYLIST_SYSTEM;
    /**
     * Swaps the play queue into the existing adapter whatever innerPlaylist is, then refreshes the
     * header from the playlist field.
     */
    private BroadcastReceiver refreshTracksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (listAdapter != null) {
                    trackList = DataHolder.getPlayQueue();
                    listAdapter.setQueue(trackList);
                    updateHeaderInfo(getActivity().findViewById(R.id.user_playlist_header), playlist);
                }
            } catch (Exception e) {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };
    /**
     * Registered in onStart and removed in onStop, unlike the other receivers.
     */
    private BroadcastReceiver refreshPlaylistsReceiver = new PlaylistHeaderReceiver();
    private DragSortController dragManager;
    public int removeMode = DragSortController.FLING_REMOVE;
    public boolean sortable = true;

    /**
     * onCreateView casts the inflated root to DragSortListView, so this layout's root must be one.
     */
    protected int getLayoutId() {
        return R.layout.dslv_fragment_main;
    }

    /**
     * Runs from onResume only for a stored playlist with an id above zero; once the list counts a
     * header view, later calls return at once, so the bindings are not redone on each resume.
     */
    private void setupHeader() {
        if (playlistId < 1 || getListView().getHeaderViewsCount() > 0) return;
        final ListView list = getListView();
        if (list == null || getActivity() == null) return;
        if (list.getHeaderViewsCount() > 0) {
            list.removeHeaderView(list.findViewById(R.id.playlist_title_layout));
        }
        try {
            final View headerView = getActivity().findViewById(R.id.user_playlist_header);

            ImageView headerShuffleButton = (ImageView) headerView.findViewById(R.id.playlist_header_shuffle_button);
            headerShuffleButton.setOnClickListener(new PlayAllClickListener());
            // The cast assumes a BitmapDrawable; any exception here lands in the outer catch and
            // leaves the rest of the header unbound.
            headerShuffleButton.setImageBitmap(ImageLoader.addShadow(((BitmapDrawable) headerShuffleButton.getDrawable()).getBitmap()));

            ImageButton headerMenuButton = (ImageButton) getActivity().findViewById(R.id.playlist_header_menu);
            headerMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popup = new PopupMenu(headerView.getContext(), view);
                    MenuInflater inflater = popup.getMenuInflater();
                    // A playlist with no songs gets menu_play_list_empty instead of the full menu.
                    inflater.inflate(playlist.totalSongs() > 0l ? R.menu.menu_play_list : R.menu.menu_play_list_empty, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_play:
                                    playPlaylist(playlist, false);
                                    break;
                                case R.id.action_play_random:
                                    playPlaylist(playlist, true);
                                    break;
                                case R.id.action_edit:
                                    PlaylistRenameDialog rename = PlaylistRenameDialog.create(playlist);
                                    rename.createDialog(getActivity()).show();
                                    break;
                                case R.id.action_delete:
                                    // The dialog gets the count of user playlists minus this
                                    // playlist's position: with 5 user playlists and position 2 it
                                    // receives 3.
                                    PlaylistDeleteDialog delete = PlaylistDeleteDialog.create(playlist, (int) Playlist.CountUserPlaylists() - playlist.getPosition());
                                    delete.createDialog(getActivity()).show();
                                    break;
                            }
                            return false;
                        }
                    });

                    popup.show();
                }
            });


            mainImageView = (ImageView) headerView.findViewById(R.id.playlist_header_main_image);
            centerImageView = (ImageView) headerView.findViewById(R.id.centerImage);

            resizeHeaderImage(headerView);
            updateHeaderInfo(headerView, playlist);

            try {
                // If attaching fails, the handler in the catch tries once more 500 ms later on the
                // current thread's looper.
                attachScrollEffect(list, headerView);
            } catch (Exception ex) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        attachScrollEffect(list, headerView);
                        // This handler is created for the retry alone, so clearing it drops
                        // nothing else.
                        handler.removeCallbacksAndMessages(null);
                    }
                }, 500);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * The header collapses to a minimum of 70 dp while the list scrolls, with ParallaxHeaderHelper
     * driving the animation.
     */
    private void attachScrollEffect(ListView list, View headerView) {
        StikkyHeaderBuilder.stickTo(list)
                .setHeader(headerView)
                .minHeightHeader((int) AppUtils.dpToPx(70, getActivity()))
                .animator(new ParallaxHeaderHelper(getActivity()))
                .build();
    }

    /**
     * The image area is 0.785 of the screen width tall, and the centre image is a square 110 dp
     * shorter, pushed down by a third of 110 dp. For example, at 1080 px wide and 3x density:
     * height 847, title 330, centre 517 x 517, top margin 110.
     */
    private void resizeHeaderImage(View headerView) {
        FrameLayout layout = (FrameLayout) headerView.findViewById(R.id.playlist_header_main_image_layout);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = (int) (AppUtils.getScreenWidth(getActivity().getWindowManager()) * .785f);
        layout.setLayoutParams(params);

        // The centre image's current params are copied first so that fields not set below keep
        // their values.
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(centerImageView.getLayoutParams());
        int titleHeight = (int) AppUtils.dpToPx(110, getContext());
        lparams.height = params.height - titleHeight;
        lparams.width = lparams.height;
        lparams.gravity = Gravity.CENTER_HORIZONTAL;
        lparams.setMargins(0, titleHeight / 3, 0, 0);
        centerImageView.setLayoutParams(lparams);
    }

    /**
     * Skips reloading when the centre image's tag already equals the playlist image. USER
     * playlists and playlists without an image always reload.
     */
    private void loadCoverImage() {
        long songsCount = playlist.totalSongs();
        String image = playlist.getImage();
        if (image == null || "USER".equals(playlist.getType()) || centerImageView.getTag() == null || !centerImageView.getTag().equals(image)) {
            // With songs present, the first song's cover is used when the playlist has no image of
            // its own.
            if (songsCount > 0l) {
                Song s = playlist.getSongs().get(0);
                try {
                    if (image == null) {
                        // The tag records the URL shown, so the next call can compare it against
                        // playlist.getImage().
                        centerImageView.setTag(s.getCoverUrl());
                        imageLoader.displayImageWithFallback(s.getCoverUrl(), mainImageView, "cover_blur_default.jpg");
                        imageLoader.displayNetworkImage(s.getCoverUrl(), centerImageView, "default_img.png");
                    } else {
                        centerImageView.setTag(image);
                        imageLoader.displayImageWithFallback(image, mainImageView, "cover_blur_default.jpg");
                        imageLoader.displayNetworkImage(image, centerImageView, "default_img.png");
                    }
                    // Success returns here; the lines below run only when there are no songs or
                    // when loading threw, including an OutOfMemoryError.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            // The image may be null here; the loaders are given default asset names for that case.
            centerImageView.setTag(image);
            imageLoader.displayImageWithFallback(image, mainImageView, "cover_blur_default.jpg");
            imageLoader.displayNetworkImage(image, centerImageView, "default_img.png");
        }
    }

    /**
     * Does nothing for a null header view. The summary reads "<1 track>, <duration>" for one song
     * and "12 <tracks>, <duration>" for twelve. The cover comes from the playlist field, not from
     * the list argument.
     */
    private void updateHeaderInfo(View headerView, Playlist list) {
        if (headerView != null) {
            TextView title = (TextView) headerView.findViewById(R.id.playlist_header_title);
            title.setText(list.getName());

            TextView summary = (TextView) headerView.findViewById(R.id.playlist_header_summary);
            long tracks = list.getSongs().size();
            // The duration string is parsed as a long, so a null duration counts as "0" and a
            // non-numeric one throws NumberFormatException.
            String duration = list.getTotalDuration() == null ? "0" : list.getTotalDuration();

            summary.setText((tracks == 1 ? (getActivity().getResources().getString(R.string.PlayListOption_1Track) + ", ") : (String.valueOf(tracks) + " " +
                    getActivity().getResources().getString(R.string.PlayListOption_Tracks) + ", ")) + TimeFormatter.formatDuration(Long.parseLong(duration)));

            loadCoverImage();
        }
    }

    /**
     * Exceptions from starting playback are only printed.
     */
    private void playPlaylist(Playlist list, boolean shuffle) {
        try {
            list.StartPlayPlaylist(shuffle);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Registers five actions that unregisterReceivers removes in onDestroy; refresh_playlists is
     * handled separately in onStart and onStop.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(closePlayerReceiver,
                new IntentFilter("close_player_action_occurred"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateTracksReceiver,
                new IntentFilter("update_tracks_action_occurred"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brokenTrackReceiver,
                new IntentFilter("broken_track_processed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playStateReceiver,
                new IntentFilter("play_state_changed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshTracksReceiver,
                new IntentFilter("refresh_track_list"));
    }

    /**
     * Acts only while resumed, with a music service and a current song, when the shown list has
     * the same display name as the queue, and on Lollipop or later.
     */
    private void restoreScrollPosition() {
        if (this.resumed) {
            if (DataHolder.getMusicService() != null) {
                Song currentSong = DataHolder.getCurrentSong();
                if (currentSong != null && trackList != null && DataHolder.getPlayQueue() != null && trackList.getDisplayName().equals(DataHolder.getPlayQueue().getDisplayName()))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Song positions are 1-based, so a song sits at row position - 1 + header
                        // count. Subtracting 2 puts the row before it at the top: with position 5
                        // and one header, row 4 is selected.
                        listView.setSelectionFromTop(currentSong.getPosition() + listView.getHeaderViewsCount() - 2, 0);
                    }
            }
        }
    }

    /**
     * Called from onDestroy; it covers the five receivers that registerReceivers added.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closePlayerReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brokenTrackReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playStateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateTracksReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshTracksReceiver);
    }

    /**
     * sortable, dragMode and removeMode are copied into the controller here. Changing those
     * fields after the view exists does not reach it.
     */
    public DragSortController createDragManager(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.drag_handle);
        // Rows can be removed only in a USER playlist that has an id; playlist is already set by
        // onCreate when this runs from onCreateView.
        controller.setRemoveEnabled(playlistId > -1 && this.playlist != null && this.playlist.getType().equals("USER"));
        controller.setSortEnabled(sortable);
        controller.setDragInitMode(dragMode);
        controller.setRemoveMode(removeMode);
        return controller;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent decides the mode before the id is looked up.
        this.innerPlaylist = getActivity().getIntent().getBooleanExtra("InnerPlaylist", false);
        if (!this.innerPlaylist) {
            Bundle arguments = getActivity().getIntent().getExtras();
            // A missing or non-positive PLAY_LIST_ID leaves playlistId at -1.
            if (arguments != null && arguments.getLong("PLAY_LIST_ID") > 0l) {
                playlistId = arguments.getLong("PLAY_LIST_ID");
            }
        } else if (DataHolder.getPlayQueue() != null) {
            // An inner list takes the queue's id, which may be below 1; the playlist is then left
            // null.
            playlistId = DataHolder.getPlayQueue().id;
        }
        // A non-inner list without a positive id has nothing to show, so the activity is finished. An inner
        // list without one simply has no playlist.
        if (playlistId < 1 && !this.innerPlaylist) {
            getActivity().finish();
        } else if (playlistId > 0) {
            // The lookup may return null, and reloadTracks then returns early for a non-inner
            // list.
            playlist = PlaylistRepository.getInstance(this).findPlaylistById(playlistId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onActivityCreated runs after onCreateView, so the receivers start once the list view
        // exists.
        super.onActivityCreated(savedInstanceState);
        this.resumed = true;
        imageLoader = new ImageLoader(getActivity());
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            // Re-reads the same extra with a default of false, overriding the value from onCreate.
            this.innerPlaylist = extras.getBoolean("InnerPlaylist", false);

            if (getActivity() != null)
                AppUtils.logEvent("", "Player", "Playing queue listing click", "Click", getActivity());
        }
        registerReceivers();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same controller serves as float view manager and touch listener, so drag handles and
        // fling removal both work through it.
        listView = (DragSortListView) inflater
                .inflate(getLayoutId(), container, false);
        dragManager = createDragManager(listView);
        listView.setFloatViewManager(dragManager);
        listView.setOnTouchListener(dragManager);
        listView.setDragEnabled(dragEnabled);
        return listView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the five receivers from onActivityCreated and clears the adapter's cache.
        unregisterReceivers();
        if (listAdapter != null) listAdapter.clearCache();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Row 0 is the header when one is attached, so clicking it does nothing.
        if (position == 0 && getListView().getHeaderViewsCount() > 0) return;
        Object item = getListView().getAdapter().getItem(position);
        if (item instanceof Song) {
            Song clickedTrack = (Song) item;
            // Clicking the current song in the queue view while it is playing stops playback
            // instead of restarting it.
            if (DataHolder.getCurrentSong() != null && trackList != null && DataHolder.getCurrentSong().getPath().equals(clickedTrack.getPath()) && innerPlaylist && DataHolder.getMusicService().isPlaying()) {
                DataHolder.getMusicService().stopPlayback(true, true);
            } else {
                // The displayed list becomes the queue first, so the index passed to playSongAt
                // refers to this list.
                DataHolder.setPlayQueue(trackList);
                if (DataHolder.getMusicService() != null) {
                    // Song positions are 1-based but playSongAt takes a 0-based index, hence the
                    // minus one.
                    DataHolder.getMusicService().playSongAt(clickedTrack.getPosition() - 1);
                }
                reloadTracks(false);
            }
        } else {
            // Any row that is not a Song shows the server error toast.
            AppUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.ToastPrompt_SoundCloudServerError));
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        this.resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header comes before reloadTracks, which then fills it through updateHeaderInfo.
        if (playlistId > 0l && !this.innerPlaylist) {
            setupHeader();
        }
        try {
            // playlistType must be set before reloadTracks, because the adapter only receives it
            // when it is created there.
            playlistType = PlaylistSource.ListSource.fromIntent(getActivity().getIntent());
        } catch (IllegalStateException ex) {
            playlistType = PlaylistSource.ListSource.PLAYLIST_SYSTEM;
        }
        reloadTracks(true);
        listView = (DragSortListView) getListView();
        // The drop and remove listeners are set again on each resume.
        listView.setDropListener(onDrop);
        listView.setRemoveListener(onRemove);
        listView.setBackgroundColor(Color.WHITE);


        // In queue mode the title comes from the queue's display name, and the like button is
        // hidden: INVISIBLE without a playlist, GONE with one.
        if (this.innerPlaylist) {
            if (trackList == null) {
                trackList = DataHolder.getPlayQueue();
            }
            if (trackList != null) {
                ((TextView) getActivity().findViewById(R.id.title_view)).setText(trackList.getDisplayName());
                ImageView likeButton = (ImageView) getActivity().findViewById(R.id.like_button);
                if (playlist == null) {
                    likeButton.setVisibility(View.INVISIBLE);
                } else {
                    likeButton.setVisibility(View.GONE);
                    likeButton.setImageResource(R.drawable.heart_white);
                    likeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SongActions.refreshTracks(getActivity());
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (listAdapter != null) {
            // Restarts the adapter's spin animation, if it has one, when the fragment becomes
            // visible again.
            if (listAdapter.spinAnimation != null) listAdapter.spinAnimation.start();
        }
        // refresh_playlists is registered here and removed in onStop(), apart from the other five
        // receivers.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshPlaylistsReceiver,
                new IntentFilter("refresh_playlists"));

    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshPlaylistsReceiver);
    }

    /**
     * Rebuilds trackList from the queue or the stored playlist, then either creates the adapter or
     * swaps the new list into it. A full reload also handles the empty case, removes the title
     * header and restores the scroll position.
     */
    public void reloadTracks(boolean fullReload) {
        if (this.innerPlaylist) {
            trackList = DataHolder.getPlayQueue();
            if (trackList == null) return; // The player has no queue yet
        } else {
            if (playlist == null) return; // Don't reload playlist
            trackList = new PlaylistTracks(playlist.getSongs(), playlist.getName(), playlist.getId(), playlist.getUid());
        }
        if (getActivity() != null) {
            if (fullReload) {
                // An empty list drops the adapter and shows the empty header; because listAdapter
                // is now null, the block below builds a new adapter for the empty list.
                if (trackList.getTracks().size() == 0) {
                    setListAdapter((ListAdapter) null);
                    listAdapter = null;
                    AppUtils.setEmptyListHeader(getActivity(), getListView(), trackList.getTracks().size() == 0);
                }
                getListView().removeHeaderView(getListView().findViewById(R.id.playlist_title_layout));

            }
            if (listAdapter == null) {
                // The playlist field is replaced by a lookup of trackList.id, so in queue mode it
                // becomes the queue's playlist, or null.
                playlist = PlaylistRepository.getInstance(this).findPlaylistById(trackList.id);
                // The drag handle is shown under the same rule as createDragManager's remove
                // setting: an id above -1 and a USER playlist.
                boolean showDragHandle = trackList.id > -1 && playlist != null && playlist.getType().equals("USER");
                listAdapter = new SongListAdapter(getActivity(), trackList, showDragHandle, this.playlistType);

                setListAdapter(listAdapter);
            } else {
                listAdapter.setQueue(trackList);
            }
            if (fullReload) restoreScrollPosition();
            updateHeaderInfo(getActivity().findViewById(R.id.user_playlist_header), playlist);
        }
    }

    private DragSortListView.DropListener onDrop = new SongDropListener();
    private DragSortListView.RemoveListener onRemove = new RemoveSongListener();
    private long playlistId = -1;

    /**
     * Reorders tracks after a drag; a drop onto the same row does nothing.
     */
    class SongDropListener implements DragSortListView.DropListener {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                // The song edits below, including setPosition, run inside a write transaction on
                // the default Realm, which is committed and closed before the list is reloaded.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                ArrayList<Song> list = trackList.getTracks();
                list = (ArrayList<Song>) Song.changeIndex(from, to, list);
                trackList.setTracks(list);
                // If the shown list is the live queue, the queue and the player's current index
                // follow the new order.
                if (DataHolder.getPlayQueue() != null && trackList.id.equals(DataHolder.getPlayQueue().id)) {
                    DataHolder.getPlayQueue().setTracks(trackList.getTracks());
                    if (DataHolder.getCurrentSong() != null) {
                        int newIndex = Song.findNewPosition(trackList.getTracks(), DataHolder.getCurrentSong());
                        // findNewPosition is 1-based and the service index is 0-based: a song
                        // moved to position 3 becomes index 2.
                        DataHolder.getMusicService().setCurrentIndex(newIndex - 1);
                        DataHolder.getCurrentSong().setPosition(newIndex);
                    }
                }
                realm.commitTransaction();
                realm.close();

                reloadTracks(false);

                if (getActivity() != null)
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
            }
        }
    }

    class RemoveSongListener implements DragSortListView.RemoveListener {
        @Override
        public void remove(int which) {
            // which is a row index into trackList; the dialog handles the deletion itself.
            Song song = trackList.getTracks().get(which);
            DeleteTrackDialog dialog = DeleteTrackDialog.create(song, trackList);
            dialog.createDialog(getActivity()).show();
        }
    }

    /**
     * Partial reload, used for "broken_track_processed"; failures are only logged.
     */
    class ReloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                reloadTracks(false);
            } catch (Exception e) {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    }

    /**
     * Full reload, used for "close_player_action_occurred".
     */
    class ReloadAllReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                reloadTracks(true);
            } catch (Exception e) {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    }

    /**
     * Re-reads the playlist by playlistId on "refresh_playlists", so a rename or a change in
     * content updates the header.
     */
    class PlaylistHeaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // If the playlist no longer exists, the activity is finished instead of showing a stale
                // header.
                Playlist list = PlaylistRepository.getInstance(TracksListFragment.this).findPlaylistById(playlistId);
                if (list == null) {
                    getActivity().finish();
                } else {
                    updateHeaderInfo(getActivity().findViewById(R.id.user_playlist_header), list);
                }

            } catch (Exception e) {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    }

    /**
     * Header shuffle button: plays the playlist shuffled and logs the click.
     */
    class PlayAllClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playPlaylist(playlist, true);
            AppUtils.logEvent("", "Playlist", "Play All playlist header button", "", getActivity());
        }
    }
}
