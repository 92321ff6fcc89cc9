/*
 * Lets the user rename an app-stored Playlist kept in Realm. createDialog inflates the prompt
 * layout with the current name preselected, caps input at 50 characters and requests the keyboard
 * after 200 ms. OK, or the keyboard's Done action, strips apostrophes, trims the text and calls
 * renamePlaylist. renamePlaylist rejects empty names, and names taken by another playlist, with a
 * toast. It renames the play queue in memory when the queue shows the old name, then writes the
 * new name in an asynchronous Realm transaction that broadcasts refresh_playlists on success.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Playlist;
import com.music.mp3cloud.R;

import io.realm.Realm;

public class PlaylistRenameDialog {

    private Playlist playlist;

    public static PlaylistRenameDialog create(Playlist playlist){

        PlaylistRenameDialog dialog = new PlaylistRenameDialog();

        dialog.playlist = playlist;

        return dialog;
    }

    private void renamePlaylist(final Context context, final String name, final Playlist playlist) {
        // Input that is empty after cleaning, such as " ' " which becomes "", only shows a toast;
        // on OK the dialog has already been dismissed by the button.
        if (name.length() == 0) {
            AppUtils.showToast(context, context
                    .getString(R.string.CreatePlayListPage_NameYourPlaylist));
            return;
        }

        // The name lookup goes through PlaylistRepository before this method opens its own Realm
        // instance.
        Playlist existing = PlaylistRepository.getExistingInstance().findPlaylistByName(name);

        Realm realm = null;

        try {

            realm = Realm.getDefaultInstance();

            // Held in a final local so the asynchronous transaction, which runs on another thread,
            // reads only this id and not the playlist object.
            final Long id = playlist.getId();

            // A match with the same id is this playlist itself, for example a rename to its
            // current name, and is allowed through.
            if (existing != null && !existing.getId().equals(playlist.getId())) {
                AppUtils.showToast(context, context
                        .getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                return;
            }

            // The queue's display name is compared, so a queue stored as "mtv", shown as "MTV",
            // matches a playlist named "MTV". Only the in-memory queue name changes here.
            if (DataHolder.getPlayQueue() != null && DataHolder.getPlayQueue().getDisplayName().equals(playlist.getName())) {
                DataHolder.getPlayQueue().setName(name);
            }

            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Re-queried by id inside the transaction, skipping rows whose status is
                    // DELETE; if no row is found nothing is written, but onSuccess still
                    // broadcasts.
                    Playlist model = realm.where(Playlist.class).
                            equalTo("id", id)
                            .notEqualTo("status", "DELETE")
                            .findFirst();

                    if (model != null) {
                        model.setName(name);
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_playlists"));
                }
            });

        } finally {
            // Runs on every exit from the try block, including the early return for a duplicate
            // name.
            if (realm != null) {
                realm.close();
            }
        }
    }

    public Dialog createDialog(final Context context) {

        // Inflated without a parent; the layout provides the title view and the edit field used
        // below.
        final View textEntryView = LayoutInflater.from(context).inflate(R.layout.prompt, null);
        TextView dialogTitle = (TextView) textEntryView.findViewById(R.id.playlist_view_title);
        dialogTitle.setText(R.string.CreatePlayListPage_EditPlaylistName);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);

        final EditText input = (EditText) textEntryView.findViewById(R.id.editTextDialogUserInput);
        input.setText(this.playlist.getName());
        input.setSelectAllOnFocus(true);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The current name is selected so that typing replaces it.
        input.selectAll();

        builder.setView(textEntryView);
        builder.setCancelable(false)
                .setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Apostrophes are removed and surrounding whitespace trimmed before
                        // validation, so " Rock 'n' Roll " becomes "Rock n Roll".
                        final String name = input.getText().toString().replace("'", "").trim();

                        renamePlaylist(context,

                                name,
                                PlaylistRenameDialog.this.playlist);
                    }
                })
                .setNegativeButton(R.string.Button_Cancel, new CancelClickListener());

        final Dialog dialog = builder.create();

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done renames and then cancels the dialog; returning false lets the editor's
                // default Done handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String name = input.getText().toString().replace("'", "").trim();

                    renamePlaylist(context,

                            name,
                            PlaylistRenameDialog.this.playlist);
                    dialog.cancel();
                }
                return false;
            }
        });

        // Posted with a 200 ms delay rather than called now, because createDialog only creates the
        // dialog and it is not yet on screen.
        input.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(input, 0);
            }
        }, 200);

        // Replaces any filters already on the field with a 50-character cap, so longer typed or
        // pasted text is cut at 50.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(50);
        input.setFilters(fArray);

        return dialog;
    }

    class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
        }
    }

}
