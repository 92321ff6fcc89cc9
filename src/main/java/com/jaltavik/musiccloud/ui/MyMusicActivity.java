/*
 * Shows the user's music as swipeable tabs inside the BaseActivity shell, with a
 * PagerSlidingTabStrip bound to a ViewPager fed by LocalSongsPagerAdapter. The action bar's add
 * item refreshes playlists through SongActions once external-storage write permission is granted;
 * otherwise it asks for that permission. BaseActivity treats this class specially and requests
 * storage read permission even after an earlier denial.
 */
package com.jaltavik.musiccloud.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;
import com.jaltavik.musiccloud.fragments.SystemPlaylistsFragment;
import com.music.mp3cloud.R;

import unnamed.AppUtils;
import unnamed.LocalSongsPagerAdapter;
import unnamed.SongActions;

public class MyMusicActivity extends BaseActivity implements SystemPlaylistsFragment.Listener {
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private LocalSongsPagerAdapter pagerAdapter;

    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Must run after setContentView, since every view it uses comes from the inflated layout.
     */
    protected void setupTabs() {
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.playlists_tabs);
        // Color.parseColor throws IllegalArgumentException unless the string resource holds a
        // color such as #RRGGBB.
        tabStrip.setUnderlineColor(Color.parseColor(getString(R.string.base_blue_color)));
        tabStrip.setShouldExpand(true);
        tabStrip.setUnderlineHeight(1);
        tabStrip.setIndicatorHeight(8);
        tabStrip.setTabPaddingLeftRight(1);
        pagerAdapter = new LocalSongsPagerAdapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.playlists_pager);
        // The adapter, the link to the strip and the indicator color are set only when the pager
        // exists in the layout.
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            tabStrip.setOnPageChangeListener(new PageChangeListener());
            tabStrip.setIndicatorColor(Color.parseColor(getString(R.string.yellow_color)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_music);
        setupTabs();
        setTitle(getString(R.string.MyMusic));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps the newest intent as getIntent(). This runs after BaseActivity.onNewIntent has
        // already read extras from the passed intent.
        setIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_playlist, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.logEvent("My Mysic", "view", "", "", this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add_to_playlist) {
            int permissionStatus = ContextCompat.checkSelfPermission(MyMusicActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without permission, the tap only requests it, with request code 1 as BaseActivity
            // also uses, and does not refresh. A later tap with permission granted does the
            // refresh.
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MyMusicActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                SongActions.refreshPlaylists(MyMusicActivity.this);
            }
        }

        // Every item, handled or not, falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }
}
