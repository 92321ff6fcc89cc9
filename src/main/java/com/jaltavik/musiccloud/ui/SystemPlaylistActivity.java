/*
 * Hosts a SystemPlaylistsFragment from the layout, set to category listing. It takes an optional
 * user id and a title from the launching intent, and its menu picks a sort key and reloads.
 * onAttachFragment keeps a reference when the fragment attaches, and onCreate sets userId on that
 * reference right after setContentView. A local "change_tab_search" broadcast closes the activity;
 * the receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.jaltavik.musiccloud.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.fragments.SystemPlaylistsFragment;
import com.music.mp3cloud.R;

import unnamed.AppUtils;
import unnamed.PlaylistSource;

public class SystemPlaylistActivity extends BaseActivity implements SystemPlaylistsFragment.Listener {

    private SystemPlaylistsFragment playlistsFragment;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Matches the exact class, so a subclass of SystemPlaylistsFragment would not be captured
        // or set to CATEGORY.
        if (fragment.getClass().equals(SystemPlaylistsFragment.class)) {
            playlistsFragment = (SystemPlaylistsFragment) fragment;
            playlistsFragment.listType = PlaylistSource.PlaylistListType.CATEGORY;
        }
    }

    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_playlist);

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("UID")!=null){
            playlistsFragment.userId = getIntent().getExtras().getString("UID");
        }
        ActionBar actionBar = getSupportActionBar();
        // The action bar title comes from the CategoryName extra.
        setTitle(getIntent().getExtras().getString("CategoryName"));

        try {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("change_tab_search"));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_explore_with_sort, menu);

        return true;
    }

    /**
     * Each sort item stores its key through DataHolder.setLastModifiedKey and logs an event. After
     * the switch, reloadPlaylists(true) runs for any selected item. Returning true without calling
     * super marks every item as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.sort_by_date:
                DataHolder.setLastModifiedKey("LAST_MODIFIED");
                AppUtils.logEvent("Playlists","Playlists Sort BY","BY LAST_MODIFIED","x",this);
                break;
            case R.id.sort_by_playlist_name:
                DataHolder.setLastModifiedKey("NAME");
                AppUtils.logEvent("","Playlists Sort BY","BY NAME","x",this);
                break;
            case R.id.sort_by_like_count:
                DataHolder.setLastModifiedKey("LIKES_COUNTER");
                AppUtils.logEvent("","Playlists Sort BY","BY LIKES_COUNTER","x",this);
                break;
            case R.id.sort_by_view_count:
                DataHolder.setLastModifiedKey("NUMBER_OF_VIEWS");
                AppUtils.logEvent("","Playlists Sort BY","BY NUMBER_OF_VIEWS","x",this);
                break;
        }
        playlistsFragment.reloadPlaylists(true);

        return true;
    }

}
