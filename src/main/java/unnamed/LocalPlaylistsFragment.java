/*
 * Shows the device's local playlists in a list, reading them through LocalPlaylist and handing
 * them to LocalPlaylistsAdapter. Loading runs in onResume only when read-external-storage
 * permission is granted; otherwise an empty-list header is shown. While the fragment is resumed, a
 * local "refresh_local_playlists" broadcast reloads the list on the UI thread. The receiver is
 * registered in onResume and unregistered in onPause.
 */
package unnamed;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.music.mp3cloud.R;
import com.jaltavik.musiccloud.entities.LocalPlaylist;
import com.jaltavik.musiccloud.ui.LocalPlaylistSongsActivity;

import java.util.ArrayList;

public class LocalPlaylistsFragment extends BaseFragment {

	/**
	 * One receiver instance is kept so that the object given to registerReceiver is the same one
	 * later given to unregisterReceiver.
	 */
	private BroadcastReceiver refreshReceiver = new LocalPlaylistsReceiver();
	private Context context;
	private LocalPlaylistsAdapter adapter;
	private ArrayList<LocalPlaylist> localPlaylists;


	public static LocalPlaylistsFragment newInstance() {
		return new LocalPlaylistsFragment();
	}

	private void registerReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter(
				"refresh_local_playlists"));
	}

	/**
	 * Replaces the adapter's data with a freshly read list, so onCreate must have created the
	 * adapter first. An empty result adds the empty-list header. Any other result removes the
	 * header view with id playlist_title_layout.
	 */
	private void loadLocalPlaylists() {
		localPlaylists = LocalPlaylist.GetListOfLocalPlayLists();
		adapter.setPlaylists(localPlaylists);
		if(localPlaylists.size() == 0) {
			AppUtils.setEmptyListHeader(getActivity(), getListView(), true);
		} else {
			getListView().removeHeaderView(getListView().findViewById(R.id.playlist_title_layout));
		}
	}

	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		adapter = new LocalPlaylistsAdapter(context);
		setListAdapter(adapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A row tagged under R.string.playlist_id counts as a real playlist, and its adapter item
		// id is sent as the "playlistId" extra. Any other row only shows an error toast.
		if (v.getTag(R.string.playlist_id) != null) {
			startActivity(new Intent(getActivity(), LocalPlaylistSongsActivity.class).putExtra("playlistId", id));
		} else {
			AppUtils.showToast(getActivity(), getActivity().getResources().getString(R.string.ToastPrompt_SoundCloudServerError));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			loadLocalPlaylists();
			registerReceiver();
		} else {
			AppUtils.setEmptyListHeader(getActivity(), getListView(), true);
		}
	}


	class LocalPlaylistsReceiver extends BroadcastReceiver {

		class ReloadPlaylistsRunnable implements Runnable {
			@Override
			public void run() {
				loadLocalPlaylists();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The reload touches views, so it goes through runOnUiThread, which runs it at once
			// when already on the UI thread.
			getActivity().runOnUiThread(new ReloadPlaylistsRunnable());
		}
	}
}
