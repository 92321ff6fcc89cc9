/*
 * Presents a modal list of playlists through AddToPlaylistFragment. The done button and the back
 * key close it, and the add button opens the create-playlist dialog unless the user already has
 * 500 playlists. Closing finishes with the push_down exit animation and then sends the local
 * broadcast update_tracks_action_occurred.
 */
package com.jaltavik.musiccloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.fragments.AddToPlaylistFragment;
import com.music.mp3cloud.R;

import unnamed.AppUtils;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.SongActions;

public class AddToPlaylistActivity extends AppCompatActivity implements AddToPlaylistFragment.PlaylistFragmentListener {
    private AddToPlaylistFragment playlistFragment;

    class AddPlaylistClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Caps user playlists at 500. With 500 or more, a toast shows the PlaylistsLimit text
            // with 500 filled in and no dialog opens; with 499, the dialog opens.
            if (Playlist.CountUserPlaylists() >= 500) {
                AppUtils.showToast(AddToPlaylistActivity.this, String.format(getString(R.string.PlaylistsLimit), 500));
                return;
            }

            SongActions.showCreatePlaylistDialog(AddToPlaylistActivity.this, null);
        }
    }

    class DoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            closeActivity();
        }
    }

    /**
     * The order matters: finish first, then overridePendingTransition to set the exit animation,
     * then the broadcast. The broadcast is sent at once because this already runs on the UI
     * thread.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.close_push_down_in, R.anim.close_push_down_out);
        runOnUiThread(new UpdateTracksRunnable());
    }

    class UpdateTracksRunnable implements Runnable {
        @Override
        public void run() {
            LocalBroadcastManager.getInstance(AddToPlaylistActivity.this).sendBroadcast(new Intent("update_tracks_action_occurred"));
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Matches the exact class only, so a subclass of AddToPlaylistFragment is not stored.
        if (fragment.getClass().equals(AddToPlaylistFragment.class)) {
            playlistFragment = (AddToPlaylistFragment) fragment;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the opening animation for this launch in place of the default transition.
        overridePendingTransition(R.anim.onen_push_down_in, R.anim.open_push_down_out);
        setContentView(R.layout.activity_add_to_playlist);
        ((TextView) findViewById(R.id.navTitle)).setText(R.string.PlayListPageTitle_MyPlaylists);
        //на готово - закрываем активити и отылаем LocalBroadcastManager сообщение
        ImageView done = (ImageView) findViewById(R.id.doneBtn);
        done.setOnClickListener(new DoneClickListener());
        ImageView add = (ImageView) findViewById(R.id.addBtn);
        add.setOnClickListener(new AddPlaylistClickListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_to_playlist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acts only on the first back event, so holding the key closes the screen and sends the
        // broadcast once. Every key returns false, and super.onKeyDown is never called.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            closeActivity();
            return false;
        }

        return false;
    }
}
