/*
 * Lists the user's playlists in a DragSortListView that can be reordered by dragging or trimmed by
 * a remove gesture, depending on flags set before the view is created. onCreateView builds a
 * DragSortController from those flags. onActivityCreated wires the click, drop and remove
 * listeners, registers two local broadcast receivers and loads the data. A drop and both
 * broadcasts ("refresh_playlists", "close_player_action_occurred") end in reloadPlaylists, which
 * re-reads the playlists in descending position order and rebinds or refreshes
 * UserPlaylistsAdapter. The receivers are unregistered in onDestroyView.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.music.mp3cloud.R;
import com.jaltavik.musiccloud.entities.Playlist;

import java.util.List;

/**
 * Drag and swap sortable playlists
 */
public class PlaylistFragment extends BaseFragment {
	private UserPlaylistsAdapter adapter;
	private DragSortListView listView;
	private DragSortController dragController;
	/**
	 * Both receivers run the same reload; separate instances let each one be registered for its
	 * own action.
	 */
	private BroadcastReceiver closePlayerReceiver = new PlaylistRefreshReceiver();
	private DragSortListView.DropListener dropListener = new PlaylistDropListener();

	private DragSortListView.RemoveListener removeListener = new PlaylistRemoveListener();

	private BroadcastReceiver refreshReceiver = new PlaylistReloadReceiver();

	private boolean dragEnabledDefault = false;

	/**
	 * These public flags configure the drag controller. Set them before onCreateView, because
	 * createDragController reads them only once, there.
	 */
	public boolean sortEnabled;
	public boolean removeEnabled;
	public boolean dragEnabled;
	private List<Playlist> playlists;
	public int dragInitMode;
	public int removeMode;

	class AddPlaylistRunnable implements Runnable {
		@Override
		public void run() {
			SongActions.showCreatePlaylistDialog(getActivity(), null);
		}
	}


	class PlaylistItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Click positions include header rows, so the header count is subtracted to index into
			// playlists. With one header, position 1 maps to playlists.get(0).
			String playlistName = playlists.get(position -
					listView.getHeaderViewsCount()).getName();
			openPlaylist(playlists.get(position -
					listView.getHeaderViewsCount()).getId(), false, playlistName);
		}

	}


	class PlaylistRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				reloadPlaylists();
			} catch (Exception ignored) {
				Log.e("SETLISTADAPTER", ignored.toString());
			}
		}
	}

	class PlaylistDropListener implements DragSortListView.DropListener {

		@Override
		public void drop(int from, int to) {
			// Dropping an item where it started changes nothing and is ignored. Otherwise
			// Playlist.changeIndex moves it in the store, and the list is re-read to show the new
			// order.
			if (from != to) {
				Playlist.changeIndex(from, to);

				reloadPlaylists();
			}
		}
	}


	class PlaylistReloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				reloadPlaylists();
			} catch (Exception ignored) {
				Log.e("SETLISTADAPTER", ignored.toString());
			}
		}
	}


	class PlaylistRemoveListener implements DragSortListView.RemoveListener {
		@Override
		public void remove(int which) {
			// Removal does not delete directly. It opens a confirmation dialog for the playlist at
			// index which and passes that index along.
			PlaylistDeleteDialog.create(playlists.get(which),
					which).createDialog(getActivity()).show();
		}
	}

	/**
	 * Builds an instance with dragging, sorting and removal off, drag init mode 1 and remove mode
	 * 1.
	 */
	public static BaseFragment createWithConfig() {
		PlaylistFragment f = newInstance();
		f.dragInitMode = 1;
		f.removeEnabled = false;
		f.removeMode = 1;
		f.sortEnabled = false;
		f.dragEnabled = false;
		f.dragEnabledDefault = true;
		return f;
	}

	public static PlaylistFragment newInstance() {
		PlaylistFragment f = new PlaylistFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	/**
	 * The flags are read once, so later changes to them do not affect this controller. Drags start
	 * only from the child view with id drag_handle.
	 */
	public DragSortController createDragController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setSortEnabled(sortEnabled);
		controller.setRemoveMode(removeMode);
		controller.setDragInitMode(dragInitMode);
		return controller;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getListView returns the view built in onCreateView, which is the DragSortListView
		// itself, so the cast holds.
		listView = (DragSortListView) getListView();
		listView.setOnItemClickListener(new PlaylistItemClickListener());
		listView.setDropListener(dropListener);
		listView.setRemoveListener(removeListener);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(closePlayerReceiver
				, new IntentFilter("close_player_action_occurred"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver
				, new IntentFilter("refresh_playlists"));
		reloadPlaylists();
		if (Playlist.CountUserPlaylists() == 0) {
			boolean dragEnabledDefault = this.dragEnabledDefault;
		}
		// The add button lives in the action bar's custom view. If the activity is not an
		// AppCompatActivity or lacks that view, the exception is printed and the button stays
		// unwired.
		try {
			AppCompatActivity activity = (AppCompatActivity) getActivity();
			ImageView addPlaylistBtn = (ImageView) activity.getSupportActionBar().getCustomView()
					.findViewById(R.id.addPlaylistBtn);
			addPlaylistBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().runOnUiThread(new AddPlaylistRunnable());
				}
			});
		} catch (Exception ignored) {
			ThrowableExtension.printStackTrace(ignored);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout root must be a DragSortListView, because it is cast and returned as the
		// fragment's whole view. The controller serves as both float-view manager and touch
		// listener.
		listView = (DragSortListView) inflater.inflate(getLayoutResId(), container, false);
		dragController = createDragController(listView);
		listView.setFloatViewManager(dragController);
		listView.setOnTouchListener(dragController);
		listView.setDragEnabled(dragEnabled);
		return listView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Matches the two registrations made in onActivityCreated.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closePlayerReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
		if (adapter != null) {
			adapter.clearImageCache();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void openPlaylist(long id, boolean shuffle, String playlistName) {
		SongActions.openTracks(getActivity(), shuffle, id, playlistName,
				PlaylistSource.ListSource.PLAYLIST_USER);
	}

	/**
	 * Reads the playlists in descending position order. An empty result drops the adapter, unbinds
	 * the list and shows the empty header. A non-empty result removes the title header. A null
	 * adapter (first load or after an empty result) is then recreated with the new list, so even
	 * an empty list ends with a fresh adapter. An existing adapter is only notified that its data
	 * changed.
	 */
	public void reloadPlaylists() {
		playlists = Playlist.GetAllUserPlaylistsByPositionDesc();
		if (playlists.size() == 0) {
			adapter = null;
			setListAdapter(null);
			AppUtils.setEmptyListHeader(getActivity(), getListView(), (playlists.size() == 0));
		} else {
			getListView().removeHeaderView(getListView().findViewById(R.id.playlist_title_layout));
		}

		if (adapter == null) {
			adapter = new UserPlaylistsAdapter(getActivity(), playlists, this);
			setListAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A subclass may return another layout, but its root must still be a DragSortListView.
	 */
	protected int getLayoutResId() {
		return R.layout.dslv_fragment_main;
	}

}
