/*
 * Lists genres from live Realm results as rows with a remote image, a name and a playlist count,
 * and gives each row a popup menu. Images go through an ImageLoader, whose memory cache
 * clearImageCache empties. Choosing play random loads the genre's playlists through a callback,
 * picks one at random, starts it and opens its songs; show details opens the genre's system
 * playlist. Only a null view is inflated and themed, while the image, the listener and the texts
 * are set again on every call so a recycled row shows its current genre.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jaltavik.musiccloud.entities.Genre;
import com.jaltavik.musiccloud.entities.Playlist;
import com.music.mp3cloud.R;

import io.realm.RealmResults;

import java.util.List;
import java.util.Random;

public class GenreAdapter extends BaseAdapter {

    /**
     * Live Realm results, so getCount reads the current size on each call.
     */
    private RealmResults<Genre> genres;
    private LayoutInflater inflater;
    Context context;
    private ImageLoader imageLoader;



    public GenreAdapter(Context context, RealmResults<Genre> genres) {
        this.genres = genres;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        imageLoader = new ImageLoader(context);
    }

    public void clearImageCache()
    {
        imageLoader.clearMemoryCache();
    }

    @Override
    public int getCount() {
        return genres.size();
    }

    /**
     * Rows are built straight from genres in getView; this method and getItemId give the list no
     * data.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        final Genre genre = genres.get(index);

        // With genre image "rock", this gives getServicesApiUrl() + "MusicClound/rock.jpg".
        String imageUrl = ApiUrls.getServicesApiUrl()+"MusicClound/" + genre.getImage() + ".jpg";

        // If view is null we will inflate new layout
        if (view == null) {
            view = inflater.inflate(R.layout.category_row_item, viewGroup, false);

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

        ImageView thumbPlayList = (ImageView) view.findViewById(R.id.category_image);
        // Runs on every bind, so a recycled row loads the url of the genre it now shows.
        imageLoader.displayImage(imageUrl,thumbPlayList);



        ImageView rowActionButton = (ImageView) view.findViewById(R.id.category_row_item_button);
        // A new listener is set on each bind and captures this call's genre, replacing the one
        // left from the view's earlier genre.
        rowActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                // Ids 1 and 2 are the values the switch in onPlaylistsReceived tests; items
                // inflated from menu_player_row reach the default branch.
                popup.getMenu().add(Menu.FIRST, 1, 1, R.string.GenreOption_PlayRandom);
                popup.getMenu().add(Menu.FIRST, 2, 2, R.string.show_details);
                inflater.inflate(R.menu.menu_player_row, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    private class DismissMenuRunnable implements Runnable {
                        @Override
                        public void run() {
                            popup.dismiss();
                        }
                    }

                    // A field of the listener so the inner callback can assign it; each callback
                    // sets it afresh before the switch.
                    Object selectedPlaylist = null;

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        ((Activity) context).runOnUiThread(new DismissMenuRunnable());

                        // The choice is acted on inside this callback, so onMenuItemClick returns
                        // before any playlist starts.
                        genre.getAllPlaylists(context, new PlaylistCallback() {
                            @Override
                            public void onPlaylistsReceived(List<Playlist> result) {
                                int count = result.size();
                                // With 4 playlists nextInt(4) gives an index from 0 to 3; with
                                // none, nextInt is not called, since nextInt(0) throws
                                // IllegalArgumentException.
                                selectedPlaylist = count > 0 ? result.get(new Random().nextInt(count)) : null; //pick a random playlist to play

                                switch (item.getItemId()) {
                                    case 1:
                                        if(count == 0)
                                            selectedPlaylist = null;

                                        if (selectedPlaylist != null) {
                                            Playlist playlist = (Playlist) selectedPlaylist;
                                            playlist.StartPlayPlaylist(false);
                                            String playlistId = playlist.getUid();
                                            SongActions.openSystemSongs(context, playlistId, genre.getName(), PlaylistSource.PlaylistListType.TRENDING, genre.getName());
                                        }

                                        break;
                                    case 2:
                                        SongActions.openSystemPlaylist(context, genre.getUid(), genre.getName());
                                        break;
                                    default:
                                        selectedPlaylist = null;
                                        break;
                                }
                            }
                        });
                        // Returning false tells PopupMenu the click was not consumed here.
                        return false;
                    }
                });

                popup.show();

            }
        });


        TextView genreName = (TextView) view.findViewById(R.id.category_name);
        genreName.setText(genre.getName());

          TextView tracksCount = (TextView) view.findViewById(R.id.category_playlists_counter_view);
        String text = context.getString(R.string.GenreOption_TotalPlaylists);

        // The label and the total are joined by one space, so a total of 12 gives the label
        // followed by " 12".
        tracksCount.setText( text + " " + String.valueOf(genre.getTotal()));

        return view;
    }


}
