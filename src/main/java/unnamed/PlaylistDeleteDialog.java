/*
 * Confirms deleting an app-stored Playlist shown at a given list position. The Delete handler
 * first stops playback if the current song came from this playlist, then calls
 * Playlist.deleteAndUpdatePosition. After that it sends refresh, counter and close-tracks
 * broadcasts, shows a toast and dismisses the dialog. Cancel also sends refresh_playlists, so the
 * list is redrawn either way.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.entities.Song;
import com.music.mp3cloud.R;

public class PlaylistDeleteDialog {

    private Playlist playlist;

    /**
     * Index of the playlist in the caller's list; it is package-visible and passed unchanged to
     * Playlist.deleteAndUpdatePosition.
     */
    int position;

    public static PlaylistDeleteDialog create(Playlist playlist, int position){

        PlaylistDeleteDialog dialog = new PlaylistDeleteDialog();

        dialog.playlist = playlist;

        dialog.position = position;

        return dialog;
    }

    public Dialog createDialog(final Context context) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setMessage(String.format(context.getResources()
                .getString(R.string.MessageBox_DeletePlaylistConfirmation), playlist.getName()))
                .setTitle(context
                        .getString(R.string.MessageBox_DeletePlaylistConfirmationTitle))
                .setCancelable(false)
                .setPositiveButton(R.string.Button_Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Playback stops only when the playing song's playlist id equals this
                        // playlist's id; the inner check repeats the song null test and also
                        // guards the playlist.
                        if (DataHolder.getCurrentSong() != null && DataHolder.getMusicService() != null) {
                            Song song = DataHolder.getCurrentSong();

                            if(song != null && playlist != null && song.getPlayListLId().equals(playlist.getId())){
                                DataHolder.getMusicService().stopPlayback(true, true);
                                LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("remove_player_event_occured"));
                            }
                        }

                        // The broadcasts follow the delete, so receivers that reload their data no
                        // longer see the playlist.
                        Playlist.deleteAndUpdatePosition(position, context, playlist);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_playlists"));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("change_playlists_counter_occured"));
                        AppUtils.showToast(context, context.getString(R.string.Remove_Playlist));
                        // Sent through the application context's broadcast manager so that a
                        // tracks screen open on this playlist can close.
                        LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("close_tracks_activity"));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The playlist list is refreshed on Cancel even though nothing was
                        // changed.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_playlists"));
                    }
                });

        return builder.create();
    }

}
