/*
 * Shows local playlist songs inside the BaseActivity shell and closes itself when the local
 * broadcast close_tracks_activity arrives. The receiver stays registered from onCreate to
 * onDestroy, so the broadcast also finishes the screen while it is stopped.
 */
package com.jaltavik.musiccloud.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.music.mp3cloud.R;

import android.support.v4.content.LocalBroadcastManager;

public class LocalPlaylistSongsActivity extends BaseActivity {

    private BroadcastReceiver closeReceiver = new CloseTracksReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, because BaseActivity.setContentView needs the drawer frame
        // built there.
        setContentView(R.layout.activity_local_playlist_songs);
        registerCloseReceiver();
    }

    class CloseTracksReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes directly, without the push_down animation the modal screens use.
            finish();
        }
    }

    private void registerCloseReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("close_tracks_activity"));
    }

    private void unregisterCloseReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterCloseReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
