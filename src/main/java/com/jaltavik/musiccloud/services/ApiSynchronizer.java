/*
 * Runs two repeating jobs on a Handler for as long as the service lives: one starts a playlist
 * refresh and the other a network check. Each job starts a fresh AsyncTask, so the work itself
 * runs off the main thread. Both loops start together in onCreate and repost themselves after
 * every run. onDestroy clears the handler's queue to stop them, and the service cannot be bound.
 */
package com.jaltavik.musiccloud.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.jaltavik.musiccloud.appdata.DataHolder;

import unnamed.AppUtils;

public class ApiSynchronizer extends Service {
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The setting is read in seconds and scaled to milliseconds, so 30 seconds gives 30,000
        // ms. Both delays are read once, so a changed setting takes effect only when the service
        // is created again.
        final int playlistSyncDelay = 1000 * DataHolder.getAccountSyncSeconds(getApplicationContext());
        final int connectionCheckDelay = 1000 * DataHolder.getAccountSyncSeconds(getApplicationContext());
        // A Handler built in onCreate uses the main thread's looper, so both runnables run on the
        // main thread and only start tasks there.
        handler = new Handler();
        final Runnable checkConnection = new Runnable() {
            @Override
            public void run() {
                try {
                    startConnectionCheck();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Reposting in finally keeps the loop alive even when starting the task
                    // throws.
                    handler.postDelayed(this, connectionCheckDelay);
                }
            }
        };
        final Runnable syncPlaylists = new Runnable() {
            @Override
            public void run() {
                try {
                    startPlaylistSync();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    handler.postDelayed(this, playlistSyncDelay);
                }
            }
        };
        // A zero delay runs the first pass on a later turn of the main loop, after onCreate has
        // returned, not inside it.
        handler.postDelayed(checkConnection, 0);
        handler.postDelayed(syncPlaylists, 0);
    }

    /** Both loops end with the service. */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    class PlaylistSyncTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                if (!AppUtils.isNetworkAvailable()) {
                    return "";
                }

                // Runs on an AsyncTask worker thread, and only when the network check passes.
                // Exceptions are printed and the task still returns an empty string.
                DataHolder.getSyncManager().refreshIfStale();
                return "";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }
    }

    class ConnectionCheckTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                if (!AppUtils.isNetworkAvailable()) {
                    return "";
                }

                return "";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }
    }

    private void startPlaylistSync() {
        new PlaylistSyncTask().execute();
    }

    private void startConnectionCheck() {
        new ConnectionCheckTask().execute();
    }
}
