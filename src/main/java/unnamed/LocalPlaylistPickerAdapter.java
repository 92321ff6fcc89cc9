/*
 * Shows local playlists as toggle rows for one song: a marked row, with a visible icon and a blue
 * title, holds the song, and a tap adds or removes it in storage. containedPlaylists records
 * membership; it is rebuilt from storage in the constructor and in setPlaylists, and every click
 * updates it along with that row's views. setPlaylists also adds the song to the first playlist
 * when the map has no entry for it, then redraws the list.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltavik.musiccloud.entities.LocalPlaylist;
import com.jaltavik.musiccloud.entities.Song;
import com.music.mp3cloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocalPlaylistPickerAdapter extends BaseAdapter {

    /**
     * Keys are playlist ids: true means the song was found or added, false that a click here
     * removed it, and no key means neither.
     */
    public Map<Long, Boolean> containedPlaylists;
    private ArrayList<LocalPlaylist> playlists;
    private LayoutInflater mInflater;
    private Song song;
    private Context context;


    public LocalPlaylistPickerAdapter(Context context, ArrayList<LocalPlaylist> playlists, Song song) {
        this.playlists = playlists;
        this.song = song;
        // Stored before populateContainedPlaylists runs because isExist is passed the context.
        this.context = context;
        populateContainedPlaylists();
        mInflater = LayoutInflater.from(context);


    }

    private void populateContainedPlaylists() {

        // A new map each time, so false entries from earlier removals are dropped and only
        // playlists holding the song are keyed.
        containedPlaylists = new HashMap<>();

        for (LocalPlaylist playlist : this.playlists) {

            if (playlist.isExist(this.song, context)) {
                containedPlaylists.put(playlist.getPlaylistId(), true);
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
        final LocalPlaylist playlist = playlists.get(position);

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

        // Parsed from a string resource on every bind; Color.parseColor throws
        // IllegalArgumentException for a value it cannot read.
        final int baseColor = Color.parseColor(this.context.getString(R.string.base_blue_color));

        final TextView title = (TextView) view.findViewById(R.id.add_to_playlist_title);
        title.setText(playlist.getName());

        final ImageView selectIcon = (ImageView) view.findViewById(R.id.add_to_playlist_select_icon);

        // A row is unmarked only when the song is absent and the map does not mark the playlist
        // as holding it (no entry, or false after a removal).
        if ((!playlist.isExist(this.song, this.context)) && (!Boolean.TRUE.equals(containedPlaylists.get(playlist.getPlaylistId())))) {
            //should not be visible
            selectIcon.setVisibility(View.INVISIBLE);
            title.setTextColor(Color.BLACK);
        } else {
            //should be visible
            selectIcon.setVisibility(View.VISIBLE);
            title.setTextColor(baseColor);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases: no key adds the song, true removes it, and false (removed earlier
                // in this adapter) adds it again; only adds show a toast.
                if (!containedPlaylists.containsKey(playlist.getPlaylistId())) {
                    selectIcon.setVisibility(View.VISIBLE);
                    title.setTextColor(baseColor);
                    containedPlaylists.put(playlist.getPlaylistId(), true);
                    playlist.AddSong(song, context);
                    AppUtils.showToast(context, v.getContext().getString(R.string.AddToMyPlayListPage_Added));
                } else if (containedPlaylists.get(playlist.getPlaylistId())) {
                    selectIcon.setVisibility(View.INVISIBLE);
                    title.setTextColor(Color.BLACK);
                    containedPlaylists.put(playlist.getPlaylistId(), false);
                    playlist.RemoveSongAndUpdatePositions(song, context);
                } else {
                    selectIcon.setVisibility(View.VISIBLE);
                    title.setTextColor(baseColor);
                    containedPlaylists.put(playlist.getPlaylistId(), true);
                    playlist.AddSong(song, context);
                    AppUtils.showToast(context, v.getContext().getString(R.string.AddToMyPlayListPage_Added));

                }
            }
        });

        return view;
    }


    /**
     * The map is rebuilt from the new list before the first playlist is checked, so the check sees
     * current storage.
     */
    public void setPlaylists(ArrayList<LocalPlaylist> playlists) {
        this.playlists = playlists;
        this.populateContainedPlaylists();
        if (this.playlists != null && this.playlists.size() > 0 && containedPlaylists != null) {
            Long key = playlists.get(0).getPlaylistId();
            // When the first playlist does not hold the song, for example one just created, it
            // gets the song at once with a toast.
            if (!containedPlaylists.containsKey(key)) {
                containedPlaylists.put(key, true);
                playlists.get(0).AddSong(song, context);
                AppUtils.showToast(context, context.getString(R.string.AddToMyPlayListPage_Added));
            }

        }
        // Redraws every row so the marks follow the rebuilt map.
        super.notifyDataSetChanged();


    }
}
