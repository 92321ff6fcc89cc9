/*
 * Shows a modal playlist screen that opens and closes with the push_down animations. It closes by
 * the done button, the back key or the local broadcast close_tracks_activity. The receiver is
 * registered in onCreate and removed in onDestroy, so the broadcast closes the screen even while
 * it is in the background. onDestroy also passes the layout's view tree to
 * SongActions.recycleViewTree before requesting garbage collection.
 */
package com.jaltavik.musiccloud.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.music.mp3cloud.R;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.SongActions;

public class InnerPlaylistActivity extends AppCompatActivity {
    private BroadcastReceiver closeReceiver = new CloseTracksReceiver();

    class DoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
            overridePendingTransition(R.anim.close_push_down_in, R.anim.close_push_down_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.onen_push_down_in, R.anim.open_push_down_out);
        setContentView(R.layout.activity_inner_playlist);
        ImageView done = (ImageView) findViewById(R.id.doneBtn);
        done.setOnClickListener(new DoneClickListener());
        registerCloseReceiver();
    }

    private void registerCloseReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("close_tracks_activity"));
    }

    private void unregisterCloseReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing the menu first keeps repeated calls from adding the items twice.
        menu.clear();

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inner_playlist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SongActions.recycleViewTree(findViewById(R.id.inner_playlist_layout));
        Runtime.getRuntime().gc();
        unregisterCloseReceiver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event closes the screen. Every key returns false without calling
        // super.onKeyDown.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            finish();
            overridePendingTransition(R.anim.close_push_down_in, R.anim.close_push_down_out);
            return false;
        }

        return false;
    }

    class CloseTracksReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps finish and the exit animation together on the UI thread. LocalBroadcastManager
            // already delivers on the main thread, so the runnable runs at once.
            runOnUiThread(new CloseActivityRunnable());
        }

        class CloseActivityRunnable implements Runnable {
            @Override
            public void run() {
                finish();
                overridePendingTransition(R.anim.close_push_down_in, R.anim.close_push_down_out);
            }
        }
    }
}
