/*
 * Shows a modal screen that hosts AddLocalSongToPlaylistFragment and opens and closes with the
 * push_down animations. The done button and the back key both close it: closeActivity finishes
 * with the exit animation and then sends the local broadcast update_tracks_action_occurred for
 * whatever receives that action. The add button asks SongActions to refresh playlists from this
 * activity.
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

import com.jaltavik.musiccloud.fragments.AddLocalSongToPlaylistFragment;
import com.jaltavik.musiccloud.fragments.SystemPlaylistsFragment;
import com.music.mp3cloud.R;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.SongActions;

public class AddLocalSongToPlaylistActivity extends AppCompatActivity implements SystemPlaylistsFragment.Listener {
    private AddLocalSongToPlaylistFragment playlistFragment;
    class AddSongClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            SongActions.refreshPlaylists(AddLocalSongToPlaylistActivity.this);
        }
    }

    class DoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            closeActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called right after super.onCreate, so the opening animation replaces the default window
        // transition for this launch.
        overridePendingTransition(R.anim.onen_push_down_in, R.anim.open_push_down_out);
        setContentView(R.layout.activity_add_local_song_to_playlist);
        ((TextView) findViewById(R.id.navTitle)).setText(R.string.PlayListPageTitle_MyPlaylists);
        //на готово - закрываем активити и отылаем LocalBroadcastManager сообщение
        ImageView done = (ImageView) findViewById(R.id.doneBtn);
        done.setOnClickListener(new DoneClickListener());
        ImageView add = (ImageView) findViewById(R.id.addBtn);
        add.setOnClickListener(new AddSongClickListener());
    }

    private void closeActivity() {
        finish();
        // overridePendingTransition must follow finish to set the exit animation.
        overridePendingTransition(R.anim.close_push_down_in, R.anim.close_push_down_out);
        // This already runs on the UI thread, so runOnUiThread sends the broadcast at once. finish
        // only schedules the close, so this context is still usable for LocalBroadcastManager.
        runOnUiThread(new UpdateTracksRunnable());
    }

    class UpdateTracksRunnable implements Runnable {
        @Override
        public void run() {
            LocalBroadcastManager.getInstance(AddLocalSongToPlaylistActivity.this).sendBroadcast(new Intent("update_tracks_action_occurred"));
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Compares exact classes, so a subclass of AddLocalSongToPlaylistFragment would not be
        // captured.
        if (fragment.getClass().equals(AddLocalSongToPlaylistFragment.class)) {
            playlistFragment = (AddLocalSongToPlaylistFragment) fragment;
        }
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
        // Only the first back event closes the screen, and repeats from a held key are ignored, so
        // the close and the broadcast happen once. super.onKeyDown is never called, and every key
        // returns false.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            closeActivity();
            return false;
        }

        return false;
    }
}
