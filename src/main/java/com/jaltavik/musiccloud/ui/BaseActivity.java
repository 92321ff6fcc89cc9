/*
 * Gives every subclass screen a shared shell: a toolbar, a drawer frame that receives the subclass
 * layout, and a mini-player footer driven by MiniPlayerController. onCreate asks for storage read
 * permission, starts and binds MusicService, and builds the shell; subclasses then call
 * setContentView, which inflates their layout into the drawer frame. The bound service is kept in
 * DataHolder, shared with other screens, and onNewIntent uses it to play a song chosen from a
 * reminder notification or to open the player panel. onResume records the last-seen date that
 * NotificationService compares against.
 */
package com.jaltavik.musiccloud.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.a21buttons.bottomnavigationview.widget.BottomNavigationView;
import com.google.android.exoplayer2.Player;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.services.MusicService;
import com.music.mp3cloud.R;

import unnamed.AppUtils;
import unnamed.ImageLoader;
import unnamed.MiniPlayerController;

public class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected BottomNavigationView bottomNavigation;
    protected FrameLayout drawerFrame;
    /**
     * True only while this activity's own binding is connected, and onStop unbinds only then.
     */
    protected boolean serviceBound;
    protected ServiceConnection serviceConnection;
    private boolean active = true;
    private MiniPlayerController miniPlayer;
    private ImageLoader imageLoader;
    private int contentLayoutRes;

    RelativeLayout baseLayout;
    protected RelativeLayout footerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestStoragePermission();

        serviceConnection = new MusicServiceConnection();
        bindMusicService();

        // A null name with POP_BACK_STACK_INCLUSIVE clears the whole fragment back stack.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Inflated without a parent, this layout becomes the content view only when a subclass
        // calls setContentView.
        baseLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
        drawerFrame = (FrameLayout) baseLayout.findViewById(R.id.drawer_frame);
        toolbar = (Toolbar) baseLayout.findViewById(R.id.app_bar);
        // setSupportActionBar must come before getSupportActionBar, which returns null until a
        // toolbar or action bar is set.
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageLoader = new ImageLoader(this);

        footerLayout = (RelativeLayout) baseLayout.findViewById(R.id.footer_include);
        miniPlayer = new MiniPlayerController(this, footerLayout, baseLayout, drawerFrame, imageLoader);
        miniPlayer.initViews();
        miniPlayer.setupListeners();

        try {
            // Covers a service that was already buffering before this screen existed, so the
            // preloader shows from the start.
            if (DataHolder.getMusicService() != null
                    && DataHolder.getMusicService().getPlaybackState() == Player.STATE_BUFFERING) {
                miniPlayer.startPreloaderAnimation();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        footerLayout.setVisibility(View.INVISIBLE);
        miniPlayer.registerRemoveReceiver();

        try {
            Intent intent = getIntent();
            if (intent != null) {
                boolean toOpenPlayer = intent.getBooleanExtra("to_open_player", false);
                if (toOpenPlayer) {
                    miniPlayer.showMiniPlayer();
                    miniPlayer.expandPanel();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requires onCreate to have built baseLayout and drawerFrame first, so subclasses call it
     * after super.onCreate. The subclass layout is attached inside drawerFrame, and the whole
     * shell becomes the content view.
     */
    @Override
    public void setContentView(int layoutResID) {
        this.contentLayoutRes = layoutResID;
        getLayoutInflater().inflate(layoutResID, drawerFrame, true);
        super.setContentView(baseLayout);
    }

    private void requestStoragePermission() {
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        boolean showRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // shouldShowRequestPermissionRationale is false on the first request and after the user
        // chose not to be asked again, and true after a plain denial. So after one denial, only
        // MyMusicActivity keeps asking.
        if ((!showRationale || this.getClass().equals(MyMusicActivity.class))) {
            ActivityCompat.requestPermissions(BaseActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    class MusicServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBound = true;
            MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
            DataHolder.setMusicService(binder.getService());
            // Replays the launch intent now that the service exists, because onNewIntent plays a
            // notification's song only when getMusicService is non-null.
            onNewIntent(getIntent());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    }

    public void bindMusicService() {
        Intent serviceIntent = new Intent(this, MusicService.class);

        // Starting the service as well as binding it keeps it running after every activity
        // unbinds.
        if (!AppUtils.isServiceRunning(MusicService.class, getApplicationContext())) {
            startService(serviceIntent);
        }

        // Binds only when no service is stored yet. If another screen already stored one, this
        // activity stays unbound and serviceBound stays false.
        if (DataHolder.getMusicService() == null) {
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            if (DataHolder.getCurrentSong() != null && DataHolder.getMusicService() != null) {
                miniPlayer.updatePlayerInfo();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (intent != null) {
            try {
                Bundle bundle = intent.getExtras();

                if (bundle != null && bundle.getString("notificationData") != null) {
                    bundle.getString("notificationData");
                    // The position is the queue index that NotificationService puts in the intent;
                    // if the extra is missing, index 0 is played.
                    int trackPosition = bundle.getInt("notificationDataSongPosition", 0);

                    if (getMusicService() != null) {
                        getMusicService().playSongAt(trackPosition);
                    }

                    //clear the data
                    getIntent().removeExtra("notificationData");
                    getIntent().removeExtra("notificationDataSongPosition");
                    String action = intent.getAction();
                    // A switch on a null String throws NullPointerException, so a missing action
                    // becomes the empty string.
                    if (action == null) {
                        action = "";
                    }
                    switch (action) {
                        case "com.jaltavik.musiccloud.Notification3":
                            break;
                        case "com.jaltavik.musiccloud.Notification2":
                            break;
                        case "com.jaltavik.musiccloud.Notification1":
                            break;
                        default:
                            break;
                    }

                }

                boolean toOpenPlayer = intent.getBooleanExtra("to_open_player", false);
                if (toOpenPlayer) {
                    miniPlayer.showMiniPlayer();
                    miniPlayer.expandPanel();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public MusicService getMusicService() {
        return DataHolder.getMusicService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Context applicationContext = getApplicationContext();
        if (applicationContext != null) {
            DataHolder.setAppContext(applicationContext);
        }

        if (getMusicService() != null) {
            if (DataHolder.getCurrentSong() != null) {
                miniPlayer.updatePlayerInfo();
            }
        }

        // Each resume restarts the idle time that NotificationService.shouldNotify measures.
        DataHolder.setLastSeenDate(BaseActivity.this);

        if (miniPlayer != null) {
            // Registered here and unregistered in onPause, so the mini-player receives updates
            // only while the screen is in the foreground.
            miniPlayer.registerReceivers();
        }

        hideLoadingPanel();
    }

    public void hideLoadingPanel() {
        View loading = findViewById(R.id.loadingPanel);
        if (loading != null) {
            loading.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerRemoveReceiver in onCreate. miniPlayer is then set to null, which the
        // null checks in onResume and onPause allow for.
        miniPlayer.unregisterRemoveReceiver();
        miniPlayer = null;

        if (imageLoader != null) {
            imageLoader.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        if (miniPlayer != null) {
            miniPlayer.unregisterReceivers();
        }
    }
}
