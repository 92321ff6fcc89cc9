/*
 * Shows a system playlist's songs through the layout's fragment. It sets the action bar from the
 * "playlistActivityTitle" extra and closes itself on Up or when the "change_tab_search" local
 * broadcast arrives, with the receiver kept registered from onCreate to onDestroy.
 */
package com.jaltavik.musiccloud.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.music.mp3cloud.R;

/**
 * Shows a system playlist's songs. The layout holds SystemTracksListFragment, which reads the
 * playlistId, play_list_name and list type extras itself.
 */
public class SystemSongsActivity extends BaseActivity {

    /**
     * Any broadcast on the filtered action finishes the screen; the intent's content is not read.
     */
    BroadcastReceiver changeTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_songs);
        String title = getIntent().getStringExtra("playlistActivityTitle");
        // Without the extra, the action bar keeps the title it already had.
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Paired with the unregister in onDestroy. The broadcast closes this screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(changeTabReceiver, new IntentFilter("change_tab_search"));
    }

    /**
     * Up finishes the screen and then still passes the item to the superclass, returning whatever
     * it returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering after super.onDestroy matches the registration in onCreate, so the
        // finished screen receives no more broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeTabReceiver);
    }
}
