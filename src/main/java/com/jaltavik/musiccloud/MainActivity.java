/*
 * Hosts the app's main screen: a bottom navigation bar whose listener swaps top-level fragments
 * through a TabNavigator and installs a fresh custom action-bar view for each tab. onCreate
 * requests storage, location and audio permissions with Dexter, prepares DataHolder, starts
 * NotificationService and ApiSynchronizer when they are not already running, and shows a block or
 * update dialog when such a notification exists. Search requests arrive through onNewIntent or
 * through the local broadcast "change_tab_search", and both act on currentFragment only after
 * checking its type. The static flags destroyed, started and paused track this activity's
 * lifecycle for other code to read.
 */
package com.jaltavik.musiccloud;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.a21buttons.bottomnavigationview.widget.BottomNavigationView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.entities.Notification;
import com.jaltavik.musiccloud.fragments.SystemPlaylistsFragment;
import com.jaltavik.musiccloud.services.ApiSynchronizer;
import com.jaltavik.musiccloud.services.NotificationService;
import com.jaltavik.musiccloud.ui.BaseActivity;
import com.music.mp3cloud.R;

import io.realm.Realm;

import java.util.List;

import unnamed.AboutFragment;
import unnamed.AppRater;
import unnamed.AppUtils;
import unnamed.BlockNotificationDialog;
import unnamed.ExitDialog;
import unnamed.FavoritesPagerFragment;
import unnamed.GenreFragment;
import unnamed.MusicFragment;
import unnamed.PlaylistRepository;
import unnamed.PlaylistSource;
import unnamed.SearchFragment;
import unnamed.SearchHistoryFragment;
import unnamed.SongActions;
import unnamed.TabNavigator;
import unnamed.UpdateNotificationDialog;

public class MainActivity extends BaseActivity implements GenreFragment.GenreSelectionListener, SearchHistoryFragment.SearchHistoryListener, SystemPlaylistsFragment.Listener {

    /**
     * Realm obtained from the PlaylistRepository singleton in onCreate; null until then.
     */
    Realm realm;
    /**
     * Assigned only in the search-tab branch of navigationListener; onNewIntent,
     * onHistoryItemSelected and searchReceiver test it with instanceof before casting, so a null
     * value simply skips their work.
     */
    Fragment currentFragment;
    /**
     * Created in onCreate; onDestroy clears anything still queued on it.
     */
    private Handler handler;
    /**
     * Static, so shared by every instance of this activity; it starts true so it reads as
     * destroyed before any onCreate, is cleared at the top of onCreate and set again in onDestroy.
     */
    public static boolean destroyed = true;
    /**
     * Static; true between onStart and onStop.
     */
    public static boolean started = false;
    /**
     * Static; starts true and is false only between onResume and onPause.
     */
    public static boolean paused = true;
    /**
     * Built during field initialisation from the activity's support FragmentManager; every tab
     * change goes through navigateTo with a fragment and a tag.
     */
    private TabNavigator tabAdapter = new TabNavigator(getSupportFragmentManager());


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate, so the flag already reads false while the superclass sets
        // up.
        destroyed = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.e("MainActivity", "onCreate()---> : ");
        bottomNavigation = findViewById(R.id.navigation);
        // The listener has to be attached here because searchReceiver switches tabs through
        // setSelectedItemId, which relies on this listener to do the navigation.
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
        bottomNavigation.setVisibility(View.VISIBLE);
        // Assumes the theme supplies an action bar; getSupportActionBar() returns null otherwise
        // and these calls would throw.
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle("Music");
        realm = PlaylistRepository.getInstance(this).getRealm();
        // The first Music fragment is shown directly rather than through navigationListener, so
        // currentFragment stays null and no custom action-bar view is installed yet.
        tabAdapter.navigateTo(new MusicFragment(), "Music_Fragment");
        DataHolder.setAppContext(getApplicationContext());
        //Requesting Permissions..........................
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // Only a permanent denial leads anywhere, to the settings dialog; a plain denial
                // or a full grant produces no further action.
                report.areAllPermissionsGranted();

                if (report.isAnyPermissionPermanentlyDenied()) {
                    showPermissionDeniedDialog();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continues without showing any rationale, so the system permission prompt appears
                // again directly.
                token.continuePermissionRequest();
            }
        }).withErrorListener(new PermissionRequestErrorListener() {
            @Override
            public void onError(DexterError error) {
            }
        }).onSameThread().check();
        DataHolder.setLastModifiedKey("LAST_MODIFIED");
        DataHolder.setNameKey("NAME");
        // Both start methods check whether the service already runs, so recreating the activity
        // does not issue a second startService.
        startNotificationService();
        startApiSynchronizer();
        DataHolder.init(getActivityContext().getApplicationContext());

        // Any exception from the rating prompt is logged and swallowed so the rest of onCreate
        // still runs.
        try {
            AppRater.countLaunchAndPrompt(MainActivity.this);
        } catch (Exception e) {
            Log.e("RATER", e.toString());
        }
        DataHolder.initUsageDates(getActivityContext());
        DataHolder.resetAdAppearance(getActivityContext());
        DataHolder.setLastOpenAppTime(getActivityContext());
        Notification blockNotification = Notification.GetBlockNotification();
        // A block notification takes precedence: its dialog is shown and NotificationService is
        // stopped, and the update notification is not even looked up.
        if (blockNotification != null) {
            BlockNotificationDialog.create(blockNotification).createDialog(this).show();
            stopService(new Intent(this, NotificationService.class));
        } else {
            Notification updateNotification = Notification.GetUpdateNotification();
            if (updateNotification != null) {
                UpdateNotificationDialog.create(updateNotification).createDialog(this).show();
            }
        }
        handler = new Handler();
        if (DataHolder.shouldShowFlipper(getActivityContext())) {
            // onCreate runs on the UI thread, so runOnUiThread executes this runnable immediately
            // rather than queuing it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SongActions.refreshRadio(getActivityContext());
                }
            });
        }
        PlaylistRepository.getInstance(this).refresh();
        // Registered last in onCreate and unregistered in onDestroy, so the receiver lives exactly
        // as long as this activity instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(searchReceiver, new IntentFilter("change_tab_search"));
    }

    /**
     * Reached only when some requested permission was permanently denied; the positive button
     * leads to this app's system settings page.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                openAppSettings();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package" URI naming this app's own package makes the settings screen open this app's
        // details page.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(searchReceiver);
        if (handler != null) {
            // A null token removes every pending callback and message on the handler.
            handler.removeCallbacksAndMessages(null);
        }
        // Any exception while stopping ApiSynchronizer is printed and ignored so teardown does not
        // fail.
        try {
            stopApiSynchronizer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass handles the key first; the exit dialog opens only when it reports the
        // back key as handled and this is the first press, not an auto-repeat. Holding back gives
        // repeat counts 1, 2, …, which pass straight through.
        boolean result = super.onKeyDown(keyCode, event);
        if (result && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            ExitDialog.create().createDialog(this).show();
            return false;
        }
        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // For the Music tab a new intent just returns its pager to the first page.
        if (currentFragment instanceof MusicFragment) {
            MusicFragment mf = ((MusicFragment) currentFragment);
            if (mf.pager != null) {
                mf.pager.setCurrentItem(0);
            }
        } else {
            if (currentFragment instanceof SearchFragment) {

                SearchFragment searchFragment = (SearchFragment) currentFragment;
                // Three cases: a "term" extra runs a search, other extras may select a results
                // page, and no extras at all just opens the keyboard on the search field.
                if (intent != null && intent.getExtras() != null) {
                    if (intent.getExtras().getString("term") != null) {
                        searchFragment.searchPagerAdapter.refreshFragments();
                        final String term = intent.getExtras().getString("term");
                        // The tag is -1 while the term is written into the field and 1 afterwards,
                        // bracketing this programmatic setText.
                        searchFragment.searchInput.setTag(-1);
                        searchFragment.searchInput.setText(term);
                        searchFragment.searchInput.setTag(1);

                        final Handler delayHandler = new Handler();
                        // The search runs 500 ms later with a lower-cased term while the field
                        // keeps the original text; for example "Jazz" is shown but "jazz" is
                        // searched.
                        delayHandler.postDelayed(new Runnable() {
                            public void run() {
                                searchFragment.performSearch(term.toLowerCase(), false);
                                delayHandler.removeCallbacksAndMessages(null);
                            }
                        }, 500);

                        searchFragment.searchPager.setCurrentItem(0);
                        searchFragment.hideKeyboardDelayed();
                    } else {
                        searchFragment.historyFragment.addToActivity(this);
                        // getInt returns 0 when the key is absent, so a missing or zero index
                        // leaves the pager where it is.
                        if (intent.getExtras().getInt("selectedIndex") > 0) {
                            searchFragment.searchPager.setCurrentItem(intent.getExtras().getInt("selectedIndex"));
                        }
                    }
                } else {
                    AppUtils.showKeyboard(((SearchFragment) currentFragment).searchInput, getActivityContext());
                }

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onStart() {
        started = true;
        super.onStart();
    }

    /**
     * Called by SearchHistoryFragment; it works only while currentFragment is a SearchFragment.
     */
    @Override
    public void onHistoryItemSelected(String name) {
        if (currentFragment instanceof SearchFragment) {
            SearchFragment searchFragment = (SearchFragment) currentFragment;
            searchFragment.searchInput.setTag(-1);
            searchFragment.searchInput.setText(name);
            searchFragment.searchInput.setTag(1);
            // Searches right away with the name's original case, unlike the delayed lower-cased
            // search in onNewIntent.
            searchFragment.performSearch(name, true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    /**
     * Each known tab broadcasts "tab_selected_hide_mini_player", navigates to a new fragment and
     * installs a new custom action-bar view; returning true accepts the selection, and an unknown
     * id returns false so the selection is refused.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("tab_selected_hide_mini_player"));

                    tabAdapter.navigateTo(new MusicFragment(), "Music_Fragment");
                    getSupportActionBar().setDisplayShowCustomEnabled(true);
                    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                    // A freshly inflated view replaces the previous one on every selection, so the
                    // findViewById calls below configure this new view only.
                    getSupportActionBar().setCustomView(((LayoutInflater) MainActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.my_actionbar_view, null));
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.titleBar)).setText("Music");
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.clear_all_favorite)).setVisibility(View.GONE);
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.clear_all_history)).setVisibility(View.GONE);
                    return true;
                case R.id.search_item:
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("tab_selected_hide_mini_player"));
                    // The only place currentFragment is assigned, which is what lets the search
                    // handlers reach this fragment later.
                    currentFragment = new SearchFragment();
                    tabAdapter.navigateTo(currentFragment, "Search_Fragment");
                    getSupportActionBar().setDisplayShowCustomEnabled(true);
                    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                    // The search tab uses the autocomplete layout and skips the title and button
                    // setup done for the other tabs.
                    getSupportActionBar().setCustomView(((LayoutInflater) MainActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_bar_autocomplete, null));
                    return true;
                case R.id.navigation_dashboard:
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("tab_selected_hide_mini_player"));

                    tabAdapter.navigateTo(SystemPlaylistsFragment.newInstance(PlaylistSource.PlaylistListType.RADIO), "Radio_Fragment");
                    getSupportActionBar().setDisplayShowCustomEnabled(true);
                    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                    getSupportActionBar().setCustomView(((LayoutInflater) MainActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.my_actionbar_view, null));
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.clear_all_favorite)).setVisibility(View.GONE);
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.clear_all_history)).setVisibility(View.GONE);
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.titleBar)).setText("Radio");
                    return true;
                case R.id.navigation_notifications:
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("tab_selected_hide_mini_player"));
                    // Here the custom view is installed before navigateTo, and this tab is the
                    // only one that shows the clear-history button and hides the add-playlist
                    // button.
                    getSupportActionBar().setDisplayShowCustomEnabled(true);
                    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                    getSupportActionBar().setCustomView(((LayoutInflater) MainActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.my_actionbar_view, null));
                    tabAdapter.navigateTo(new FavoritesPagerFragment(), "HFP_Fragment");
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.titleBar)).setText("HFP");
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.clear_all_favorite)).setVisibility(View.GONE);
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.clear_all_history)).setVisibility(View.VISIBLE);
                    ((ImageView) getSupportActionBar().getCustomView().findViewById(R.id.addPlaylistBtn)).setVisibility(View.GONE);
                    return true;
                case R.id.more:
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("tab_selected_hide_mini_player"));
                    tabAdapter.navigateTo(new AboutFragment(), "More_Fragment");
                    getSupportActionBar().setDisplayShowCustomEnabled(true);
                    getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                    getSupportActionBar().setCustomView(((LayoutInflater) MainActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.my_actionbar_view, null));
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.titleBar)).setText("More");
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.clear_all_favorite)).setVisibility(View.GONE);
                    ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.clear_all_history)).setVisibility(View.GONE);
                    return true;
            }
            return false;
        }
    };

    /**
     * Switches the bottom bar to the search item first; the search work below then runs only if
     * currentFragment is a SearchFragment.
     */
    BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (bottomNavigation != null) {
                bottomNavigation.setSelectedItemId(R.id.search_item);
                if (currentFragment instanceof SearchFragment) {
                    SearchFragment searchFragment = (SearchFragment) currentFragment;
                    if (intent != null && intent.getExtras() != null) {
                        if (intent.getExtras().getString("term") != null) {
                            final String term = intent.getExtras().getString("term");
                            // The lower-cased search and the setText of the original term are each
                            // delayed 500 ms on separate handlers; unlike onNewIntent, no tag
                            // bracketing is done around setText.
                            final Handler delayHandler = new Handler();
                            delayHandler.postDelayed(new Runnable() {

                                public void run() {
                                    searchFragment.performSearch(term.toLowerCase(), true);
                                    delayHandler.removeCallbacksAndMessages(null);
                                }
                            }, 500);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            searchFragment.searchInput.setText(term);
                                        }
                                    });
                                }
                            }, 500);
                            searchFragment.hideKeyboardDelayed();
                        } else if (intent.getExtras().getInt("selectedIndex") > 0) {
                            searchFragment.searchPager.setCurrentItem(intent.getExtras().getInt("selectedIndex"));
                        }
                    } else {
                        // With no extras at all, the broadcast just focuses search input by
                        // showing the keyboard.
                        AppUtils.showKeyboard(searchFragment.searchInput, context);
                    }
                }
            }
        }
    };

    /**
     * Starts NotificationService only when it is not already running.
     */
    public void startNotificationService() {
        // Avoids a second startService when NotificationService already runs; the intent uses the
        // application context.
        boolean serviceRunning = AppUtils.isServiceRunning(NotificationService.class, this);
        if (!serviceRunning) {
            Intent serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Same running-check as startNotificationService, applied to ApiSynchronizer.
     */
    public void startApiSynchronizer() {
        boolean serviceRunning = AppUtils.isServiceRunning(ApiSynchronizer.class, this);
        if (!serviceRunning) {
            Intent serviceIntent = new Intent(getApplicationContext(), ApiSynchronizer.class);
            startService(serviceIntent);
        }
    }

    /**
     * Called from onDestroy, which catches any exception thrown here.
     */
    public void stopApiSynchronizer() {
        stopService(new Intent(this, ApiSynchronizer.class));
    }

    /**
     * Returns the activity itself; inside the anonymous classes above, a plain this would refer to
     * the inner object instead.
     */
    private Context getActivityContext() {
        return MainActivity.this;
    }
}
