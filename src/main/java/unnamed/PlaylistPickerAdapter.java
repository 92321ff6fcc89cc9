/*
 * Shows playlists as toggle rows for one song: a marked row, with a visible icon and a blue title,
 * holds the song, and a tap adds it to or removes it from the playlist. containedPlaylists records
 * membership; it is rebuilt from the playlists in the constructor and in setPlaylists, and each
 * click updates it with that row's views. A click that adds also broadcasts refresh_playlists
 * locally, and every click broadcasts MEDIA_PLAYER_DATA_SOURCE_CHANGED.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.Song;
import com.music.mp3cloud.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistPickerAdapter extends BaseAdapter {

    private List<Playlist> playlists;
    private LayoutInflater mInflater;
    private Song song;
    private Context context;
    /**
     * Keys are playlist ids: true means the song is held or was added, false that a click here
     * removed it, and no key means neither.
     */
    public Map<Long, Boolean> containedPlaylists;


    public PlaylistPickerAdapter(Context context, List<Playlist> playlists, Song song) {
        this.playlists = playlists;
        this.song = song;
        // Runs before context is assigned, which works because contains takes only the song.
        populateContainedPlaylists();
        mInflater = LayoutInflater.from(context);
        this.context = context;

    }

    private void populateContainedPlaylists() {

        // A new map each time, so false entries from earlier removals are dropped.
        containedPlaylists = new HashMap<>();

        for (Playlist playlist : this.playlists) {

            if (playlist.contains(this.song)) {
                containedPlaylists.put(playlist.getId(), true);
            }
        }
    }

    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(int position, View view, final ViewGroup viewGroup) {
        final Playlist playlist = playlists.get(position);

        if (view == null) {
            view = mInflater.inflate(R.layout.add_to_playlist_row_item, viewGroup, false);

            //Set view click effects
            if (this.context != null) {
                try {
                    TypedValue typedValue = new TypedValue();
                    this.context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                    view.setBackgroundResource(typedValue.resourceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Parsed on every bind; Color.parseColor throws IllegalArgumentException for a value it
        // cannot read.
        final int baseColor = Color.parseColor(this.context.getString(R.string.base_blue_color));

        final TextView title = view.findViewById(R.id.add_to_playlist_title);
        title.setText(playlist.getName());

        final ImageView selectIcon = view.findViewById(R.id.add_to_playlist_select_icon);

        // A row is unmarked only when the song is absent and the map does not mark the playlist
        // as holding it (no entry, or false after a removal).
        if ((!playlist.contains(this.song)) && (!Boolean.TRUE.equals(containedPlaylists.get(playlist.getId())))) {
            //should not be visible
            selectIcon.setVisibility(View.INVISIBLE);
            title.setTextColor(Color.BLACK);
        } else {
            //should be visible
            selectIcon.setVisibility(View.VISIBLE);
            title.setTextColor(baseColor);
        }

        view.setOnClickListener(v -> {
            // Three cases: true removes the song, false (removed earlier in this adapter) adds it
            // back, and no key adds it.
            if (containedPlaylists.containsKey(playlist.getId())) {
                if (containedPlaylists.get(playlist.getId())) {
                    //it is added, need to remove
                    selectIcon.setVisibility(View.INVISIBLE);
                    title.setTextColor(Color.BLACK);
                    containedPlaylists.put(playlist.getId(), false);
                    //actual removal
                    playlist.removeSong(song, context);
                    AppUtils.showToast(context, v.getContext().getString(R.string.AddToMyPlayListPage_Removed));

                } else {
                    selectIcon.setVisibility(View.VISIBLE);
                    title.setTextColor(baseColor);
                    containedPlaylists.put(playlist.getId(), true);
                    playlist.addNewSong(song, context);
                    AppUtils.showToast(context, v.getContext().getString(R.string.AddToMyPlayListPage_Added));

                    // Only the add paths send refresh_playlists.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_playlists"));
                }
            } else {
                selectIcon.setVisibility(View.VISIBLE);
                title.setTextColor(baseColor);
                containedPlaylists.put(playlist.getId(), true);
                playlist.addNewSong(song, context);
                AppUtils.showToast(context, v.getContext().getString(R.string.AddToMyPlayListPage_Added));
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_playlists"));
            }
            // Sent after every click, whether it added or removed the song.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
        });

        return view;
    }

    /**
     * Rebuilds the map from the new list before redrawing; unlike the local picker's setPlaylists,
     * it adds the song to no playlist.
     */
    public void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
        this.populateContainedPlaylists();
        super.notifyDataSetChanged();
    }
}
