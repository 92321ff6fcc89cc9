/*
 * Drives a sliding-up music player panel: it binds the panel's views, turns local broadcasts from
 * the playback side into view updates, and turns taps on the panel into calls on the MusicService
 * the host activity exposes. The expected order is construction, then initViews (which binds
 * views, builds the spinner task and attaches this object as the panel's slide listener), then
 * setupListeners, then registerReceivers and registerRemoveReceiver, with the matching unregister
 * calls later. Several flags are shared across callbacks: playerExpanded follows the panel state,
 * preloaderHidden follows the loading spinner, isPaused mirrors the service, and skipCollapse
 * suppresses one collapse. Panel slide callbacks cross-fade between the small header and the full
 * player, and panel state changes switch the expanded and collapsed modes.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.exoplayer2.Player;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jaltavik.musiccloud.MainActivity;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.jaltavik.musiccloud.customUI.MySeekBar;
import com.jaltavik.musiccloud.entities.Song;
import com.jaltavik.musiccloud.fragments.TracksListFragment;
import com.jaltavik.musiccloud.services.MusicService;
import com.jaltavik.musiccloud.ui.BaseActivity;
import com.music.mp3cloud.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

/**
 * Acts as its own SlidingUpPanelLayout listener, so panel drags and state changes arrive at
 * onPanelSlide and onPanelStateChanged once initViews has added it.
 */
public class MiniPlayerController
implements SlidingUpPanelLayout.PanelSlideListener {
    /**
     * Looked up in initViews and null before it, yet collapsePanel, expandPanel, showMiniPlayer
     * and removePlayer all dereference it directly.
     */
    protected SlidingUpPanelLayout slidingLayout;
    /**
     * Built once in initViews; each run reposts itself through handler, so the spin continues
     * until handler.removeCallbacks removes it.
     */
    private Runnable rotationTask = null;
    /**
     * Created in initViews; stopPreloader and unregisterReceivers check it for null, but
     * startPreloaderAnimation uses it without a check.
     */
    private Handler handler = null;
    ImageView hideIcon;
    private TextView trackNumberView;
    private LinearLayout bannerArea;
    private ImageButton addToPlaylistButton;
    private Activity activity;
    private ImageView preloaderIcon;
    private ImageView preloaderLine;
    private ImageView preloaderIconB;
    private ImageView preloaderLineB;
    private RelativeLayout headerLayout;
    /**
     * True while no spinner set is showing. startPreloaderAnimation sets it false and
     * stopPreloader sets it true; setExpanded reads it to move a running spinner between the
     * collapsed (A) and expanded (B) view pairs.
     */
    private boolean preloaderHidden = true;
    private ImageView coverImage;
    private ImageLoader imageLoader;
    private ImageView slideDownIcon;
    private Drawable stopWhiteDrawable;
    private ImageButton smallMenuButton;
    private Drawable playWhiteDrawable;
    private Drawable playCircledDrawable;
    /**
     * Written only by setExpanded, which runs from onPanelStateChanged, so it changes only when
     * the panel settles fully expanded or fully collapsed.
     */
    public boolean playerExpanded = false;
    ImageView ringtoneIcon;
    private TextView titleView;
    private TextView smallTitleView;
    /**
     * Reset to null on every expand or collapse in setExpanded.
     */
    public Boolean pendingState;
    private TextView durationTimeView;
    private Drawable stopCircledDrawable;
    private ImageButton playlistsButton;
    private ImageButton smallCoverButton;
    private RelativeLayout playerLayout;
    private boolean shuffleEnabled = false;
    private Drawable pauseWhiteDrawable;
    private ImageButton stopPlayButton;
    private Drawable pauseDrawable;
    private ImageView blurredCoverImage;
    private ImageButton placeholderButton = null;
    /**
     * True only between a drag start taken while no spinner shows and the drag end; while true,
     * progress changes rewrite the elapsed-time label as a preview.
     */
    private boolean seeking = false;
    private MySeekBar durationSeekBar;
    private MySeekBar topSeekBar;
    private ImageButton nextButton;
    /**
     * Registered by registerRemoveReceiver rather than registerReceivers, so removal events can be
     * received on a different lifetime than the other ten receivers.
     */
    private BroadcastReceiver removePlayerReceiver = new BroadcastReceiver(){

        public void onReceive(Context context, Intent intent) {
            MiniPlayerController.this.removePlayer();
        }
    };
    /**
     * Shows the elapsed time; written by positionReceiver and by the seek preview while dragging.
     */
    private TextView progressTimeView;
    private BroadcastReceiver bufferReceiver;
    private TracksListFragment tracksFragment;
    private BroadcastReceiver dataSourceReceiver;
    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver metadataReceiver;
    private int screenWidth = 0;
    private BroadcastReceiver playStateReceiver;
    BroadcastReceiver hideMiniPlayerReceiver;
    private int screenHeight = 0;
    LinearLayout footerContainer;
    RelativeLayout containerLayout;
    /**
     * Holds the latest radio metadata string; may be null when the broadcast carries no such
     * extra.
     */
    private String radioMetadata = "";
    private ImageButton smallPlayButton;
    /**
     * Local copy of the repeat mode, pushed to the service by cycleRepeatMode and reread from the
     * service in updatePlayerInfo when the large cover changes.
     */
    private PlaylistSource.RepeatMode repeatMode = PlaylistSource.RepeatMode.All;
    private BroadcastReceiver openPlayerReceiver;
    private ImageButton shuffleButton;
    private FrameLayout centerLayout;
    private boolean isPaused = false;
    private BroadcastReceiver showPreloaderReceiver;
    private ImageButton prevButton;
    private BroadcastReceiver positionReceiver;
    ImageView lyricsIcon;
    private ImageButton repeatButton;
    ImageView videoIcon;
    /**
     * One-shot flag: set before leaving the expanded player for another screen, and the next
     * collapsePanel call clears it instead of collapsing the panel.
     */
    private boolean skipCollapse = false;
    private BroadcastReceiver preloaderHideReceiver;
    Preferences appPreferences;

    /**
     * The context is cast to Activity, so any other Context type fails here. Receivers are created
     * but not registered, and views stay unbound until initViews, so most methods need initViews
     * to have run first.
     */
    public MiniPlayerController(Context context, RelativeLayout playerLayout, RelativeLayout containerLayout, FrameLayout centerLayout, ImageLoader imageLoader) {
        this.playStateReceiver = new BroadcastReceiver(){

            public void onReceive(Context context, Intent intent) {
                // Broadcasts can arrive when no player layout was supplied; the check keeps them
                // from touching views in that case.
                if (MiniPlayerController.this.playerLayout != null) {
                    PlaylistSource.PlayerState playerState = (PlaylistSource.PlayerState)intent.getSerializableExtra("player_state");
                    // Only the Pause state counts as paused; every other PlayerState value is
                    // treated as playing when the icons are chosen.
                    MiniPlayerController.this.isPaused = playerState == PlaylistSource.PlayerState.Pause;
                    MiniPlayerController.this.updatePlayPauseIcons();
                }
            }
        };
        this.bufferReceiver = new BroadcastReceiver(){

            public void onReceive(Context context, Intent intent) {
                if (MiniPlayerController.this.playerLayout != null) {
                    // A missing extra defaults to 0, and the value is applied unchanged as the
                    // secondary progress of both bars.
                    int bufferProgress = intent.getIntExtra("player_buffer_progress", 0);
                    MiniPlayerController.this.durationSeekBar.setSecondaryProgress(bufferProgress);
                    MiniPlayerController.this.topSeekBar.setSecondaryProgress(bufferProgress);
                }
            }
        };
        this.metadataReceiver = new BroadcastReceiver(){

            public void onReceive(Context context, Intent intent) {
                MiniPlayerController.this.radioMetadata = intent.getStringExtra("radioMetadata");
                // Non-empty metadata replaces both titles in capitalised form; null or empty
                // metadata clears only the large title, so the small title keeps its previous
                // text.
                if (MiniPlayerController.this.radioMetadata != null && !MiniPlayerController.this.radioMetadata.isEmpty()) {
                    MiniPlayerController.this.titleView.setText(AppUtils.capitalizeWords(MiniPlayerController.this.radioMetadata));
                    MiniPlayerController.this.smallTitleView.setText(AppUtils.capitalizeWords(MiniPlayerController.this.radioMetadata));
                } else {
                    MiniPlayerController.this.titleView.setText("");
                }
            }
        };
        this.networkReceiver = new BroadcastReceiver(){

            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as 0. Any state other than DISCONNECTED asks the sync
                // manager to refresh and prints and swallows a failure; a disconnect shows a toast
                // and stops the spinner.
                if (intent.getIntExtra("network_state", 0) != NetworkState.DISCONNECTED) {
                    try {
                        DataHolder.getSyncManager().refreshIfStale();
                    }
                    catch (Exception exception) {
                        ThrowableExtension.printStackTrace(exception);
                    }
                    return;
                }
                AppUtils.showToast(MiniPlayerController.this.activity, MiniPlayerController.this.activity.getString(R.string.MainPage_NoInternetConnetion));
                MiniPlayerController.this.stopPreloader();
            }
        };
        this.dataSourceReceiver = new BroadcastReceiver(){

            public void onReceive(Context context, Intent intent) {
                // Needs both a bound service and a current song, because updatePlayerInfo
                // dereferences both without checks.
                if (MiniPlayerController.this.getMusicService() != null && DataHolder.getCurrentSong() != null) {
                    MiniPlayerController.this.updatePlayerInfo();
                }
            }
        };
        this.preloaderHideReceiver = new BroadcastReceiver(){

            public void onReceive(Context context, Intent intent) {
                MiniPlayerController.this.stopPreloader();
            }
        };
        this.hideMiniPlayerReceiver = new BroadcastReceiver(){

            public void onReceive(Context context, Intent intent) {
                // Collapses only from the expanded state; collapsePanel may still swallow the
                // request if skipCollapse is set.
                if (MiniPlayerController.this.playerExpanded) {
                    MiniPlayerController.this.collapsePanel();
                }
            }
        };
        this.openPlayerReceiver = new BroadcastReceiver(){

            public void onReceive(Context context, Intent intent) {
                // showMiniPlayer runs first so a hidden panel is put back to collapsed and made
                // visible before the expand is requested.
                MiniPlayerController.this.showMiniPlayer();
                MiniPlayerController.this.expandPanel();
            }
        };
        this.showPreloaderReceiver = new BroadcastReceiver(){

            public void onReceive(Context context, Intent intent) {
                MiniPlayerController.this.startPreloaderAnimation();
            }
        };
        this.positionReceiver = new BroadcastReceiver(){

            public void onReceive(Context context, Intent intent) {
                // Percent is position over song duration times 100, e.g. 30000 of 120000 gives
                // 25.0 and bar progress 25. A zero duration gives NaN for position 0 (cast to 0)
                // or Infinity otherwise (cast to Integer.MAX_VALUE).
                if (MiniPlayerController.this.playerLayout != null && DataHolder.getCurrentSong() != null && MiniPlayerController.this.getMusicService() != null) {
                    long position = intent.getLongExtra("player_position_value", 0L);
                    float percent = (float)position / DataHolder.getCurrentSong().getDurationInSong().longValue() * 100.0f;
                    // Radio items skip the progress and time updates but still fall through to the
                    // spinner check and the icon refresh below.
                    if (DataHolder.getCurrentSong().getType() != PlaylistSource.MediaType.Radio) {
                        MiniPlayerController.this.durationSeekBar.setProgress((int)percent);
                        MiniPlayerController.this.topSeekBar.setProgress((int)percent);
                        MiniPlayerController.this.progressTimeView.setText(AppUtils.formatTrackTime(position));
                    }
                    // The service reaching Player.STATE_READY ends the loading spinner, so
                    // position ticks also clear it if no hide broadcast arrives.
                    if (MiniPlayerController.this.getMusicService().getPlaybackState() == Player.STATE_READY) {
                        MiniPlayerController.this.stopPreloader();
                    }
                    // Rereads the pause state from the service on each tick so optimistic changes
                    // made by togglePlayback get corrected.
                    MiniPlayerController.this.isPaused = MiniPlayerController.this.getMusicService().isPaused();
                    MiniPlayerController.this.updatePlayPauseIcons();
                }
            }
        };

        // The fields are only stored here; view lookups wait for initViews.
        this.activity = (Activity)context;
        this.playerLayout = playerLayout;
        this.centerLayout = centerLayout;
        this.imageLoader = imageLoader;
        this.containerLayout = containerLayout;
        this.appPreferences = new Preferences(context);
        this.appPreferences.getAdmobEnable();
    }

    /**
     * Paused shows play icons; playing radio shows stop icons; playing anything else shows pause
     * icons. Nothing changes before views are bound or when no current song is set, and
     * smallPlayButton is assumed bound whenever stopPlayButton is.
     */
    private void updatePlayPauseIcons() {
        if (this.stopPlayButton != null && DataHolder.getCurrentSong() != null) {
            if (this.isPaused) {
                this.stopPlayButton.setImageDrawable(this.playCircledDrawable);
                this.smallPlayButton.setImageDrawable(this.playWhiteDrawable);
            } else {
                switch (DataHolder.getCurrentSong().getType()) {
                    case Radio: {
                        this.stopPlayButton.setImageDrawable(this.stopCircledDrawable);
                        this.smallPlayButton.setImageDrawable(this.stopWhiteDrawable);
                        break;
                    }
                    default: {
                        this.stopPlayButton.setImageDrawable(this.pauseDrawable);
                        this.smallPlayButton.setImageDrawable(this.pauseWhiteDrawable);
                    }
                }
            }
        }
    }

    /**
     * Returns the activity passed to the constructor.
     */
    private Activity getActivity() {
        return this.activity;
    }

    /**
     * The activity must be a BaseActivity or the cast throws; several callers check the result for
     * null before use.
     */
    private MusicService getMusicService() {
        return ((BaseActivity)this.getActivity()).getMusicService();
    }

    /**
     * The B pair is the spinner shown while the player is expanded.
     */
    private void hidePreloaderB() {
        this.preloaderIconB.setVisibility(View.INVISIBLE);
        this.preloaderLineB.setVisibility(View.INVISIBLE);
    }

    /**
     * The A pair is the spinner shown while the player is collapsed.
     */
    private void hidePreloaderA() {
        this.preloaderIcon.setVisibility(View.INVISIBLE);
        this.preloaderLine.setVisibility(View.INVISIBLE);
    }

    /**
     * Expanding enables seeking, fades the small play button out and the playlist and menu buttons
     * in, shows both time labels and moves a running spinner to the B pair. Collapsing reverses
     * this and also removes the now-playing fragment. Any exception is printed and swallowed so a
     * panel state callback cannot crash the UI.
     */
    private void setExpanded(boolean expanded) {
        try {
            if (expanded) {
                this.durationSeekBar.setEnabled(true);
                this.playerExpanded = true;
                // Clears any touch listener on the playlists button so its click listener from
                // setupListeners receives taps in the expanded state.
                this.playlistsButton.setOnTouchListener(null);
                this.smallPlayButton.setAlpha(0.0f);
                this.playlistsButton.setAlpha(1.0f);
                this.smallMenuButton.setAlpha(1.0f);
                this.durationTimeView.setVisibility(View.VISIBLE);
                this.progressTimeView.setVisibility(View.VISIBLE);
                this.hidePreloaderA();
                if (!this.preloaderHidden) {
                    this.showPreloaderB();
                }
            } else {
                this.hidePreloaderB();
                if (!this.preloaderHidden) {
                    this.showPreloaderA();
                }
                this.durationSeekBar.setEnabled(false);
                this.smallPlayButton.setAlpha(1.0f);
                this.playlistsButton.setAlpha(0.0f);
                this.smallMenuButton.setAlpha(0.0f);
                this.playerExpanded = false;
                this.removeNowPlayingFragment();
            }
            this.pendingState = null;
            // The keyboard is hidden on every settled state change, expanded or collapsed.
            AppUtils.hideKeyboard(this.activity);
        }
        catch (Exception exception) {
            ThrowableExtension.printStackTrace(exception);
        }
    }

    /**
     * f is the slide offset from 0 (collapsed) to 1 (expanded): full-player views fade in with f
     * while the header fades out with 1 − f. At f = 0.95, 1 − f = 0.05 < 0.1, so the header is
     * hidden and the track number shown; at f = 0.5 the header stays visible.
     */
    private void applySlideOffset(float f) {
        this.progressTimeView.setAlpha(f);
        this.durationTimeView.setAlpha(f);
        this.durationSeekBar.setAlpha(f);
        this.headerLayout.setAlpha(1.0f - f);
        this.blurredCoverImage.setAlpha(f);
        this.coverImage.setAlpha(f);
        this.trackNumberView.setAlpha(f);
        if (1.0f - f < 0.1) {
            this.headerLayout.setVisibility(View.INVISIBLE);
            this.trackNumberView.setVisibility(View.VISIBLE);
        } else {
            this.headerLayout.setVisibility(View.VISIBLE);
            this.trackNumberView.setVisibility(View.INVISIBLE);
        }
    }

    private void skipToNext() {
        // The next button's alpha serves as the enable gate; updatePlayerInfo sets it to 1. The
        // service is not null-checked here, and isPaused is cleared on the expectation that the
        // new track starts playing.
        if (this.nextButton.getAlpha() >= 1.0f) {
            this.getMusicService().playNext(true);
            if (this.isPaused) {
                this.isPaused = false;
            }
        }
    }

    private void skipToPrevious() {
        // Gated on the next button's alpha as well, and additionally on the service being bound.
        if (this.nextButton.getAlpha() >= 1.0f && this.getMusicService() != null) {
            this.getMusicService().playPrevious();
            if (this.isPaused) {
                this.isPaused = false;
            }
        }
    }

    private void showPreloaderB() {
        this.preloaderIconB.setVisibility(View.VISIBLE);
        this.preloaderLineB.setVisibility(View.VISIBLE);
    }

    private void showPreloaderA() {
        this.preloaderIcon.setVisibility(View.VISIBLE);
        this.preloaderLine.setVisibility(View.VISIBLE);
    }

    private void togglePlayback() {
        // Taps are ignored while the expanded player shows a spinner. isPaused flips before the
        // service call; later play-state and position broadcasts overwrite it with the service's
        // own state.
        if (this.playerExpanded && !this.preloaderHidden) {
            return;
        }
        MusicService musicService = this.getMusicService();
        if (musicService == null) {
            return;
        }
        if (this.isPaused) {
            this.isPaused = false;
            musicService.resume();
        } else {
            this.isPaused = true;
            musicService.stopPlayback(true, true);
        }
    }

    /**
     * Cycles None to All (repeat icon, blue), All to One (repeat_one icon, blue), and One to None
     * (repeat icon, gray), then sends the new mode to the service.
     */
    private void cycleRepeatMode(ImageButton imageButton) {
        switch (this.repeatMode) {
            case None: {
                this.repeatMode = PlaylistSource.RepeatMode.All;
                imageButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.repeat));
                AppUtils.tintDrawable(imageButton.getDrawable(), this.activity.getString(R.string.base_blue_color));
                break;
            }
            case One: {
                this.repeatMode = PlaylistSource.RepeatMode.None;
                imageButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.repeat));
                AppUtils.tintDrawable(imageButton.getDrawable(), this.activity.getString(R.string.default_gray_color));
                break;
            }
            case All: {
                this.repeatMode = PlaylistSource.RepeatMode.One;
                imageButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.repeat_one));
                AppUtils.tintDrawable(imageButton.getDrawable(), this.activity.getString(R.string.base_blue_color));
            }
        }
        // The service is dereferenced without a null check, so this call assumes it is bound.
        this.getMusicService().setRepeatMode(this.repeatMode);
    }

    /**
     * Flips the local shuffle flag, tints the icon blue for on and gray for off, and sends the new
     * value to the service.
     */
    private void toggleShuffle(ImageButton imageButton) {
        if (this.shuffleEnabled) {
            this.shuffleEnabled = false;
            imageButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.shuffle));
            AppUtils.tintDrawable(imageButton.getDrawable(), this.activity.getString(R.string.default_gray_color));
        } else {
            this.shuffleEnabled = true;
            imageButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.shuffle));
            AppUtils.tintDrawable(imageButton.getDrawable(), this.activity.getString(R.string.base_blue_color));
        }
        this.getMusicService().setShuffle(this.shuffleEnabled);
    }

    /**
     * Registers ten receivers with LocalBroadcastManager, so only in-process broadcasts reach
     * them; each must be matched by unregisterReceivers. The remove-player receiver has its own
     * pair of methods.
     */
    public void registerReceivers() {
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.hideMiniPlayerReceiver, new IntentFilter("tab_selected_hide_mini_player"));
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.metadataReceiver, new IntentFilter("radio_metadata_action"));
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.openPlayerReceiver, new IntentFilter("open_player_action_occurred"));
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.dataSourceReceiver, new IntentFilter("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.preloaderHideReceiver, new IntentFilter("hide_preloader_action"));
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.showPreloaderReceiver, new IntentFilter("show_preloader_action"));
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.playStateReceiver, new IntentFilter("play_state_changed"));
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.positionReceiver, new IntentFilter("duration_position_changed"));
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.bufferReceiver, new IntentFilter("buffer_progress_changed"));
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.networkReceiver, new IntentFilter("network_state_changed"));
    }

    /**
     * A pending skipCollapse is consumed here, so exactly one collapse request is dropped after an
     * action that set it.
     */
    public void collapsePanel() {
        if (this.skipCollapse) {
            this.skipCollapse = false;
        } else {
            this.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * State changes are reported back through onPanelStateChanged, which calls setExpanded(true)
     * once the panel settles.
     */
    public void expandPanel() {
        this.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Unregisters the same ten receivers and also cancels any pending spinner frame so the spinner
     * runnable stops.
     */
    public void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.hideMiniPlayerReceiver);
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.metadataReceiver);
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.openPlayerReceiver);
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.dataSourceReceiver);
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.showPreloaderReceiver);
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.preloaderHideReceiver);
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.playStateReceiver);
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.positionReceiver);
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.bufferReceiver);
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.networkReceiver);
        if (this.handler != null && this.rotationTask != null) {
            this.handler.removeCallbacks(this.rotationTask);
        }
    }

    /**
     * The activity must be a MainActivity for the fragment transaction; the reference is cleared
     * afterwards so a second call does nothing.
     */
    public void removeNowPlayingFragment() {
        if (this.tracksFragment != null) {
            ((MainActivity)this.activity).getSupportFragmentManager().beginTransaction().remove(this.tracksFragment).commit();
            this.tracksFragment = null;
        }
    }

    /**
     * Cancels the spinner frames, restores full seek-bar opacity when expanded, hides both spinner
     * sets, re-enables the seek bar and marks the spinner hidden. The spinner views are
     * dereferenced, so initViews must have run.
     */
    public void stopPreloader() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this.rotationTask);
        }
        if (this.durationSeekBar != null && this.playerExpanded) {
            this.durationSeekBar.setAlpha(1.0f);
        }
        this.hidePreloaderA();
        this.hidePreloaderB();
        if (this.durationSeekBar != null) {
            this.durationSeekBar.setEnabled(true);
        }
        this.preloaderHidden = true;
    }

    /**
     * Binds every view, sizes the centre frame and the cover from the screen size, loads the
     * play-state drawables, creates the handler and spinner task, registers as the panel listener
     * and loads a banner; must run before setupListeners and before receivers fire.
     */
    public void initViews() {
        this.screenHeight = AppUtils.getScreenHeight(this.activity.getWindowManager());
        int offset = AppUtils.getPlayerHeightOffset(this.getActivity());
        this.headerLayout = (RelativeLayout)this.playerLayout.findViewById(R.id.player_header_layout);
        this.screenWidth = AppUtils.getScreenWidth(this.activity.getWindowManager());
        float heightDp = AppUtils.pxToDp(this.screenHeight, this.getActivity());
        this.smallPlayButton = (ImageButton)this.playerLayout.findViewById(R.id.smallPlayButton);
        this.slideDownIcon = (ImageView)this.playerLayout.findViewById(R.id.player_slide_down);
        // The bitmap cast requires the icon's drawable to be a BitmapDrawable; the same applies to
        // the other shadowed icons below.
        this.slideDownIcon.setImageBitmap(ImageLoader.addShadow(((BitmapDrawable)this.slideDownIcon.getDrawable()).getBitmap()));
        this.trackNumberView = (TextView)this.playerLayout.findViewById(R.id.player_track_number);
        this.trackNumberView.setAlpha(0.0f);
        this.trackNumberView.setVisibility(View.INVISIBLE);
        this.smallTitleView = (TextView)this.playerLayout.findViewById(R.id.small_title_view);
        this.smallCoverButton = (ImageButton)this.playerLayout.findViewById(R.id.smallCoverImageView);
        this.progressTimeView = (TextView)this.playerLayout.findViewById(R.id.trackProgressTimeView);
        this.durationTimeView = (TextView)this.playerLayout.findViewById(R.id.trackDurationTimeView);
        this.hideIcon = (ImageView)this.playerLayout.findViewById(R.id.icon_hide_small_player);
        this.footerContainer = (LinearLayout)this.playerLayout.findViewById(R.id.footer_container);
        // Available height in dp, e.g. 1920 px at density 3 is 640 dp; minus an offset of 66 that
        // leaves 574 dp, converted back to 1722 px below.
        int availableHeight = (int)heightDp - offset;
        // Below KitKat the status bar height, converted to dp, is subtracted as well, e.g. 72 px
        // at density 3 takes off 24 dp more.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = (int)AppUtils.pxToDp(AppUtils.getStatusBarHeight(this.getActivity()), this.getActivity());
            availableHeight -= statusBarHeight;
        }
        FrameLayout frameLayout = (FrameLayout)this.containerLayout.findViewById(R.id.centerFrame);
        ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
        // Converts the dp value back to pixels for the layout height.
        layoutParams.height = (int)AppUtils.dpToPx((float)availableHeight, this.getActivity());
        frameLayout.setLayoutParams(layoutParams);
        this.coverImage = (ImageView)this.playerLayout.findViewById(R.id.playerCoverImage);
        this.blurredCoverImage = (ImageView)this.playerLayout.findViewById(R.id.playerCoverImageBlured);
        // The blurred and sharp covers start fully transparent; applySlideOffset fades them in as
        // the panel opens.
        this.blurredCoverImage.setAlpha(0.0f);
        FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(this.coverImage.getLayoutParams());
        // Square cover at half the screen width, e.g. 540×540 on a 1080 px wide screen, centred.
        coverParams.width = this.screenWidth / 2;
        coverParams.height = coverParams.width;
        coverParams.gravity = Gravity.CENTER;
        this.coverImage.setLayoutParams(coverParams);
        this.coverImage.setAlpha(0.0f);
        this.nextButton = (ImageButton)this.playerLayout.findViewById(R.id.nexImageBtn);
        this.prevButton = (ImageButton)this.playerLayout.findViewById(R.id.prevImageBtn);
        this.addToPlaylistButton = (ImageButton)this.playerLayout.findViewById(R.id.playr_add_to_playlist);
        this.titleView = (TextView)this.playerLayout.findViewById(R.id.playr_title);
        this.durationSeekBar = (MySeekBar)this.playerLayout.findViewById(R.id.playerDurationSeekBar);
        this.topSeekBar = (MySeekBar)this.playerLayout.findViewById(R.id.playerDurationSeekBarTop);
        AppUtils.tintDrawable(this.durationSeekBar.getSeekBarThumb(), this.activity.getString(R.string.base_blue_color));
        // Returning true consumes every touch, so the top bar only displays progress and cannot be
        // dragged.
        this.topSeekBar.setOnTouchListener(new View.OnTouchListener(){

            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Only acts in the expanded state, and collapsePanel may still swallow one request.
        this.slideDownIcon.setOnClickListener(view -> {
            if (this.playerExpanded) {
                this.collapsePanel();
            }
        });
        this.hideIcon.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                // Sends the removal broadcast and removes the player directly; removePlayer posts
                // its work to the main looper, so it runs asynchronously.
                LocalBroadcastManager.getInstance(MiniPlayerController.this.getActivity()).sendBroadcast(new Intent("remove_player_event_occured"));
                MiniPlayerController.this.removePlayer();
                // After 100 ms the layout is checked again, and removePlayer runs once more if the
                // player is still visible.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        if (MiniPlayerController.this.playerLayout.getVisibility() == View.VISIBLE) {
                            MiniPlayerController.this.removePlayer();
                        }
                    }
                }, 100L);
            }
        });
        this.bannerArea = (LinearLayout)this.playerLayout.findViewById(R.id.banner_area);
        // The seek bar starts invisible and disabled, matching the collapsed state until the panel
        // expands.
        this.durationSeekBar.setAlpha(0.0f);
        this.durationSeekBar.setEnabled(false);
        this.playlistsButton = (ImageButton)this.playerLayout.findViewById(R.id.open_playlists_player_button);
        this.playlistsButton.setAlpha(0.0f);
        this.playlistsButton.setImageBitmap(ImageLoader.addShadow(((BitmapDrawable)this.playlistsButton.getDrawable()).getBitmap()));
        this.smallMenuButton = (ImageButton)this.playerLayout.findViewById(R.id.small_menu_button);
        this.smallMenuButton.setAlpha(0.0f);
        this.stopPlayButton = (ImageButton)this.playerLayout.findViewById(R.id.stopPlayBtn);
        this.repeatButton = (ImageButton)this.playerLayout.findViewById(R.id.repeatImageBtn);
        this.shuffleButton = (ImageButton)this.playerLayout.findViewById(R.id.shuffleImageBtn);
        this.preloaderIcon = (ImageView)this.playerLayout.findViewById(R.id.icon_preloader);
        this.preloaderLine = (ImageView)this.playerLayout.findViewById(R.id.icon_preloader_line);
        this.preloaderIconB = (ImageView)this.playerLayout.findViewById(R.id.icon_preloader_b);
        this.preloaderLineB = (ImageView)this.playerLayout.findViewById(R.id.icon_preloader_line_b);
        ((LinearLayout)this.playerLayout.findViewById(R.id.buttons_area_linear_layout)).setOnClickListener(new EmptyClickListener());
        ((LinearLayout)this.playerLayout.findViewById(R.id.menu_bar_layout)).setOnClickListener(view -> {});
        AppUtils.tintDrawable(this.addToPlaylistButton.getDrawable(), this.activity.getString(R.string.light_gray_color));
        AppUtils.tintDrawable(this.smallMenuButton.getDrawable(), this.activity.getString(R.string.light_gray_color));
        // These drawables are loaded once here and reused by updatePlayPauseIcons on every state
        // change.
        this.pauseDrawable = ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.pause, null);
        this.pauseWhiteDrawable = ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.pause_white, null);
        this.playWhiteDrawable = ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.play_white, null);
        this.playCircledDrawable = ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.play_circled, null);
        this.stopCircledDrawable = ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.stop_circled, null);
        this.stopWhiteDrawable = ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.stop_white, null);
        this.handler = new Handler();
        // A one-element array gives the runnable a mutable counter, since the captured local
        // itself must stay effectively final.
        int[] rotationStep = new int[]{0};
        // Spins the preloader lines a few degrees every 10 ms.
        if (this.rotationTask == null) {
            // Spins the preloader lines a few degrees every 10 ms.
            this.rotationTask = new Runnable(){

                @Override
                public void run() {
                    // Steps run from 0 to 90, giving angles 0 to 360 in 4° steps: at step 91 the
                    // counter resets to 0, so a full turn takes about 91 frames, roughly 0.9 s.
                    if (rotationStep[0] > 90) {
                        rotationStep[0] = 0;
                    }
                    MiniPlayerController.this.preloaderLine.setRotation(rotationStep[0] * 4);
                    MiniPlayerController.this.preloaderLineB.setRotation(rotationStep[0] * 4);
                    ++rotationStep[0];
                    // Posts through the current handler field, so the chain keeps running on
                    // whichever handler initViews created last.
                    MiniPlayerController.this.handler.postDelayed(this, 10L);
                }
            };
        }
        this.ringtoneIcon = (ImageView)this.playerLayout.findViewById(R.id.player_get_this_ringtone);
        this.videoIcon = (ImageView)this.playerLayout.findViewById(R.id.player_watch_this_video);
        this.lyricsIcon = (ImageView)this.playerLayout.findViewById(R.id.player_get_song_lyrics);
        // Each optional icon is shown and wired only when its flag is on; the ringtone icon is
        // hidden otherwise, while the video and lyrics icons keep their layout visibility when
        // their flags are off.
        if (DataHolder.isRingtoneButtonEnabled(this.getActivity())) {
            this.ringtoneIcon.setVisibility(View.VISIBLE);
            this.ringtoneIcon.setOnClickListener(new GetRingtoneClickListener());
            this.ringtoneIcon.setImageBitmap(ImageLoader.addShadow(((BitmapDrawable)this.ringtoneIcon.getDrawable()).getBitmap()));
        } else {
            this.ringtoneIcon.setVisibility(View.INVISIBLE);
        }
        if (DataHolder.isWatchVideoButtonEnabled(this.getActivity())) {
            this.videoIcon.setVisibility(View.VISIBLE);
            this.videoIcon.setOnClickListener(new WatchVideoClickListener());
            this.videoIcon.setImageBitmap(ImageLoader.addShadow(((BitmapDrawable)this.videoIcon.getDrawable()).getBitmap()));
        }
        if (DataHolder.isFindLyricButtonEnabled(this.getActivity())) {
            this.lyricsIcon.setVisibility(View.VISIBLE);
            this.lyricsIcon.setOnClickListener(new FindLyricsClickListener());
            this.lyricsIcon.setImageBitmap(ImageLoader.addShadow(((BitmapDrawable)this.lyricsIcon.getDrawable()).getBitmap()));
        }
        // Registers this object for slide and state callbacks, which drive applySlideOffset and
        // setExpanded.
        this.slidingLayout = (SlidingUpPanelLayout)this.containerLayout.findViewById(R.id.sliding_layout_id);
        this.slidingLayout.addPanelSlideListener(this);
        // A banner is loaded only when the banner preference is 1; an ad-enable value of 1 selects
        // the AdView banner, 0 selects the StartAppSDK banner, and any other value loads none.
        int admobEnable = this.appPreferences.getAdmobEnable();
        if (this.appPreferences.getBannerAdsShow() == 1) {
            if (admobEnable == 1) {
                this.loadAdBanner();
            } else if (admobEnable == 0) {
                this.loadStartAppBanner();
            }
        }
    }

    /**
     * Creates a 50-dp-high banner with the placement id stored in preferences, adds it to the
     * banner area, and then loads it.
     */
    private void loadAdBanner() {
        AdView adView = new AdView(this.getActivity(), this.appPreferences.getFbban(), AdSize.BANNER_HEIGHT_50);
        this.bannerArea.addView(adView);
        adView.loadAd();
    }

    /**
     * Initialises the SDK with the app id from resources and disables its automatic interstitials
     * and splash before adding a banner to the banner area; load failures are only logged.
     */
    private void loadStartAppBanner() {
        StartAppSDK.init(this.getActivity(), this.getActivity().getString(R.string.startapp_app_id), false);
        StartAppAd.disableAutoInterstitial();
        StartAppAd.disableSplash();
        Banner banner = new Banner(this.getActivity(), new BannerListener(){

            public void onFailedToReceiveAd(View view) {
                Log.e("MainActivityBanner", "Banner Error");
            }

            public void onReceiveAd(View view) {
            }

            public void onClick(View view) {
            }
        });
        this.bannerArea.addView(banner);
    }

    /**
     * Does nothing unless initViews has already bound the playlists button and seek bar; the other
     * buttons are assumed bound along with them.
     */
    public void setupListeners() {
        if (this.playlistsButton != null && this.durationSeekBar != null) {
            this.playlistsButton.setOnClickListener(new View.OnClickListener(){

                public void onClick(View view) {
                    if (MiniPlayerController.this.playerExpanded) {
                        // Marks the next collapse as skipped before opening the playlist screen;
                        // taps in the collapsed state are ignored.
                        MiniPlayerController.this.skipCollapse = true;
                        SongActions.openInnerPlaylist(MiniPlayerController.this.getActivity());
                    }
                }
            });
            this.durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Preview while dragging: duration × progress / 100, e.g. duration 200000 at
                    // progress 40 gives 80000, formatted into the elapsed label.
                    if (MiniPlayerController.this.seeking && MiniPlayerController.this.playerExpanded && DataHolder.getCurrentSong() != null) {
                        int seekTime = (int)((float)DataHolder.getCurrentSong().getDurationInSong().longValue() * progress / 100.0f);
                        MiniPlayerController.this.progressTimeView.setText(AppUtils.formatTrackTime(seekTime));
                    }
                    // Every progress change, from the user or from broadcasts, also refreshes both
                    // bars' secondary progress from the service's buffered position.
                    if (MiniPlayerController.this.getMusicService() != null && MiniPlayerController.this.durationSeekBar != null && MiniPlayerController.this.topSeekBar != null) {
                        int bufferProgress = MiniPlayerController.this.getMusicService().getBufferedPosition();
                        MiniPlayerController.this.durationSeekBar.setSecondaryProgress(bufferProgress);
                        MiniPlayerController.this.topSeekBar.setSecondaryProgress(bufferProgress);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // A drag only counts as seeking when no spinner is showing, so the preview
                    // stays off while loading.
                    if (MiniPlayerController.this.preloaderHidden) {
                        MiniPlayerController.this.seeking = true;
                    }
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (DataHolder.getCurrentSong() != null && MiniPlayerController.this.playerExpanded) {
                        MiniPlayerController.this.seeking = false;
                        // The seek target is duration × progress / 100 in long arithmetic, e.g.
                        // 200000 × 40 / 100 = 80000; the multiplication happens before the
                        // division, so only the final result is truncated.
                        MiniPlayerController.this.getMusicService().seekTo(DataHolder.getCurrentSong().getDurationInSong().longValue() * seekBar.getProgress() / 100L);
                    }
                }
            });
            this.smallMenuButton.setOnClickListener(new View.OnClickListener(){

                public void onClick(View view) {
                    // Items are added with ids 1 to 6, which the click switch below handles; the
                    // fourth add argument sets display order, so lyrics (order 5) sits before
                    // video (order 6) despite being added later.
                    PopupMenu popupMenu = new PopupMenu(MiniPlayerController.this.getActivity(), view);
                    MenuInflater menuInflater = popupMenu.getMenuInflater();
                    Song song = DataHolder.getCurrentSong();
                    // The track and uploader page items appear only for SoundCloudSong items when
                    // the company-ad button flag is on; the Local check can never reject such an
                    // item.
                    if (!song.getType().equals(PlaylistSource.MediaType.Local) && song.getType().equals(PlaylistSource.MediaType.SoundCloudSong) && DataHolder.isCompanyAdButtonEnabled(MiniPlayerController.this.getActivity())) {
                        popupMenu.getMenu().add(1, 1, 2, R.string.Button_GoToTrackPage);
                        popupMenu.getMenu().add(1, 2, 3, R.string.Button_GoToUserPage);
                    }
                    if (DataHolder.isRingtoneButtonEnabled(MiniPlayerController.this.getActivity())) {
                        popupMenu.getMenu().add(1, 3, 4, R.string.Button_GetThisRingtone);
                    }
                    if (DataHolder.isWatchVideoButtonEnabled(MiniPlayerController.this.getActivity())) {
                        popupMenu.getMenu().add(1, 5, 6, R.string.Button_WatchThisVideo);
                    }
                    if (DataHolder.isFindLyricButtonEnabled(MiniPlayerController.this.getActivity())) {
                        popupMenu.getMenu().add(1, 4, 5, R.string.Button_FindLyric);
                    }
                    popupMenu.getMenu().add(1, 6, 7, R.string.Button_HearMoreVersions);
                    // The menu resource is inflated after the dynamic items, adding its own
                    // entries to the same menu.
                    menuInflater.inflate(R.menu.menu_player_row, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Items 1 to 5 set skipCollapse before opening another screen. Item 6
                            // collapses an expanded player and broadcasts a search request with
                            // the title lower-cased and then capitalised, at tab index 0. Every
                            // item returns false.
                            switch (menuItem.getItemId()) {
                                case 1: {
                                    MiniPlayerController.this.skipCollapse = true;
                                    SongActions.openWebview(MiniPlayerController.this.getActivity(), song.getSongUrl(), "");
                                    break;
                                }
                                case 2: {
                                    MiniPlayerController.this.skipCollapse = true;
                                    SongActions.openWebview(MiniPlayerController.this.getActivity(), song.getUploaderUrl(), "");
                                    break;
                                }
                                case 3: {
                                    MiniPlayerController.this.skipCollapse = true;
                                    SongActions.openSongSearch(song, MiniPlayerController.this.getActivity());
                                    break;
                                }
                                case 4: {
                                    MiniPlayerController.this.skipCollapse = true;
                                    SongActions.openSongPage(song, MiniPlayerController.this.getActivity());
                                    break;
                                }
                                case 5: {
                                    MiniPlayerController.this.skipCollapse = true;
                                    SongActions.openSongPageAlt(song, MiniPlayerController.this.getActivity());
                                    break;
                                }
                                case 6: {
                                    if (MiniPlayerController.this.playerExpanded) {
                                        MiniPlayerController.this.collapsePanel();
                                    }
                                    Intent intent = new Intent("change_tab_search");
                                    intent.putExtra("term", AppUtils.capitalizeWords(song.getTitle().toLowerCase()));
                                    intent.putExtra("selectedIndex", 0);
                                    LocalBroadcastManager.getInstance(MiniPlayerController.this.getActivity()).sendBroadcast(intent);
                                }
                            }
                            return false;
                        }
                    });
                    popupMenu.show();
                }
            });
            // The small and large play buttons share togglePlayback, so both follow the same
            // spinner and pause rules.
            this.smallPlayButton.setOnClickListener(new View.OnClickListener(){

                public void onClick(View view) {
                    MiniPlayerController.this.togglePlayback();
                }
            });
            this.stopPlayButton.setOnClickListener(new View.OnClickListener(){

                public void onClick(View view) {
                    MiniPlayerController.this.togglePlayback();
                }
            });
            // Next and previous both depend on the next button's alpha, which updatePlayerInfo
            // sets to 1.
            this.nextButton.setOnClickListener(new View.OnClickListener(){

                public void onClick(View view) {
                    MiniPlayerController.this.skipToNext();
                }
            });
            this.prevButton.setOnClickListener(new View.OnClickListener(){

                public void onClick(View view) {
                    MiniPlayerController.this.skipToPrevious();
                }
            });
            // Both toggles pass their own button so the icon and tint change along with the mode.
            this.repeatButton.setOnClickListener(new View.OnClickListener(){

                public void onClick(View view) {
                    MiniPlayerController.this.cycleRepeatMode(MiniPlayerController.this.repeatButton);
                }
            });
            this.shuffleButton.setOnClickListener(new View.OnClickListener(){

                public void onClick(View view) {
                    MiniPlayerController.this.toggleShuffle(MiniPlayerController.this.shuffleButton);
                }
            });
        }
    }

    /**
     * Does nothing when the play queue is null or empty. A hidden panel is restored to collapsed,
     * and the centre layout gets a bottom margin of player_offset while the player layout becomes
     * visible.
     */
    public void showMiniPlayer() {
        if (DataHolder.getPlayQueue() == null) {
            return;
        }
        if (DataHolder.getPlayQueue() != null && DataHolder.getPlayQueue().getTracks().size() == 0) {
            return;
        }
        if (this.slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            this.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.centerLayout.getLayoutParams();
        // Grouped as (params non-null and margin 0) or player invisible, so an invisible player is
        // re-shown even when the margin is already set.
        if (layoutParams != null && layoutParams.bottomMargin == 0 || this.playerLayout.getVisibility() == View.INVISIBLE) {
            layoutParams.bottomMargin = (int)this.getActivity().getResources().getDimension(R.dimen.player_offset);
            this.centerLayout.setLayoutParams(layoutParams);
            this.playerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forwarded on every drag frame, so the fade follows the finger continuously.
     */
    @Override
    public void onPanelSlide(View view, float f) {
        this.applySlideOffset(f);
    }

    /**
     * Only settled EXPANDED and COLLAPSED states switch modes; dragging and any other state leave
     * the current mode in place.
     */
    @Override
    public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            this.setExpanded(true);
        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            this.setExpanded(false);
        }
    }

    /**
     * Needs a current song and a bound service, since both are dereferenced without checks;
     * dataSourceReceiver checks both before calling. Refreshes times, progress, titles, covers,
     * the repeat and shuffle icons, the play state and the add-to-playlist action.
     */
    public void updatePlayerInfo() {
        this.showMiniPlayer();
        Song song = DataHolder.getCurrentSong();
        this.playerLayout.setAlpha(1.0f);
        Long duration = song.getDurationInSong();
        this.durationTimeView.setText(AppUtils.formatTrackTime(duration.longValue()));
        // The same percent formula as positionReceiver, e.g. position 45000 of duration 180000
        // gives progress 25; buffered progress is reset to 0 for the new source.
        float percent = (float)this.getMusicService().getCurrentPosition(false) / duration.longValue() * 100.0f;
        this.durationSeekBar.setProgress((int)percent);
        this.durationSeekBar.setSecondaryProgress(0);
        this.topSeekBar.setProgress((int)percent);
        this.topSeekBar.setSecondaryProgress(0);
        this.topSeekBar.setClickable(false);
        if (DataHolder.getPlayQueue() != null) {
            // Produces the song position, the localized "of" word and the queue size, e.g.
            // position 3 in a queue of 12 shows 3, the word, then 12.
            this.trackNumberView.setText(String.format("%s %s %s", song.getPosition(), this.getActivity().getResources().getString(R.string.PlayerPage_Of), DataHolder.getPlayQueue().getTracks().size()));
        }
        this.smallTitleView.setText(AppUtils.capitalizeWords(song.getClearTitle()));
        this.addToPlaylistButton.setImageDrawable(ContextCompat.getDrawable(this.getActivity(), R.drawable.add_to_playlist));
        this.titleView.setText(AppUtils.capitalizeWords(song.getClearTitle()));
        this.titleView.setSelected(true);
        String coverUrl = song.getCoverUrl();
        // Covers reload only when the URL tag changes, so repeated updates for the same song skip
        // image work. The large cover has its own tag check, and the repeat and shuffle state is
        // reread from the service only when the large image changes.
        if (this.smallCoverButton.getTag() == null || !this.smallCoverButton.getTag().equals(coverUrl)) {
            this.smallCoverButton.setTag(coverUrl);
            try {
                // Type ordinal 1 loads album art from the song's album id; all other types load
                // from the cover URL.
                if (song.getType().ordinal() == 1) {
                    this.imageLoader.displayLazyImage(AppUtils.albumArtUri(song.getAlbumId()).toString(), this.smallCoverButton, "");
                } else {
                    this.imageLoader.displayImage(coverUrl, this.smallCoverButton);
                }
                String bigImage = song.getBigImage();
                if (this.coverImage.getTag() == null || !this.coverImage.getTag().equals(bigImage)) {
                    this.coverImage.setTag(bigImage);
                    try {
                        if (song.getType().ordinal() == 1) {
                            this.imageLoader.displayLazyImage(AppUtils.albumArtUri(song.getAlbumId()).toString(), this.coverImage, "default_img.png");
                            this.imageLoader.displayBlurredCached(AppUtils.albumArtUri(song.getAlbumId()).toString(), this.blurredCoverImage, "cover_blur_default.jpg");
                        } else {
                            this.imageLoader.displayNetworkImage(bigImage, this.coverImage, "default_img.png");
                            this.imageLoader.displayImageWithFallback(bigImage, this.blurredCoverImage, "cover_blur_default.jpg");
                        }
                        this.repeatMode = this.getMusicService().getRepeatMode();
                        this.shuffleEnabled = this.getMusicService().isShuffle();
                    }
                    catch (Exception exception) {
                        ThrowableExtension.printStackTrace(exception);
                    }
                }
            }
            catch (OutOfMemoryError outOfMemoryError) {
                ThrowableExtension.printStackTrace(outOfMemoryError);
            }
            catch (Exception exception) {
                ThrowableExtension.printStackTrace(exception);
            }
        }
        // Ordinal 0 shows the plain repeat icon with its current tint, 1 shows repeat_one in blue,
        // and 2 shows repeat in blue.
        switch (this.repeatMode.ordinal()) {
            case 0: {
                this.repeatButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.repeat));
                break;
            }
            case 1: {
                this.repeatButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.repeat_one));
                AppUtils.tintDrawable(this.repeatButton.getDrawable(), this.activity.getString(R.string.base_blue_color));
                break;
            }
            case 2: {
                this.repeatButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.repeat));
                AppUtils.tintDrawable(this.repeatButton.getDrawable(), this.activity.getString(R.string.base_blue_color));
            }
        }
        if (this.shuffleEnabled) {
            this.shuffleButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.shuffle));
            AppUtils.tintDrawable(this.shuffleButton.getDrawable(), this.activity.getString(R.string.base_blue_color));
        } else {
            this.shuffleButton.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.shuffle));
            AppUtils.tintDrawable(this.shuffleButton.getDrawable(), this.activity.getString(R.string.default_gray_color));
        }
        // Syncs the pause flag from the service before choosing icons, so a new source never shows
        // stale play or pause icons.
        this.isPaused = this.getMusicService().isPaused();
        this.updatePlayPauseIcons();
        // The cast below requires the ringtone icon to sit in a FrameLayout; its right margin is
        // set to 70 dp.
        ViewGroup.LayoutParams layoutParams = this.ringtoneIcon.getLayoutParams();
        // The two time labels split the row with weight 0.5 each.
        this.durationSeekBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.progressTimeView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
        this.durationTimeView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
        // Full opacity here is what opens the gate in skipToNext and skipToPrevious.
        this.nextButton.setAlpha(1.0f);
        this.prevButton.setAlpha(1.0f);
        this.shuffleButton.setVisibility(View.VISIBLE);
        this.repeatButton.setVisibility(View.VISIBLE);
        this.playlistsButton.setVisibility(View.VISIBLE);
        ((FrameLayout.LayoutParams)layoutParams).rightMargin = AppUtils.dpToPx(70, this.getActivity());
        this.ringtoneIcon.setLayoutParams(layoutParams);
        // A new listener is set on each update; it reads the current song when tapped, not the
        // song captured here.
        this.addToPlaylistButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View view) {
                Song song = DataHolder.getCurrentSong();
                // Type ordinal 1 adds the song to a local playlist, ordinal 2 refreshes the track
                // list, and every other type opens the add-from-menu flow; only the playlist paths
                // set skipCollapse.
                switch (song.getType().ordinal()) {
                    case 1: {
                        MiniPlayerController.this.skipCollapse = true;
                        SongActions.addLocalSongToPlaylist(MiniPlayerController.this.getActivity(), song);
                        break;
                    }
                    case 2: {
                        SongActions.refreshTracks(MiniPlayerController.this.getActivity());
                        break;
                    }
                    default: {
                        MiniPlayerController.this.skipCollapse = true;
                        SongActions.addSongToPlaylistFromMenu(MiniPlayerController.this.getActivity(), song);
                    }
                }
            }
        });
    }

    /**
     * Kept separate from registerReceivers so the removal event can be received while the other
     * receivers are unregistered.
     */
    public void registerRemoveReceiver() {
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.removePlayerReceiver, new IntentFilter("remove_player_event_occured"));
    }

    /**
     * Posts the teardown to the main looper so it can be called from any thread; the work runs
     * later, not before this returns.
     */
    public void removePlayer() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable(){

            @Override
            public void run() {
                try {
                    // The current song is cleared first, so receivers that check for a song stop
                    // updating the views during teardown.
                    DataHolder.setCurrentSong(null);
                    MusicService musicService = MiniPlayerController.this.getMusicService();
                    // Playback is stopped only when the service reports it is playing; a paused
                    // service is left as it is.
                    if (musicService != null && musicService.isPlaying()) {
                        musicService.stopPlayback(true, false);
                        musicService.stop();
                    }
                    ViewGroup.LayoutParams layoutParams = MiniPlayerController.this.centerLayout.getLayoutParams();
                    // Grouped as (params non-null and margin not 0) or player visible; either case
                    // resets the margin to 0 and hides the player layout.
                    if (layoutParams != null && ((RelativeLayout.LayoutParams)layoutParams).bottomMargin != 0 || MiniPlayerController.this.playerLayout.getVisibility() == View.VISIBLE) {
                        ((RelativeLayout.LayoutParams)layoutParams).bottomMargin = 0;
                        MiniPlayerController.this.centerLayout.setLayoutParams(layoutParams);
                        MiniPlayerController.this.playerLayout.setVisibility(View.INVISIBLE);
                    }
                    MiniPlayerController.this.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    ((NotificationManager)MiniPlayerController.this.activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                    DataHolder.setPlayQueue(null);
                    if (MiniPlayerController.this.getMusicService() != null) {
                        MiniPlayerController.this.getMusicService().stopForeground(true);
                        AppUtils.sendWidgetUpdate(MiniPlayerController.this.getMusicService());
                    }
                }
                catch (Throwable throwable) {
                    // On any failure, messages and callbacks posted through this handler are
                    // removed, and the throwable is rethrown on the main thread.
                    mainHandler.removeCallbacksAndMessages(null);
                    throw throwable;
                }
            }
        });
    }

    /**
     * Removing before posting keeps only one frame chain running, however many show broadcasts
     * arrive. The seek bar is dimmed to 0.4 and disabled while expanded, and the spinner pair
     * matching the current mode is shown. The handler must exist, so initViews must have run.
     */
    public void startPreloaderAnimation() {
        this.handler.removeCallbacks(this.rotationTask);
        this.handler.postDelayed(this.rotationTask, 10L);
        if (this.durationSeekBar != null && this.playerExpanded) {
            this.durationSeekBar.setAlpha(0.4f);
        }
        if (this.playerExpanded) {
            this.showPreloaderB();
        } else {
            this.showPreloaderA();
        }
        this.preloaderHidden = false;
        this.durationSeekBar.setEnabled(false);
    }

    /**
     * Pairs with registerRemoveReceiver.
     */
    public void unregisterRemoveReceiver() {
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.removePlayerReceiver);
    }

    /**
     * Only marks the next collapse as skipped when the player is expanded; no other action is
     * taken on click.
     */
    class GetRingtoneClickListener
    implements View.OnClickListener {
        GetRingtoneClickListener() {
        }

        public void onClick(View view) {
            if (MiniPlayerController.this.playerExpanded) {
                MiniPlayerController.this.skipCollapse = true;
            }
        }
    }

    /**
     * When expanded, opens the song page for the current song and logs an analytics event; taps in
     * the collapsed state are ignored.
     */
    class FindLyricsClickListener
    implements View.OnClickListener {
        FindLyricsClickListener() {
        }

        public void onClick(View view) {
            if (MiniPlayerController.this.playerExpanded) {
                MiniPlayerController.this.skipCollapse = true;
                SongActions.openSongPage(DataHolder.getCurrentSong(), MiniPlayerController.this.getActivity());
                AppUtils.logEvent("", "Toneshub", "Find This Lyrics", "Player icon", MiniPlayerController.this.getActivity());
            }
        }
    }

    /**
     * When expanded, opens the alternate song page for the current song and sets skipCollapse so
     * the player stays open.
     */
    class WatchVideoClickListener
    implements View.OnClickListener {
        WatchVideoClickListener() {
        }

        public void onClick(View view) {
            if (MiniPlayerController.this.playerExpanded) {
                MiniPlayerController.this.skipCollapse = true;
                SongActions.openSongPageAlt(DataHolder.getCurrentSong(), MiniPlayerController.this.getActivity());
            }
        }
    }

    /**
     * Used to make a container clickable so taps on it are consumed and do not reach the views
     * beneath.
     */
    class EmptyClickListener
    implements View.OnClickListener {
        EmptyClickListener() {
        }

        public void onClick(View view) {
        }
    }
}
