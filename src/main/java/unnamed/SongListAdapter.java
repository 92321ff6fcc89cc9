/*
 * Backs the song lists. getView binds each track of a PlaylistTracks queue to a recycled row
 * holder and loads its artwork with Glide. It marks the row as playing or loading when the row
 * matches DataHolder's current song and queue, and it builds a popup menu for each row. Menu
 * choices and row taps change shared state in DataHolder (play queue, music service) or in Realm,
 * then call notifyDataSetChanged or send local broadcasts so other lists refresh. setup must have
 * run with a non-null context before rows are drawn, and setQueue swaps the queue and redraws.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Song;
import com.mobeta.android.dslv.DragSortListView;
import com.music.mp3cloud.R;

import io.realm.Realm;

/**
 * @description This adapter is used for all lists of songs
 **/
public class SongListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private PlaylistTracks songQueue;
    private Context context;
    private ImageLoader imageLoader;
    private boolean showDragHandle;
    private Drawable spinDrawable;
    private Drawable eqEmptyDrawable;
    /**
     * These are public and overwritten during getView, so they point at the row bound or animated
     * most recently, not at any fixed row.
     */
    public ImageView animationView;
    public AnimationDrawable spinAnimation;
    /**
     * Set only by the five-argument constructor; when true, the popup also inflates
     * menu_player_row into its menu.
     */
    private boolean showPlayerMenu=false;
    /**
     * Decides which delete entry, if any, the popup menu offers.
     */
    private  PlaylistSource.ListSource listType;
    /**
     * Constructor
     * @param appContext The current context.
     * @param queue PlaylistTracks
     * @param showDragHandle boolean
     */
    public SongListAdapter(Context appContext, PlaylistTracks queue, boolean showDragHandle, PlaylistSource.ListSource listSource) {
        this.setup(appContext, queue, showDragHandle, listSource);
    }
    public SongListAdapter(Context appContext, PlaylistTracks queue, boolean showDragHandle,boolean showPlayerMenu, PlaylistSource.ListSource listSource) {
        this.showPlayerMenu=showPlayerMenu;
        this.setup(appContext, queue, showDragHandle, listSource);
    }
    /**
     * With a null context nothing is assigned, so every field keeps its default and listType stays
     * null.
     */
    private void setup(Context appContext, PlaylistTracks queue, boolean showDragHandle, PlaylistSource.ListSource listSource) {
        if (appContext != null) {
            this.songQueue = queue;
            this.inflater = LayoutInflater.from(appContext);
            this.showDragHandle = showDragHandle;
            this.context = appContext;
            // The equalizer and spin drawables are tinted once here with the base_blue_color
            // string. getView reuses eqEmptyDrawable for the current row when it is not loading.
            this.eqEmptyDrawable=ResourcesCompat.getDrawable(appContext.getResources(),R.drawable.eq_empty,null);
            AppUtils.tintDrawable(this.eqEmptyDrawable,this.context.getString(R.string.base_blue_color));
            this.imageLoader = new ImageLoader(this.context);
            this.spinDrawable = ResourcesCompat.getDrawable(appContext.getResources(), R.drawable.spin_animation, null);
            AppUtils.tintDrawable(this.spinDrawable,this.context.getString(R.string.base_blue_color));
            this.listType = listSource;
        }
    }

    /**
     * Invoke to clear cache
     */
    public void clearCache(){
        this.imageLoader.clearMemoryCache();
    }

    /**
     * @return int
     */
    public int getCount() {
        // Counts the queue's tracks directly, so the queue and its track list must be non-null
        // whenever the list asks.
        return this.songQueue.getTracks().size();
    }

    /**
     * @param position int
     */
    public Object getItem(int position) {
        return this.songQueue.getTracks().get(position);
    }


    /**
     * @param position int
     */
    public long getItemId(int position) {
        // Returns -1 when the queue or its tracks are null or the position is past the end: with 3
        // tracks, position 3 gives -1.
        return this.songQueue != null && this.songQueue.getTracks()!=null && this.songQueue.getTracks().size() > position ? this.songQueue.getTracks().get(position).getId() : -1;
    }

    /**
     * @return PlaylistTracks
     */
    public PlaylistTracks getQueue() {
        return this.songQueue;
    }

    /**
     * @param position  int
     * @param convertView View
     * @param parent ViewGroup
     * @return View
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final ViewHolders.SongViewHolder viewHolder;

        // A recycled row is reused only when its holder_type tag is the literal "song" set below.
        // The == compare holds because both sides are the same interned literal; any other view is
        // dropped and a new row inflated.
        if (convertView != null && convertView.getTag(R.string.holder_type)=="song") {
            viewHolder=(ViewHolders.SongViewHolder)convertView.getTag(R.string.holder_song);

        } else {

            convertView = this.inflater.inflate(R.layout.song_row_item, parent, false);
            viewHolder=new ViewHolders.SongViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.song_title);
            viewHolder.dragHandle = (ImageView) convertView.findViewById(R.id.drag_handle);
            viewHolder.duration = (TextView) convertView.findViewById(R.id.songsCounter);
            viewHolder.menuButton = (ImageView) convertView.findViewById(R.id.track_row_action_open_menu);
            viewHolder.animationView = (ImageView) convertView.findViewById(R.id.animation_frame_id);
            viewHolder.artwork = (ImageView) convertView.findViewById(R.id.artworkImage);
            viewHolder.position=position;
            viewHolder.container=(LinearLayout)convertView.findViewById(R.id.item_song);
            if (this.context != null) {
                try{
                    TypedValue outValue = new TypedValue();
                    // Gives new rows the theme's selectableItemBackground so taps show feedback; a
                    // failed theme lookup is only printed.
                    this.context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    convertView.setBackgroundResource(outValue.resourceId);
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        TextView textViewTitle = viewHolder.title;
        ImageView dragHandle = viewHolder.dragHandle;
        this.animationView =viewHolder.animationView;

        // When drag handles are off, the handle is detached from its parent. A recycled row then
        // finds no parent and skips this step.
        if (this.showDragHandle == false && dragHandle != null) {

            ViewGroup container = (ViewGroup) dragHandle.getParent();

            if (container != null) {
                container.removeView(dragHandle);
            }
        }

        ImageView artwork = viewHolder.artwork;
        ImageView overflowButton = viewHolder.menuButton;
        // The song is read from the queue by position on every bind, so a reused holder shows the
        // current track.
        final Song song = this.songQueue.getTracks().get(position);


        // Tags are rewritten on every bind, so the reuse check above and readers of position_song
        // see this row's values.
        convertView.setTag(R.string.holder_song,viewHolder);
        convertView.setTag(R.string.position_song,position);
        convertView.setTag(R.string.holder_type,"song");
        textViewTitle.setText(song.getClearTitle());
        String image=song.getCoverUrl();
        try {
            // Local songs load album art from a URI built from the album id; every other type
            // loads getCoverUrl. Both show default_img.png from assets while loading and on error.
            switch (song.getType()) {
                case Local:
                    Glide.with(this.context).load(AppUtils.albumArtUri(song.getAlbumId()).toString())
                            .apply(new RequestOptions()
                                    .placeholder(AppUtils.loadAssetDrawable(DataHolder.getAppContext(),"default_img.png"))
                                    .error(AppUtils.loadAssetDrawable(DataHolder.getAppContext(),"default_img.png")))
                            .into(artwork);
                    break;
                default:
                    Glide.with(this.context).load(image)
                            .apply(new RequestOptions()
                                    .placeholder(AppUtils.loadAssetDrawable(DataHolder.getAppContext(),"default_img.png"))
                                    .error(AppUtils.loadAssetDrawable(DataHolder.getAppContext(),"default_img.png")))
                            .into(artwork);
                    break;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (OutOfMemoryError ex){
            ex.printStackTrace();
            this.imageLoader.clearMemoryCache();
        }

        // A new popup is built on every click, so its entries follow the song's favourite state
        // and DataHolder's lyric setting at that moment.
        overflowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                MenuInflater menuInflater = popupMenu.getMenuInflater();
                // The switch in MenuItemListener handles these ids: 1 play, 2 add to playlist, 3
                // add to favourites, 4 find lyric, and 5, 6 and 7 for the list-specific deletes.
                popupMenu.getMenu().add(1, 2, 2, SongListAdapter.this.context.getString(R.string.Button_AddToPlaylist));
                // Only history, favourite and user-playlist lists get a delete entry; other list
                // types get none.
                switch (listType)
                {
                    case HISTORY:popupMenu.getMenu().add(1, 7, 7, SongListAdapter.this.context.getString(R.string.Button_Delete));break;
                    case FAVORITE:popupMenu.getMenu().add(1, 5, 5, SongListAdapter.this.context.getString(R.string.Button_Delete));break;
                    case PLAYLIST_USER:popupMenu.getMenu().add(1, 6, 6, SongListAdapter.this.context.getString(R.string.Button_DeleteFromPlaylist));break;
                }

                popupMenu.getMenu().add(1, 1, 1, SongListAdapter.this.context.getString(R.string.play_song));

                // The favourite entry is offered only while the song is not yet a favourite.
                if(song.isFavorite()==false)
                {
                    popupMenu.getMenu().add(1, 3, 3, SongListAdapter.this.context.getString(R.string.add_to_favorite));
                }

                if(DataHolder.isFindLyricButtonEnabled(context)==true) {
                    popupMenu.getMenu().add(1, 4, 4, SongListAdapter.this.context.getString(R.string.Button_FindLyric));
                }

                PlaylistSource.MediaType type = song.getType();
                PlaylistSource.MediaType myType = PlaylistSource.MediaType.SoundCloudSong;
                if(showPlayerMenu)
                    menuInflater.inflate(R.menu.menu_player_row,popupMenu.getMenu());

                class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
                    public boolean onMenuItemClick(MenuItem item) {
                        // A default Realm is opened for each click and closed in finally, even
                        // when an action throws. The method always returns false, reporting the
                        // click as not handled.
                        Realm realm = null;
                        try {
                            realm = Realm.getDefaultInstance();
                            switch (item.getItemId()) {
                                case 1:
                                    // The row's queue becomes DataHolder's play queue before
                                    // playback, so the service plays from this list. playSongAt
                                    // receives getPosition minus one, so a song at position 3
                                    // plays index 2.
                                    DataHolder.setPlayQueue(songQueue);
                                    if(DataHolder.getMusicService()!=null)
                                        DataHolder.getMusicService().playSongAt(song.getPosition()-1);
                                    notifyDataSetChanged();
                                    break;

                                case 2:
                                    // Local songs go through the local-playlist path; all other
                                    // types go through addSongToPlaylistFromMenu.
                                    PlaylistSource.MediaType mediaType = song.getType();
                                    switch (mediaType) {
                                        case Local:
                                            SongActions.addLocalSongToPlaylist(SongListAdapter.this.context, song);
                                            break;
                                        default:
                                            SongActions.addSongToPlaylistFromMenu(SongListAdapter.this.context, song);
                                            break;
                                    }
                                    break;
                                case 3: {
                                    song.setFavorite(true);
                                    AppUtils.showToast(SongListAdapter.this.context, "Added to favorites successfully!");
                                    // A system playlist's row may be a copy of its stored song
                                    // (same uid and playlistId), so that song is flagged too.
                                    // Otherwise the song is copied into Realm only if none has the
                                    // same resourceUniqueId.
                                    Song existingSong = realm.where(Song.class).equalTo("uid", song.getUid()).equalTo("playlistId", song.getPlaylistId()).notEqualTo("playlistId", "").findFirst();
                                    if (existingSong == null) {
                                        realm.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                Song item = realm.where(Song.class).equalTo("resourceUniqueId", song.getResourceUniqueId()).findFirst();
                                                if (item == null)
                                                    realm.copyToRealm(song);
                                            }
                                        });
                                    } else {
                                        existingSong.setFavorite(true);
                                    }
                                    // Both branches end by broadcasting refresh_list_favorite so
                                    // favourite lists reload.
                                    LocalBroadcastManager.getInstance(SongListAdapter.this.context).sendBroadcast(new Intent("refresh_list_favorite"));
                                }
                                break;
                                case 4:
                                    SongActions.openSongPage(song, SongListAdapter.this.context);
                                    break;
                                case 5: {
                                    // Unfavouriting changes the row's Song object directly,
                                    // outside any Realm transaction, then asks favourite lists to
                                    // refresh.
                                    song.setFavorite(false);
                                    LocalBroadcastManager.getInstance(SongListAdapter.this.context).sendBroadcast(new Intent("refresh_list_favorite"));
                                }
                                break;
                                case 6:
                                    // Only User songs get the delete dialog, which is built with
                                    // this adapter's queue; other types do nothing.
                                    switch (song.getType()) {
                                        case User:
                                            DeleteTrackDialog.create(song, SongListAdapter.this.songQueue).createDialog(SongListAdapter.this.context).show();
                                            break;
                                    }
                                    break;
                                case 7:
                                    // The history flag is cleared inside a transaction, and the
                                    // refresh_list_history broadcast is sent from within it.
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm) {
                                            song.setHistory(false);
                                            LocalBroadcastManager.getInstance(SongListAdapter.this.context).sendBroadcast(new Intent("refresh_list_history"));
                                        }
                                    });
                                    break;

                            }
                        }finally {
                            if (realm != null) {
                                realm.close();
                            }
                        }
                        return false;
                    }
                }
                popupMenu.setOnMenuItemClickListener(new MenuItemListener());
                popupMenu.show();
            }
        });


        // The indicator shows only when a service exists, the current song's path equals this
        // row's, and this queue's display name equals the play queue's, ignoring case. The same
        // song in a different list shows nothing.
        if (DataHolder.getMusicService() != null && (DataHolder.getCurrentSong() != null && DataHolder.getCurrentSong().getPath().equals( song.getPath()) ) && DataHolder.getPlayQueue()!=null && this.songQueue.getDisplayName().toLowerCase().equals(DataHolder.getPlayQueue().getDisplayName().toLowerCase()))
        {
            viewHolder.animationView.setVisibility(View.VISIBLE);
            // While the service is loading, a spin animation is set and started; otherwise the
            // static equalizer drawable marks the row.
            if(DataHolder.getMusicService().loading==true)
            {
                this.spinDrawable = ContextCompat.getDrawable(this.context, R.drawable.spin_animation);
                viewHolder.animationView.setBackground(this.spinDrawable);
                // getBackground returns the drawable just set, cast to AnimationDrawable so that
                // it can be started.
                this.spinAnimation = (AnimationDrawable) viewHolder.animationView.getBackground();
                this.spinAnimation.start();
            }else{
                viewHolder.animationView.setBackground(this.eqEmptyDrawable);
            }


        } else {
            // Rows that are not playing must have the indicator cleared, or a row recycled from
            // the playing track would keep it.
            viewHolder.animationView.setBackground(null);
        }
        // Rows of a drag-sort list stay unclickable, so a touch reaches the list: its controller
        // drags or flings the row and a tap goes to the fragment's onListItemClick.
        if (!(parent instanceof DragSortListView)) viewHolder.container.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap builds a new play queue from the same tracks, with a capitalized display
                // name and the tapped song's id, then plays getPosition minus one.
                DataHolder.setPlayQueue( new PlaylistTracks(SongListAdapter.this.songQueue.getTracks(), AppUtils.capitalizeWords( SongListAdapter.this.songQueue.getDisplayName()), song.getId(), ""));
                if(DataHolder.getMusicService()!=null)
                {
                    int positionSong=song.getPosition();
                    Log.e("TrackAdapter",String.format("click song at %s:",positionSong));
                    DataHolder.getMusicService().playSongAt(positionSong-1);
                }
                // Redraws the rows so the indicator moves to the tapped song.
                notifyDataSetChanged();
            }
        });

        // The duration shown is getDurationInSong formatted by AppUtils.formatTrackTime.
        viewHolder.duration.setText(AppUtils.formatTrackTime(song.getDurationInSong()));
        return convertView;
    }

    /**
     * @param queue PlaylistTracks
     */
    public void setQueue(PlaylistTracks queue){
        // Replaces the queue and redraws; later binds and menu actions use the new queue.
        songQueue=queue;
        this.notifyDataSetChanged();
    }
}
