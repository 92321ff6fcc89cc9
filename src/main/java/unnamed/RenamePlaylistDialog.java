/*
 * Renames a device playlist stored in the MediaStore. createDialog builds and immediately shows
 * the dialog, then sets its own listener on the OK button so that failed validation leaves the
 * dialog open; the keyboard's Done action applies the same checks. A valid new name is set on the
 * LocalPlaylist first. updateName then writes it by playlist id and, only if a row changed,
 * broadcasts refresh_local_playlists and runs the optional callback. The caller receives a dialog
 * that is already showing.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltavik.musiccloud.entities.LocalPlaylist;
import com.music.mp3cloud.R;

public class RenamePlaylistDialog {

    private LocalPlaylist playlist;

    /**
     * Optional; run after a successful update, and skipped when null.
     */
    private Runnable callback;

    public static RenamePlaylistDialog create(LocalPlaylist playlist, Runnable callback){

        RenamePlaylistDialog dialog = new RenamePlaylistDialog();

        dialog.playlist = playlist;

        dialog.callback = callback;

        return dialog;
    }

    private void updateName(Context context){
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);

        // Reads the name already set on the playlist, so playlist.setName must run before
        // updateName.
        values.put("name", playlist.getName());

        // rows is the number of rows updated. When it is 0, for example because the id no longer
        // exists, no broadcast or callback follows, while the LocalPlaylist object keeps the new
        // name.
        int rows = resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                values, "_id=?", new String[] {String.valueOf(playlist.getPlaylistId())});

        if(rows > 0){
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_local_playlists"));
            if(callback != null){
                callback.run();
            }
        }
    }

    public Dialog createDialog(final Context context) {
        final View textEntryView = LayoutInflater.from(context).inflate(R.layout.prompt, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setCancelable(false);
        builder.setView(textEntryView);

        final EditText input = (EditText) textEntryView.findViewById(R.id.editTextDialogUserInput);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setSingleLine(true);
        input.setText(this.playlist.getName());
        input.setSelectAllOnFocus(true);
        input.selectAll();

        // Null listeners here; the positive button gets its real listener after the dialog is
        // shown.
        builder.setCancelable(false)
                .setPositiveButton(context.getString(R.string.Button_OK), null)
                .setNegativeButton(context.getString(R.string.Button_Cancel), null);

        final AlertDialog dialog = builder.create();
        // show must come before getButton, since AlertDialog creates its buttons when first shown
        // and getButton returns null before that.
        dialog.show();

        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // A listener set directly on the Button replaces the dialog's automatic dismissal, so the
        // empty and duplicate checks can return and leave the dialog open for correction.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = input.getText().toString().trim();

                // The check runs after trimming, so " Mix " against "Mix" counts as unchanged and
                // closes the dialog without writing; it also comes before the empty-name check.
                if(name.equals(playlist.getName())){
                    dialog.dismiss();
                    return;
                }

                if (name.length() <= 0) {
                    AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                    return;
                }

                // FindByNameButNoThis excludes this playlist's id, so only another playlist with
                // the same name blocks the rename.
                if (LocalPlaylist.FindByNameButNoThis(name, playlist.getPlaylistId()) != null) {
                    AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                    return;
                }

                playlist.setName(name);
                updateName(context);
                dialog.dismiss();
            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String name = input.getText().toString().trim();

                    // Done with an unchanged name returns false and leaves the dialog open. Failed
                    // checks return true, which consumes the action so the editor does nothing
                    // further.
                    if(name.equals(playlist.getName()))
                        return false;

                    if (name.length() <= 0) {
                        AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                        return true;
                    }

                    if (LocalPlaylist.FindByNameButNoThis(name, playlist.getPlaylistId()) != null) {
                        AppUtils.showToast(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                        return true;
                    }

                    playlist.setName(name);
                    updateName(context);
                    dialog.cancel();
                }

                return false;
            }
        });

        // Posted with a 200 ms delay because the soft keyboard is requested for a field in a
        // dialog that has only just been shown.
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

}
