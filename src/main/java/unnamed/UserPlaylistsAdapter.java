/*
 * Lists the user's own playlists. Each row shows the name, artwork and a track count, with a play
 * icon and a popup menu for delete, rename, play and shuffle play. Playing logs the event, starts
 * playback and then asks the owning PlaylistFragment to open that playlist. If a playlist has no
 * image but has songs, its image is set to the first song's cover inside a Realm transaction
 * before the image is displayed. notifyDataSetChanged reloads the list from
 * Playlist.GetAllUserPlaylistsByPositionDesc, so the list passed to the constructor is replaced
 * the first time it is called.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.Song;
import com.music.mp3cloud.R;

import io.realm.Realm;

import java.util.List;

public class UserPlaylistsAdapter extends BaseAdapter {
  private Context context;
  private ImageLoader imageLoader;
  private LayoutInflater inflater;
  /**
   * The owning fragment. It opens a playlist after play starts and supplies the activity for the
   * rename dialog.
   */
  private PlaylistFragment listener;
  private List<Playlist> playlists;

  public UserPlaylistsAdapter(Context context, List<Playlist> playlists, PlaylistFragment playlistFragment) {
    this.playlists = playlists;
    this.inflater = LayoutInflater.from(context);
    this.imageLoader = new ImageLoader(context);
    this.context = context;
    this.listener = playlistFragment;
  }

  private void playPlaylist(Playlist playlist, boolean shuffle) {
    if (shuffle)
      AppUtils.logEvent("", "User Playlist", "Shuffle Play click from playlist row", "", this.context);
    else
      AppUtils.logEvent("", "User Playlist", "Play All click from playlist row", "", this.context);
    // Playback starts before the playlist screen opens. The screen is opened by id, with false as
    // the second argument.
    playlist.StartPlayPlaylist(shuffle);
    this.listener.openPlaylist(playlist.getId().longValue(), false, playlist.getName());
  }

  public void clearImageCache() {
    this.imageLoader.clearMemoryCache();
  }

  @Override
  public int getCount() {
    return this.playlists.size();
  }

  @Override
  public Object getItem(int position) {
    return this.playlists.get(position);
  }

  @Override
  public long getItemId(int position) {
    return this.playlists.get(position).getId().longValue();
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View view;
    ViewHolders.UserPlaylistViewHolder holder;
    // Position and holder tags are set only when a row is inflated. Recycled rows bring their
    // holder in the holder_pl tag.
    if (convertView == null) {
      view = inflater.inflate(R.layout.user_playlists_row_item, parent, false);
      holder = new ViewHolders.UserPlaylistViewHolder();
      holder.position = position;
      holder.artwork = ((ImageView) view.findViewById(R.id.play_list_artwork_image));
      holder.title = ((TextView) view.findViewById(R.id.play_list_name));
      holder.menuButton = ((ImageView) view.findViewById(R.id.rowActionButton));
      holder.subtitle = ((TextView) view.findViewById(R.id.system_playlist_total_tracks));
      holder.playIcon = ((ImageView) view.findViewById(R.id.play_all_image_view));
      view.setTag(R.string.position_pl, Integer.valueOf(position));
      view.setTag(R.string.holder_pl, holder);
      if (this.context != null)
        try {
          TypedValue typedValue = new TypedValue();
          this.context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
          view.setBackgroundResource(typedValue.resourceId);
        } catch (Exception e) {
          ThrowableExtension.printStackTrace(e);
        }

    } else {
      view = convertView;
      holder = (ViewHolders.UserPlaylistViewHolder) convertView.getTag(R.string.holder_pl);
    }
    Playlist playlist = this.playlists.get(position);
    holder.playIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        UserPlaylistsAdapter.this.playPlaylist(playlist, false);
      }
    });
    // Read once per bind. The menu choice, the cover fallback and the subtitle all use this value.
    long trackCount = playlist.totalSongs();
    holder.menuButton.setOnClickListener(anchor -> {
      PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
      MenuInflater menuInflater = popupMenu.getMenuInflater();
      int menuRes;
      // Playlists with tracks get menu_play_list; empty ones get menu_play_list_empty.
      if (trackCount > 0L)
        menuRes = R.menu.menu_play_list;
      else
        menuRes = R.menu.menu_play_list_empty;
      menuInflater.inflate(menuRes, popupMenu.getMenu());
      popupMenu.setOnMenuItemClickListener(item -> {
        switch (item.getItemId()) {
          default:
            break;
          case R.id.action_delete:
            // The delete dialog gets the row position as well as the playlist.
            PlaylistDeleteDialog.create(playlist, position).createDialog(this.context).show();
            break;
          case R.id.action_edit:
            PlaylistRenameDialog.create(playlist).createDialog(this.listener.getActivity()).show();
            break;
          case R.id.action_play:
            playPlaylist(playlist, false);
            break;
          case R.id.action_play_random:
            playPlaylist(playlist, true);
            break;
        }
        // Returning false reports the menu click as not consumed.
        return false;
      });
      popupMenu.show();
    });
    holder.title.setText(playlist.getName());
    if (playlist.getImage() != null) {
      try {
        // Loading errors, including OutOfMemoryError, are logged and binding carries on to the
        // subtitle.
        this.imageLoader.displayImage(playlist.getImage(), holder.artwork);
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
      } catch (OutOfMemoryError error) {
        ThrowableExtension.printStackTrace(error);
      }

    } else {
      if (trackCount > 0L) {
        // Fallback for a playlist with no image but at least one song: the first song is the
        // source of the cover.
        final Song firstSong = playlist.getSongs().get(0);
        Realm realm = null;
        try {
          try {
            realm = Realm.getDefaultInstance();
            // The image is written inside executeTransaction on a separate default Realm. The
            // finally block closes that Realm even if the transaction throws.
            realm.executeTransaction(new Realm.Transaction() {
              @Override
              public void execute(Realm transactionRealm) {
                playlist.setImage(firstSong.getCoverUrl());
              }
            });
          } finally {
            if (realm != null)
              realm.close();
          }
          // Loads the cover just written. A playlist with no image and no songs gets no load call
          // at all.
          this.imageLoader.displayImage(playlist.getImage(), holder.artwork);
        } catch (Exception e) {
          ThrowableExtension.printStackTrace(e);
        } catch (OutOfMemoryError error) {
          ThrowableExtension.printStackTrace(error);
        }

      }

    }

    String str;
    // For example, 0 tracks shows the NoTracks text, 1 shows the single-track text, and 7 shows "7
    // " followed by the tracks label.
    if (trackCount == 0L) {
      str = this.context.getString(R.string.PlayListOption_NoTracks);
    } else if (trackCount == 1L) {
      str = this.context.getString(R.string.PlayListOption_1Track);
    } else {
      str = String.valueOf(trackCount) + " " + this.context.getString(R.string.PlayListOption_Tracks);
    }
    holder.subtitle.setText(str);
    return view;
  }

  @Override
  public void notifyDataSetChanged() {
    // Reloads the user playlists from storage each time, in descending position order, before the
    // view redraws.
    playlists = Playlist.GetAllUserPlaylistsByPositionDesc();
    super.notifyDataSetChanged();
  }
}
