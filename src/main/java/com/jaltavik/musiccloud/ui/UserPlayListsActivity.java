/*
 * Shows the user's playlists as swipeable tabs: a ViewPager fed by a PlaylistTabsPagerAdapter,
 * with a PagerSlidingTabStrip drawn above it. onCreate wires up the views, builds the adapter and
 * registers a local broadcast receiver. That receiver rebuilds the adapter whenever the playlist
 * counter changes, and onDestroy unregisters it. Each resume re-binds the tab strip, refreshes the
 * adapter and sends a playlist refresh to other listeners in the app. The options menu adds a
 * playlist unless the user's count has reached the configured page size.
 */
package com.jaltavik.musiccloud.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;
import com.jaltavik.musiccloud.entities.Playlist;
import com.jaltavik.musiccloud.fragments.SystemPlaylistsFragment;
import com.music.mp3cloud.R;

import unnamed.AppConfig;
import unnamed.AppUtils;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.PlaylistTabsPagerAdapter;
import unnamed.SongActions;

public class UserPlayListsActivity extends BaseActivity implements SystemPlaylistsFragment.Listener
{

    private ViewPager pager;
    private PlaylistTabsPagerAdapter adapter;
    private PagerSlidingTabStrip tabStrip;

    /**
     * Kept in a field so that the instance registered in onCreate is the one passed to
     * unregisterReceiver in onDestroy.
     */
    private BroadcastReceiver refreshReceiver = new PlaylistsRefreshReceiver();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_play_lists);

        pager = (ViewPager) findViewById(R.id.playlists_pager);
        // tabStrip is still null here, so setupPager only creates the adapter; the pager and tab
        // strip are bound by the second call below.
        setupPager();

        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.playlists_tabs);

        tabStrip.setUnderlineColor(Color.parseColor(getString(R.string.base_blue_color)));

        tabStrip.setShouldExpand(true);
        tabStrip.setUnderlineHeight(1);
        tabStrip.setIndicatorHeight(8);

        tabStrip.setTabPaddingLeftRight(1);

        // Both views now exist, so this call builds a fresh adapter, binds it to the pager and tab
        // strip, and sets the indicator colour.
        setupPager();

        // It is a local broadcast, so only intents with this action sent inside this app's process
        // reach the receiver; it stays registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("change_playlists_counter_occured"));

    }

    /**
     * Returns the outer activity; the inner classes need it because inside them this refers to the
     * inner object, not a Context.
     */
    private Context getActivityContext()
    {
        return UserPlayListsActivity.this;
    }

    class PlaylistsRefreshReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Builds a brand-new adapter instead of refreshing the old one, so every playlist tab
            // is re-created from current data. The adapter is then re-attached to the pager and
            // tab strip so the tabs match the new pages.
            adapter = new PlaylistTabsPagerAdapter(getSupportFragmentManager(), getActivityContext());

            synchronized (adapter)
            {

                pager.setAdapter(adapter);
                tabStrip.setViewPager(pager);

                adapter.notifyDataSetChanged();

            }
        }
    }

    protected void setupPager()
    {

        adapter = new PlaylistTabsPagerAdapter(getSupportFragmentManager(), getActivityContext());

        // The guard matters on the first call from onCreate, when tabStrip has not been looked up
        // yet; that call only sets the adapter field.
        if (pager != null && tabStrip != null)
        {
            pager.setAdapter(adapter);
            tabStrip.setViewPager(pager);

            tabStrip.setOnPageChangeListener(new PlaylistPageChangeListener());

            tabStrip.setIndicatorColor(Color.parseColor(getString(R.string.yellow_color)));


        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_add_to_playlist, menu);
        return true;
    }


    /**
     * All three callbacks are empty, so installing this listener does not change paging behaviour.
     */
    class PlaylistPageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageSelected(int position)
        {

        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (adapter != null)
        {
            // Re-binding the strip makes it read the pager again, so tab labels catch up with
            // playlists changed while the activity was in the background.
            tabStrip.setViewPager(pager);

            adapter.notifyDataSetChanged();
        }

        // Sent on every resume, including the first one right after onCreate.
        LocalBroadcastManager.getInstance(getActivityContext()).sendBroadcast(new Intent("refresh_playlists"));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {

        if (menuItem.getItemId() == R.id.action_add_playlist)
        {
            // Creation is allowed only while the count is strictly below the page size: with a
            // page size of 20 and 19 playlists the dialog opens, but at 20 the limit toast appears
            // instead.
            if (Playlist.CountUserPlaylists() < AppConfig.getPageSize())
                SongActions.showCreatePlaylistDialog(getActivityContext(), null);
            else
            {
                AppUtils.showToast(UserPlayListsActivity.this, String.format(getString(R.string.PlaylistsLimit), AppConfig.getPageSize()));


                // After the limit toast, the screen is refreshed in one of two ways, depending on
                // the build flag.
                if (!AppConfig.isUxraBuild())
                {
                    SongActions.refreshWebview(UserPlayListsActivity.this);
                }
                else
                {
                    SongActions.refreshTracks(UserPlayListsActivity.this);
                }

            }

        }

        // Reached for every item, including the add action, so the superclass still sees each
        // selection and its result is returned.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }
}
