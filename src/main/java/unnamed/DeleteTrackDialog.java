/*
 * Confirmation alert for removing one song from a PlaylistTracks list. Delete passes the song's
 * zero-based index to Song.deleteAndUpdatePosition and then broadcasts
 * MEDIA_PLAYER_DATA_SOURCE_CHANGED. Cancel also sends a broadcast, close_player_action_occurred,
 * so listeners are notified on either button.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.jaltavik.musiccloud.entities.Song;
import com.music.mp3cloud.R;

public class DeleteTrackDialog {

    private Song song;

    private PlaylistTracks tracks;

    public static DeleteTrackDialog create(Song song, PlaylistTracks tracks){

        DeleteTrackDialog dialog = new DeleteTrackDialog();

        dialog.song = song;

        dialog.tracks = tracks;

        return dialog;
    }

    public Dialog createDialog(final Context context) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.MessageBox_DeleteTrackConfirmation)
                .setPositiveButton(R.string.Button_Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Song positions are numbered from 1 (see PlaylistTracks.assignPositions),
                        // so a song at position 3 is passed as index 2.
                        song.deleteAndUpdatePosition(song.getPosition() - 1, tracks, context, false);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
                    }
                })
                .setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Sent on Cancel too, so receivers of close_player_action_occurred react
                        // even when nothing was deleted.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_player_action_occurred"));
                    }
                });

        return builder.create();
    }

}
