/*
 * Confirms and deletes a device playlist stored in the MediaStore. create stores the
 * LocalPlaylist, and createDialog shows a non-cancelable prompt that names it. The Delete button
 * calls deletePlaylist, which first stops playback if the current local song belongs to that
 * playlist. It then removes the MediaStore row by id and sends the close and refresh broadcasts
 * only when a row was actually removed.
 */
package unnamed;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.LocalPlaylist;
import com.jaltavik.musiccloud.entities.Song;
import com.music.mp3cloud.R;

public class DeletePlaylistDialog {

    private LocalPlaylist playlist;

    private void deletePlaylist(Context context) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);

        values.put("name", playlist.getName());

        // Playback stops only when there is a current song and a music service, the song is local,
        // and isExist reports it in this playlist; a non-local current song keeps playing.
        if (DataHolder.getCurrentSong() != null && DataHolder.getMusicService() != null) {
            Song song = DataHolder.getCurrentSong();
            if (song.getType() == PlaylistSource.MediaType.Local && playlist.isExist(song, context)) {
                DataHolder.getMusicService().stopPlayback(true, true);
                LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("remove_player_event_occured"));
            }
        }

        // Deletes by the playlist's MediaStore id; rows is the number of rows removed, 0 when
        // nothing matched.
        int rows = resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id=?", new String[]{
                String.valueOf(playlist.getPlaylistId())
        });

        // When rows is 0, for example because the id was already gone, no broadcast is sent and
        // listeners keep their current views.
        if (rows > 0) {
            LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("close_tracks_activity"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_local_playlists"));
        }
    }

    public static DeletePlaylistDialog create(LocalPlaylist playlist) {

        DeletePlaylistDialog dialog = new DeletePlaylistDialog();

        dialog.playlist = playlist;

        return dialog;
    }

    public Dialog createDialog(final Context context) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        // The localized confirmation template gets the playlist name filled in through
        // String.format.
        builder.setMessage(String.format(context.getResources()
                .getString(R.string.MessageBox_DeletePlaylistConfirmation), this.playlist.getName()))
                .setTitle(context
                        .getString(R.string.MessageBox_DeletePlaylistConfirmationTitle))
                .setCancelable(false)
                .setPositiveButton(R.string.Button_Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deletePlaylist(context);
                    }
                })
                .setNegativeButton(R.string.Button_Cancel, new CancelClickListener());

        return builder.create();
    }

    class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          // do nothing
        }
    }

}
