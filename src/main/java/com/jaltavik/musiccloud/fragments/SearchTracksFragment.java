/*
 * Shows a list of songs, optionally topped by a playlist header with cover art, track count,
 * duration, likes, a shuffle button and a menu. When the host activity's intent carries a
 * playlistId, onStart starts a background thread running PlaylistLoader. That thread fetches and
 * parses the songs and the playlist, then on the UI thread builds a SongListAdapter, calls
 * loadSongs and fills the header. loadSongs rebinds the adapter to a queue built from songs and
 * searchQuery. Three local broadcast receivers, registered in onCreate and unregistered in
 * onDestroy, refresh the list when playback changes, while row taps and header play actions
 * replace DataHolder's shared play queue and ask the music service to play a position.
 */
package com.jaltavik.musiccloud.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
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

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.Song;
import com.jaltavik.musiccloud.ui.BaseActivity;
import com.jaltavik.musiccloud.ui.SearchActivity;
import com.music.mp3cloud.R;

import it.carlom.stikkyheader.core.StikkyHeaderBuilder;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Random;

import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.HttpFetcher;
import unnamed.ImageLoader;
import unnamed.ParallaxHeaderHelper;
import unnamed.PlaylistSource;
import unnamed.PlaylistTracks;
import unnamed.SongActions;
import unnamed.SongListAdapter;
import unnamed.SoundCloudParser;
import unnamed.HttpResponse;
import unnamed.TimeFormatter;
import unnamed.ApiUrls;

public class SearchTracksFragment extends BaseFragment {
	private SongListAdapter adapter;
	private ArrayList<Song> songs;
	private String playlistId;
	private Playlist playlist;
	/**
	 * Captured when the fragment object is constructed, before it is attached, so it does not
	 * depend on getActivity(); it is used only for the summary strings in the header.
	 */
	private Context context = DataHolder.getAppContext();
	private ImageLoader imageLoader;
    private ImageView mainImageView;
    private ImageView centerImageView;
    /**
     * Computed once in onCreate and passed to the adapter; while true inside SearchActivity,
     * UiRefresher skips the empty-list header.
     */
    private boolean searchMode = false;
    /**
     * Serves as the display name of queues built by createTrackQueue, and loadSongs compares it
     * with the current queue's display name before scrolling to the playing song.
     */
    private String searchQuery = "";
	private String pendingText = "";
	/**
	 * The same Runnable instance is handed to each new thread that onStart starts.
	 */
	private Runnable playlistLoader = new PlaylistLoader();
	/**
	 * Refreshes the list only while a music service and a current song exist; exceptions are
	 * logged so a broadcast cannot propagate a failure out of onReceive.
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
	 * Same refresh as brokenTrackReceiver, fired on a different broadcast action.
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
	 * Does nothing unless playlistId is non-empty and the fragment is added. The header view is
	 * looked up in the activity's layout rather than inflated here. It is called from onStart,
	 * when playlist may still be null so only the buttons and sizes are set, and again by
	 * PlaylistLoader once playlist is parsed. Any failure is caught by the outer catch, which
	 * leaves the rest of the header as it was.
	 */
	private void setupPlaylistHeader() {
		long total;
		if (playlistId != null && !playlistId.equals("")) {
			if (isAdded()) {
				try {
					final ListView listView = getListView();

					if (listView != null && getActivity() != null) {
						// Drops the title-layout header from an earlier binding so the header
						// count can reach zero and the sticky header below can be attached.
						if (listView.getHeaderViewsCount() > 0) {
							// pentru residual
							listView.removeHeaderView(listView.findViewById(R.id.playlist_title_layout));
						}

						final View headerView = getActivity().findViewById(R.id.playlist_header);
						final ImageView shuffleButton = (ImageView) headerView.findViewById(R.id.playlist_header_shuffle_button);
						shuffleButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								playPlaylist(playlist, true);
								AppUtils.logEvent("", "Playlist", "Play All playlist header button", "", getActivity());
							}
						});
						// The layout's icon is shadowed afresh each time, not the icon shadowed before.
						shuffleButton.setImageResource(R.drawable.ic_shuffle_header);
						shuffleButton.setImageBitmap(ImageLoader.addShadow(((BitmapDrawable) shuffleButton.getDrawable()).getBitmap()));

						final ImageButton menu = (ImageButton) getActivity().findViewById(R.id.playlist_header_menu);
						// Ids 1 and 2 match the items added in the click handler below; returning
						// false leaves the click unconsumed by this listener.
						class PlaylistMenuListener implements PopupMenu.OnMenuItemClickListener {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								switch (item.getItemId()) {
								case 1:
									playPlaylist(playlist, false);
									AppUtils.logEvent("", "Playlist", "Play All click from dropdown menu", "", getActivity());
									break;
								case 2:
									playPlaylist(playlist, true);
									AppUtils.logEvent("", "Playlist", "Shuffle Play click from dropdown menu", "", getActivity());
									break;
								case 3:
									SongActions.refreshTracks(getActivity());
									break;
								}
								return false;
							}
						}
						Drawable drawable = menu.getDrawable();
						AppUtils.tintDrawable(drawable, getActivity().getString(R.string.light_gray_color));
						menu.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								PopupMenu popup = new PopupMenu(headerView.getContext(), v);
								MenuInflater inflater = popup.getMenuInflater();
								popup.getMenu().add(1, 1, 1, R.string.Button_Play);
								popup.getMenu().add(1, 2, 2, R.string.Button_Shuffle);
								inflater.inflate(R.menu.menu_player_row, popup.getMenu());
								popup.setOnMenuItemClickListener(new PlaylistMenuListener());
								popup.show();
							}
						});

						TextView title = (TextView) headerView.findViewById(R.id.playlist_header_title);
						mainImageView = (ImageView) headerView.findViewById(R.id.playlist_header_main_image);
						centerImageView = (ImageView) headerView.findViewById(R.id.centerImage);
						TextView summary = (TextView) headerView.findViewById(R.id.playlist_header_summary);
						String summaryText = "";

						if (playlist != null) {
							// The total arrives as a string, and a non-numeric value throws into
							// the outer catch. A total of 1 uses the singular string; 12 gives "12
							// " plus the tracks string. Either is followed by ", " and the
							// formatted duration.
							total = Long.parseLong(playlist.getTotal());
							summaryText += total == 1 ? context.getResources().getString(R.string.PlayListOption_1Track) + ", " : String.valueOf(total) + " " + context.getResources().getString(R.string.PlayListOption_Tracks) + ", ";
							summaryText += TimeFormatter.formatDuration(Long.valueOf(playlist.getTotalDuration()).longValue());
							summary.setText(summaryText);

							imageLoader.displayImageWithFallback(playlist.getImage(), mainImageView, "cover_blur_default.jpg");
							imageLoader.displayNetworkImage(playlist.getImage(), centerImageView, "default_img.png");
							title.setText(playlist.getName());
							updateLikes(playlist, headerView);
						}
						// Runs even when playlist is null, so the image sizes are correct before
						// any cover arrives.
						resizeHeaderImage(headerView);

						try {
							// Attaching only while the list has no header keeps repeated
							// setupPlaylistHeader calls from stacking headers.
							if (listView.getHeaderViewsCount() == 0) {
								attachHeaderView(listView, headerView);
							}
						} catch (Exception e) {
							// retry once the list view is ready to accept a header
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (listView.getHeaderViewsCount() == 0) {
										attachHeaderView(listView, headerView);
									}
									// This handler is created just for this retry, so clearing it
									// removes only its own pending message.
									handler.removeCallbacksAndMessages(null);
								}
							}, 500);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The header collapses to a 70dp bar as the list scrolls, and ParallaxHeaderHelper drives the
	 * animation in between.
	 */
	private void attachHeaderView(final ListView listView, final View headerView) {
				StikkyHeaderBuilder.stickTo(listView)
				.setHeader(headerView)	
				.minHeightHeader((int) AppUtils.dpToPx(70, getActivity()))
				.animator(new ParallaxHeaderHelper(getActivity()))
				.build();
	}
	
	/**
	 * Example: on a 1080px-wide screen the frame becomes (int)(1080*0.785)=847px; at density 3,
	 * 110dp is 330px, so the centre image is 517x517 with a top margin of 110px.
	 */
	private void resizeHeaderImage(View headerView) {
		FrameLayout mainImageFrame = (FrameLayout) headerView.findViewById(R.id.playlist_header_main_image_layout);
		ViewGroup.LayoutParams mainImageFrameParams = mainImageFrame.getLayoutParams();
		mainImageFrameParams.height = (int) (AppUtils.getScreenWidth(getActivity().getWindowManager()) * 0.785f);
		mainImageFrame.setLayoutParams(mainImageFrameParams);
		
		// Copying the current params keeps any other layout attributes while size, gravity and
		// margin are replaced.
		FrameLayout.LayoutParams centerImageParams = new FrameLayout.LayoutParams(centerImageView.getLayoutParams());
		int subtractValue = (int)AppUtils.dpToPx(110f, getContext());
		centerImageParams.height = mainImageFrameParams.height - subtractValue;
		centerImageParams.width = centerImageParams.height;
		centerImageParams.gravity = Gravity.CENTER_HORIZONTAL;
		centerImageParams.setMargins(0, subtractValue / 3, 0, 0);
		centerImageView.setLayoutParams(centerImageParams);
	}
	
	/**
	 * Uses the -1 id and searchQuery as the display name; playTracks builds its own queue with the
	 * playlist's name and id instead.
	 */
	private PlaylistTracks createTrackQueue() {
		return new PlaylistTracks(songs, searchQuery, -1L, "");
	}
	
	/**
	 * The like count is parsed from a string; a non-numeric value throws to setupPlaylistHeader's
	 * catch.
	 */
	private void updateLikes(Playlist playlist, View headerView) {
		ImageView likeImage = (ImageView) headerView.findViewById(R.id.playlist_header_like_image);
		TextView likeCounter = (TextView) headerView.findViewById(R.id.playlist_header_likes_counter);

		if (playlist != null) {
			int likes = Integer.parseInt(playlist.getLike());

			try {
				// A failed asset load is only logged, so the counter text below is still set.
				likeImage.setImageDrawable(AppUtils.loadAssetDrawable(DataHolder.getAppContext(), "emptyhearticon.png"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			String likesText = AppUtils.formatCount(likes);
			likeCounter.setText(AppUtils.normalizeDigits(likesText));

			final ImageView likeCounterButton = (ImageView) headerView.findViewById(R.id.playlist_header_like_button);
			// Each text character past the first widens the button by 22px over 75dp. For example,
			// a 4-character count adds 66px, while zero likes keeps the base width.
			int likesStringLength = 1;
			if (likes > 0) {
				likesStringLength = likesText.length();
			}
			ViewGroup.LayoutParams likeCounterParams = likeCounterButton.getLayoutParams();
			likeCounterParams.width = (likesStringLength - 1) * 22 + (int) AppUtils.dpToPx(75, getActivity());

			likeCounterButton.setLayoutParams(likeCounterParams);
			likeCounterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}

			});
		}
	}

	/**
	 * Only the null check uses the playlist argument; playTracks reads the playlist field, and any
	 * exception it throws is swallowed here.
	 */
	private void playPlaylist(Playlist playlist, boolean isShuffle) {
		if (playlist != null) {
			try {
				playTracks(isShuffle);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns early without a music service, and plays nothing when songs is null or empty.
	 * Otherwise the shared queue is replaced by one named after the playlist field, which must be
	 * non-null at that point. Playback then starts at index 0, or at a random index when
	 * shuffling.
	 */
	public void playTracks(boolean isShuffle) {
		ArrayList<Song> tracks;

		if (DataHolder.getMusicService() == null) {
			return;
		}
		tracks = songs;
		if (tracks != null && tracks.size() != 0) {
			PlaylistTracks playerSongs = new PlaylistTracks(songs, playlist.getName(), playlist.getId(), "");
			DataHolder.setPlayQueue(playerSongs);
			if (isShuffle) {
				// nextInt(trackCount) yields 0..trackCount-1; for example, 5 tracks give an index
				// from 0 to 4.
				int trackNo = 0;
				int trackCount = playerSongs.getTracks().size();
				if (trackCount > 0)
					trackNo = (new Random()).nextInt(trackCount);
				// pick again if the random track is the one already playing
				if (DataHolder.getCurrentSong() != null && tracks.size() > 1) {
					if (tracks.get(trackNo).getPath().equals(DataHolder.getCurrentSong().getPath())) {
						playTracks(true);
						return;
					}
				}
				DataHolder.getMusicService().playSongAt(trackNo);
			} else {
				DataHolder.getMusicService().playSongAt(0);
			}
		}
	}
	
	/**
	 * Registration here in onCreate must match unregisterReceivers in onDestroy, or the receivers
	 * keep the fragment reachable after it is destroyed.
	 */
	private void registerReceivers() {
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
		super.onCreate(savedInstanceState);
		registerReceivers();
		imageLoader = new ImageLoader(getActivity());
        searchMode = getActivity().getClass().equals(SearchActivity.class) && !DataHolder.getNativeSearchAdvertiserId(getActivity().getApplicationContext()).isEmpty();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
		if (imageLoader != null)
			imageLoader.clearMemoryCache();
		if (adapter != null)
			adapter.clearCache();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// List positions count header rows, so these are subtracted. For example, with one header,
    	// position 3 maps to songs index 2. playSongAt then receives getPosition()-1, so Song
    	// positions here are one-based.
    	Song track = songs.get(position - l.getHeaderViewsCount());
		PlaylistTracks playerSongs = new PlaylistTracks(songs, AppUtils.capitalizeWords(searchQuery), track.getId(), "");
		DataHolder.setPlayQueue(playerSongs);
		if (DataHolder.getMusicService() != null) {
			DataHolder.getMusicService().playSongAt(track.getPosition() - 1);
		}

		// Rebinds the adapter to a fresh queue after the shared queue has been replaced.
		this.loadSongs(false, false);
    }
	
	@Override
    public void onStart() {
		// songs is null only on the first start, which binds an empty list at once. Because it is
		// then empty, a start whose intent has extras always launches the playlist thread; later
		// starts launch it again only while the list is still empty.
		if (this.songs == null) {
			try {
				songs = new ArrayList<Song>();
				loadSongs(false, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (getActivity().getIntent() != null) {
			if (getActivity().getIntent().getExtras() != null) {
				playlistId = getActivity().getIntent().getExtras().getString("playlistId");
				if (songs == null || songs.size() == 0) {
					Thread playlistTracksLoader = new Thread(playlistLoader);
					playlistTracksLoader.start();
				}
			}
		}
		ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Called on every start, before the fetched playlist arrives, so the buttons and sizes are
		// set early.
		setupPlaylistHeader();
		if (getActivity().getClass().equals(SearchActivity.class)) {
			listView.setOnScrollListener(new KeyboardHidingScrollListener());
		}
		super.onStart();
	}
	
	/**
	 * Hides the soft keyboard once the list begins moving, by touch or by fling. It does nothing
	 * when no view has focus.
	 */
	class KeyboardHidingScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View focused = getActivity().getCurrentFocus();
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {}
    }

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the animation that onPause stopped.
		if (adapter != null && adapter.spinAnimation != null) {
			adapter.spinAnimation.start();
		}
	}
	
    /**
     * Stops the adapter's spin animation while the fragment is paused.
     */
	@Override
    public void onPause() {
		super.onPause();
		if (adapter != null && adapter.spinAnimation != null) {
			adapter.spinAnimation.stop();
		}
	}
	
	
	/**
	 * Runs off the main thread, so list visibility and adapter changes are posted back to the UI
	 * thread. Only an HTTP 200 response updates songs, playlist and the adapter.
	 */
	class PlaylistLoader implements Runnable {
		@Override
		public void run() {
			if (getActivity() != null) {
				if (playlistId != null && !playlistId.equals("")) {
					getActivity().runOnUiThread( new Runnable() {
						@Override
						public void run() {
			    			setListShown(false);							
						}

					});		
					
					String uri = null;
					try {
						// The request asks for up to 199 tracks, using a key chosen by DataHolder.
						uri = ApiUrls.server("https://api.soundcloud.com/playlists/") + playlistId + "?client_id=" + DataHolder.getRandomSoundCloudKey() + "&limit=" + "199";
					} catch (Exception e) {
						e.printStackTrace();
					}
					HttpResponse response = null;
					try {
						response = HttpFetcher.fetchResponse(uri, null);
						if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
							// Both the songs and the playlist metadata are parsed from the same
							// response body.
							songs = SoundCloudParser.parseTrackObject(response.getBody(), getActivity());
							playlist = SoundCloudParser.parsePlaylist(response.getBody(), getActivity());
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The adapter must exist before loadSongs binds it, and
										// setupPlaylistHeader then fills the header from the
										// playlist just parsed.
										SearchTracksFragment.this.adapter = new SongListAdapter(getActivity(), createTrackQueue(), false, searchMode, PlaylistSource.ListSource.PLAYLIST_SYSTEM);
										loadSongs(true, false);
										SearchTracksFragment.this.setupPlaylistHeader();
									}
								});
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
	 * Acts only when an adapter or a song list exists and the fragment is added. A null songs is
	 * replaced by an empty list before the queue is built from it.
	 */
	public void loadSongs(boolean force, boolean justHighlight) {
		if (adapter != null || songs != null) {
			if (isAdded()) {
				if (songs == null) {
					songs = new ArrayList<Song>();
				}
				
				Activity activity = getActivity();
				if (activity != null) {
					// On the UI thread, runOnUiThread runs UiRefresher immediately, so an empty
					// song list clears adapter before it is bound below.
					activity.runOnUiThread(new UiRefresher());
					PlaylistTracks playerSongs = createTrackQueue();
					setListAdapter(adapter);
					if (adapter != null) {
						adapter.setQueue(playerSongs);
					}
					
				    if (justHighlight) {
						if (!isAdded() || isDetached() || !isVisible()) { 
		                    return;
		                }
						if (DataHolder.getMusicService() != null && DataHolder.getCurrentSong() != null && DataHolder.getPlayQueue() != null && searchQuery.equals(DataHolder.getPlayQueue().getDisplayName())) {
							try {
							    // Example: a current song at position 5 with one header row
							    // selects list index 5+1-2=4.
							    int listIndex = DataHolder.getCurrentSong().getPosition() + getListView().getHeaderViewsCount() - 2;
								getListView().setSelectionFromTop(listIndex, 0);
							}catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				    // The host activity is cast to BaseActivity to hide its loading panel.
				    if (getActivity() != null) {
						((BaseActivity)getActivity()).hideLoadingPanel();
					}
				}
				
			}
		}
	}

	/**
	 * With no songs, it unbinds the list and shows the empty-list header, except inside
	 * SearchActivity in search mode. With songs, it removes the leftover title-layout header.
	 */
	class UiRefresher implements Runnable {
		@Override
		public void run() {
			if (!isDetached()) {
				if (songs.size() == 0) {
					adapter = null;
					setListAdapter((ListAdapter) null);
					if (getActivity() == null)
						return;
					if (!getActivity().getClass().equals(SearchActivity.class) || !searchMode) {
						AppUtils.setEmptyListHeader(getActivity(), getListView(), true);
					}
				} else {
					if ((getListView().getHeaderViewsCount() > 0)) {
						// pentru residual
						getListView().removeHeaderView(getListView().findViewById(R.id.playlist_title_layout));
					}
				}
			}
		}
	}

	/**
	 * Field initializers run when the fragment is constructed, so this receiver already exists
	 * when onCreate registers it; it only redraws the rows.
	 */
	private BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};
}
