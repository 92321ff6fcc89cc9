/*
 * Lists playlists, optionally under a header row at position 0, and shows each one with artwork,
 * track, view and like counts, a play button and a popup menu. When hasHeader is set, every row
 * position is shifted down by one before indexing the playlist list. getItem, getItemId and
 * getView all apply this shift in the same way. Both the play button and the menu's Play go
 * through playFromRow. playFromRow logs the action, then on the UI thread finds the playlist in
 * the default Realm by uid, starts playback and opens a songs screen chosen by listType. The Realm
 * instance is obtained when the adapter is created and kept in a field.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.ui.SearchActivity;
import com.jaltavik.musiccloud.ui.SystemSongsActivity;
import com.jaltavik.musiccloud.ui.UserPlayListsActivity;
import com.music.mp3cloud.R;

import io.realm.Realm;
import io.realm.RealmList;

public class SystemPlaylistsAdapter extends BaseAdapter {
  private Context context;
  /**
   * When true, position 0 is a header, and playlist i is shown at position i + 1.
   */
  private boolean hasHeader = false;
  private ImageLoader imageLoader;
  private LayoutInflater inflater;
  /**
   * Obtained once when the adapter is created. playFromRow uses it to copy search results and to
   * look playlists up by uid.
   */
  Realm realm = Realm.getDefaultInstance();
  private RealmList<Playlist> playlists;
  /**
   * Decides three things: which artwork URL getView loads, whether the menu offers Remove, and
   * which screen playFromRow opens.
   */
  private PlaylistSource.PlaylistListType listType;

  public SystemPlaylistsAdapter(Context context, RealmList<Playlist> playlists, PlaylistSource.PlaylistListType listType, boolean hasHeader) {
    this.hasHeader = hasHeader;
    initialize(context, playlists, listType);
  }

  private void initialize(Context context, RealmList<Playlist> playlists, PlaylistSource.PlaylistListType listType) {
    this.playlists = playlists;
    this.inflater = LayoutInflater.from(context);
    this.context = context;
    this.imageLoader = new ImageLoader(context);
    this.listType = listType;
  }

  private void playFromRow(final Playlist playlist, PlaylistSource.PlaylistPlayAction action) {
    // Only the Shuffle action plays in random order; Cover and All differ only in the event they
    // log.
    boolean shuffle = action == PlaylistSource.PlaylistPlayAction.Shuffle;
    switch (action) {
      default:
        break;
      case Shuffle:
        AppUtils.logEvent("", "Playlist", "Shuffle Play click from playlist row", "", this.context);
        break;
      case Cover:
        AppUtils.logEvent("", "Playlist", "Play All playlist cover image", "", this.context);
        break;
      case All:
        AppUtils.logEvent("", "Playlist", "Play All click from playlist row", "", this.context);
        break;

    }
    // The cast requires the context to be an Activity. All the Realm work and navigation is posted
    // with runOnUiThread.
    if (this.context != null) {
      final boolean shouldShuffle = shuffle;
      ((Activity) this.context).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The title is picked by exact activity class. A subclass of either activity does not
          // match and gets "Trending".
          String title = null;
          if (SystemPlaylistsAdapter.this.context.getClass().equals(UserPlayListsActivity.class)) {
            title = SystemPlaylistsAdapter.this.context.getResources().getString(R.string.PlayListPageTitle_LikedPlaylists);
          } else if (SystemPlaylistsAdapter.this.context.getClass().equals(SearchActivity.class)) {
            title = SystemPlaylistsAdapter.this.context.getResources().getString(R.string.MainPage_Search);
          } else {
            title = "Trending";
          }
          // A search result is copied into Realm first, so the uid query below can find it. For
          // search, the title picked above is replaced by "Search".
          if (SystemPlaylistsAdapter.this.listType == PlaylistSource.PlaylistListType.SEARCH) {
            SystemPlaylistsAdapter.this.realm.beginTransaction();
            SystemPlaylistsAdapter.this.realm.copyToRealm(playlist);
            SystemPlaylistsAdapter.this.realm.commitTransaction();
            title = "Search";
          }
          // Playback starts on the stored object found by uid, not on the row's object.
          Playlist storedPlaylist = SystemPlaylistsAdapter.this.realm.where(Playlist.class).equalTo("uid", playlist.getUid()).findFirst();
          storedPlaylist.StartPlayPlaylist(shouldShuffle);
          String playlistId;
          // Search opens SystemSongsActivity directly, with the stored playlist id, the SEARCH
          // type, the title and isRadio set to true. It then returns, so the switch below is
          // skipped.
          if (SystemPlaylistsAdapter.this.listType == PlaylistSource.PlaylistListType.SEARCH) {
            Intent intent = new Intent(SystemPlaylistsAdapter.this.context.getApplicationContext(), SystemSongsActivity.class);
            playlistId = storedPlaylist.getUid();
            intent.putExtra("playlistId", playlistId);
            if (title == null) {
              title = "";
            }
            PlaylistSource.PlaylistListType.SEARCH.addToIntent(intent);
            intent.putExtra("playlistActivityTitle", title);
            intent.putExtra("isRadio", true);
            SystemPlaylistsAdapter.this.context.startActivity(intent);
            return;
          }
          // Trending, category and radio open the songs screen, each with its own fixed section
          // label. Other types, LIKE included, reach default and only play.
          switch (SystemPlaylistsAdapter.this.listType) {
            default:
              return;
            case TRENDING:
              SongActions.openSystemSongs(SystemPlaylistsAdapter.this.context, storedPlaylist.getUid(), "Trending", PlaylistSource.PlaylistListType.TRENDING, playlist.getName());
              return;
            case CATEGORY: {
              SongActions.openSystemSongs(SystemPlaylistsAdapter.this.context, storedPlaylist.getUid(), "Genres", PlaylistSource.PlaylistListType.CATEGORY, playlist.getName());
              return;
            }
            case RADIO: {
              SongActions.openSystemSongs(SystemPlaylistsAdapter.this.context, storedPlaylist.getUid(), "Radio", PlaylistSource.PlaylistListType.RADIO, playlist.getName());
              return;
            }
          }
        }
      });
    }
  }

  public void clearImageCache() {
    this.imageLoader.clearMemoryCache();
  }

  @Override
  public int getCount() {
    // Adds one for the header, e.g. 5 playlists with a header gives a count of 6.
    int i = this.playlists.size();
    if (this.hasHeader) {
      i++;
    }
    return i;
  }

  /**
   * For example, with a header and 3 playlists, position 0 gives null, positions 1 to 3 give
   * playlists 0 to 2, and position 4 gives null.
   */
  @Override
  public Object getItem(int position) {
    if ((this.hasHeader) && (position == 0)) {
      return null;
    }
    // With a header, rows sit one position down, as in getView.
    if (this.hasHeader) {
      position--;
    }
    // A position just past the last playlist maps to null.
    if (this.playlists.size() == position) {
      return null;
    }
    return this.playlists.get(position);
  }

  @Override
  public long getItemId(int position) {
    // -1 marks the positions that have no playlist, the same ones for which getItem returns null.
    if ((this.hasHeader) && (position == 0)) {
      return -1L;
    }
    if (this.hasHeader) {
      position--;
    }
    if (this.playlists.size() == position) {
      return -1L;
    }
    return this.playlists.get(position).getId().longValue();
  }

  @Override
  public View getView(final int position, View view, ViewGroup parent) {
    // For the header position, the recycled view is handed back unchanged, even if it is null; no
    // header view is built here.
    if ((this.hasHeader) && (position == 0)) {
      return view;
    }
    int index = position;
    if (this.hasHeader) {
      index--;
    }

    View rowView;
    ViewHolders.SystemPlaylistViewHolder holder;
    // A recycled view is reused only if it carries the holder_type tag set at the end of this
    // method. The != compares references, and both sides are the same interned literal "playlist".
    if ((view == null) || ( view.getTag(R.string.holder_type) != "playlist")) {
      rowView = this.inflater.inflate(
        R.layout.system_playlists_row_item, parent, false);
      holder = new ViewHolders.SystemPlaylistViewHolder();
      holder.position = index;
      holder.artwork = (ImageView) rowView.findViewById(R.id.system_playlist_image);
      holder.menuButton = ((ImageView) rowView.findViewById(R.id.system_playlist_rowActionButton));
      holder.name = ((TextView) rowView.findViewById(R.id.system_playlist_name));
      holder.trackCount = ((TextView) rowView.findViewById(R.id.system_playlist_total_tracks));
      holder.viewCount = ((TextView) rowView.findViewById(R.id.system_playlist_views_counter));
      holder.likeIcon = ((ImageView) rowView.findViewById(R.id.system_playlist_like_image));
      holder.likeCount = ((TextView) rowView.findViewById(R.id.system_playlist_likes));
      if (this.context != null) {
        // Gives the row the theme's selectable background. If that fails, the error is logged and
        // the row keeps its default background.
        try {
          TypedValue typedValue = new TypedValue();
          this.context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
          rowView.setBackgroundResource(typedValue.resourceId);
        } catch (Exception e) {
          ThrowableExtension.printStackTrace(e);
        }
      }
    } else {
      rowView = view;
      holder = (ViewHolders.SystemPlaylistViewHolder) view.getTag(R.string.holder_pl);
    }
    // Indexed with the shifted index, so with a header, position 1 shows playlist 0.
    final Playlist playlist = this.playlists.get(index);
    // The tags are set again on every bind, so the recycle check and the holder lookup above work
    // the next time this view is reused.
    rowView.setTag(R.string.position_pl, Integer.valueOf(index));
    rowView.setTag(R.string.holder_pl, holder);
    rowView.setTag(R.string.holder_type, "playlist");
    String image = playlist.getImage();
    // Only the last path segment is used, for trending rows, e.g. an image path ending in
    // "/pop.jpg" yields "pop.jpg", which is appended to the category image base from
    // ApiUrls.server.
    String[] imageName = image.split("/");
    String categoryImage = ApiUrls.server("http://cdn.example/images/categories/") + imageName[(-1 + imageName.length)];
    // Trending loads the rebuilt category URL. Search, category and radio load the stored image as
    // it is. Any other type loads no artwork here.
    switch (this.listType) {
      default:
        break;
      case TRENDING:
        // The same bundled default image is used both while loading and when the load fails.
        Glide.with(this.context).load(categoryImage).apply(new RequestOptions().placeholder(AppUtils.loadAssetDrawable(DataHolder.getAppContext(), "default_img.png")).error(AppUtils.loadAssetDrawable(DataHolder.getAppContext(), "default_img.png"))).into(holder.artwork);
        break;
      case SEARCH:
        Glide.with(this.context).load(image).apply(new RequestOptions().placeholder(AppUtils.loadAssetDrawable(DataHolder.getAppContext(), "default_img.png")).error(AppUtils.loadAssetDrawable(DataHolder.getAppContext(), "default_img.png"))).into(holder.artwork);
        break;
      case CATEGORY:
        Glide.with(this.context).load(image).apply(new RequestOptions().placeholder(AppUtils.loadAssetDrawable(DataHolder.getAppContext(), "default_img.png")).error(AppUtils.loadAssetDrawable(DataHolder.getAppContext(), "default_img.png"))).into(holder.artwork);
        break;
      case RADIO:
        Glide.with(this.context).load(image).apply(new RequestOptions().placeholder(AppUtils.loadAssetDrawable(DataHolder.getAppContext(), "default_img.png")).error(AppUtils.loadAssetDrawable(DataHolder.getAppContext(), "default_img.png"))).into(holder.artwork);
        break;
    }
    ImageView playAll = (ImageView) rowView.findViewById(R.id.system_playlist_play_all);
    // Plays with the Cover action. It plays in order like the menu's Play and differs only in the
    // logged event.
    playAll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SystemPlaylistsAdapter.this.playFromRow(playlist, PlaylistSource.PlaylistPlayAction.Cover);
      }
    });
    holder.menuButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final Playlist clickedPlaylist = playlist;
        final PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        // Item 1 is Play and item 2 is Add as playlist. Item 4 (Remove) is added only for LIKE
        // lists. Then the menu_player_row items are inflated into the same menu.
        popupMenu.getMenu().add(1, 1, 1, R.string.Button_Play);
        popupMenu.getMenu().add(1, 2, 2, R.string.Button_Add_As_Playlist);
        if (SystemPlaylistsAdapter.this.listType == PlaylistSource.PlaylistListType.LIKE) {
          popupMenu.getMenu().add(1, 4, 4, R.string.Button_RemovePlaylist);
        }
        menuInflater.inflate(R.menu.menu_player_row, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
              default:
                break;
              case 1:
                // Menu id 1 plays the whole playlist in order.
                SystemPlaylistsAdapter.this.playFromRow(clickedPlaylist, PlaylistSource.PlaylistPlayAction.All);
                break;
              case 2:
                // Menu id 2 passes the playlist and its listType to the create-playlist dialog.
                SongActions.showCreatePlaylistDialogForSource(SystemPlaylistsAdapter.this.context, clickedPlaylist, SystemPlaylistsAdapter.this.listType);
            }
            // Returning false reports the click as not consumed.
            return false;

          }
        });
        popupMenu.show();
      }
    });
    holder.name.setText(playlist.getName());
    // Track count text, e.g. a total of 12 gives "12 " followed by the tracks label.
    holder.trackCount.setText(playlist.getTotal() + " " + rowView.getContext().getResources().getString(R.string.PlayListOption_Tracks));
    String views;
    // A null view count is shown as 0. Any other value must be decimal text, or Long.parseLong
    // throws NumberFormatException.
    if (playlist.getViews() == null) {
      views = "0";
    } else {
      views = playlist.getViews();
    }
    holder.viewCount.setText(AppUtils.normalizeDigits(AppUtils.formatCount(Long.parseLong(views))));
    // The like count has no null fallback, so getLike must hold decimal text for parseLong.
    holder.likeCount.setText(AppUtils.normalizeDigits(AppUtils.formatCount(Long.parseLong(playlist.getLike()))));
    return rowView;
  }

  public void updatePlaylists(RealmList<Playlist> playlists) {
    // The given list is used directly as the new data, and the list view then redraws.
    this.playlists = playlists;
    super.notifyDataSetChanged();
  }
}
