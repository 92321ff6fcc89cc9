/*
 * Shows the user's local playlists as rows with artwork, a name, a track count, a play icon and an
 * options menu, starting empty until setPlaylists supplies a list. Rows are recycled through a
 * view holder kept in a view tag, and listeners and texts are bound again on every getView so a
 * reused row acts on the playlist it now shows. The play icon and the play menu items both go
 * through playPlaylist, which logs an event only for menu use, starts playback and has SongActions
 * refresh that playlist; the menu also opens rename and delete dialogs.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.LocalPlaylist;
import com.music.mp3cloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the rows of the user's local playlists.
 */
public class LocalPlaylistsAdapter extends BaseAdapter {


    /**
     * setPlaylists replaces this with the caller's list by reference; getItem and getItemId read
     * from it.
     */
    private List<LocalPlaylist> playlists;
    private LayoutInflater inflater;
    private Context context;
    private ImageLoader imageLoader;

    public LocalPlaylistsAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = DataHolder.getImageLoader(context);
        // An empty list so getCount returns 0 before setPlaylists is called.
        this.playlists = new ArrayList<>();
    }

    /**
     * fromMenu is false for the play icon, whose listener logs its own event after this call.
     */
    private void playPlaylist(LocalPlaylist playlist, boolean shuffle, boolean fromMenu){
        if(fromMenu) {
            if (shuffle)
                AppUtils.logEvent("", "Local Playlist", "Shuffle Play click from playlist row", "", context);
            else
                AppUtils.logEvent("", "Local Playlist", "Play All click from  playlist row", "", context);
        }

        playlist.StartPlayPlaylist(shuffle);
        // Runs after playback starts so the refresh is given the same playlist id.
        SongActions.refreshPlaylist(this.context, playlist.getPlaylistId());
    }

    public void setPlaylists(List<LocalPlaylist> playlists) {
        this.playlists = playlists;
        super.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public Object getItem(int i) {
        return playlists.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the playlist's own id, so each row's id follows its playlist rather than its
        // position.
        return playlists.get(i).getPlaylistId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        final ViewHolders.LocalPlaylistViewHolder holder;

        final LocalPlaylist playlist = this.playlists.get(position);

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.user_playlists_row_item, viewGroup, false);

            holder = new ViewHolders.LocalPlaylistViewHolder();
            // The position and the tags are written only when the row is inflated; the reuse
            // branch just reads the holder back.
            holder.position = position;
            holder.artwork = (ImageView) convertView.findViewById(R.id.play_list_artwork_image);
            holder.title = (TextView) convertView.findViewById(R.id.play_list_name);
            holder.menuButton = (ImageView) convertView.findViewById(R.id.rowActionButton);
            holder.subtitle = (TextView) convertView.findViewById(R.id.system_playlist_total_tracks);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.play_all_image_view);

            convertView.setTag(R.string.position_pl, position);
            convertView.setTag(R.string.playlist_id, playlist.getPlaylistId());
            // The holder is stored under its own key, the one the else branch reads with getTag.
            convertView.setTag(R.string.holder_pl, holder);

            //Set view click effects
            if (this.context != null) {
                try {
                    TypedValue typedValue = new TypedValue();
                    this.context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                    convertView.setBackgroundResource(typedValue.resourceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A reused view always came from the inflate branch above, so this tag holds a
            // LocalPlaylistViewHolder.
            holder = (ViewHolders.LocalPlaylistViewHolder) convertView.getTag(R.string.holder_pl);
        }

        holder.playIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                playPlaylist(playlist,false,false);
                AppUtils.logEvent("", "Local Playlist", "Play All playlist cover image", "", context);
            }
        });

        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Displays options menu
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                // A playlist with no songs gets the menu_local_playlist_empty resource instead of
                // the full menu.
                if(playlist.getTotalSongs() > 0)
                    inflater.inflate(R.menu.menu_local_playlist, popup.getMenu());
                else
                    inflater.inflate(R.menu.menu_local_playlist_empty, popup.getMenu());

                popup.setOnMenuItemClickListener(new PlaylistMenuClickListener());
                popup.show();
            }

            // Declared inside the anonymous listener so it can read this call's final playlist.
            class PlaylistMenuClickListener implements PopupMenu.OnMenuItemClickListener {

                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {

                        case R.id.action_play:
                            playPlaylist(playlist,false,true);
                            break;
                        case R.id.action_play_random:
                            playPlaylist(playlist,true,true);
                            break;
                        case R.id.action_edit:
                            RenamePlaylistDialog.create(playlist, null)
                                    .createDialog(context);
                            break;
                        case R.id.action_delete:
                            DeletePlaylistDialog.create(playlist).createDialog(context).show();
                            break;
                    }
                    // Returning false tells PopupMenu the click was not consumed here; ids outside
                    // the four cases do nothing.
                    return false;

                }
            }
        });


        holder.title.setText(playlist.getName());
        // The artwork request is made with an empty url on every bind.
        imageLoader.displayImage("", holder.artwork);
        // For example, 0 shows the no-tracks string, 1 the single-track string, and 7 gives "7"
        // plus a space and the plural label.
        long tracks = playlist.getTotalSongs();
        String str;
        if (tracks == 0)
            str = this.context.getString(R.string.PlayListOption_NoTracks);
        else if (tracks == 1)
            str = this.context.getString(R.string.PlayListOption_1Track);
        else
            str = String.valueOf(tracks) + " " + this.context.getString(R.string.PlayListOption_Tracks);

        holder.subtitle.setText(str);

        return convertView;
    }



}
