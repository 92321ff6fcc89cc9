/*
 * Shows a splash screen that fetches ad and key settings for the app id, stores them in
 * Preferences, and then shows an interstitial or opens MainActivity. The Retrofit callback posts
 * code 0 through messageHandler on both success and failure, and handleMessage then runs
 * showAdOrProceed on the main thread. When getPermission is 1, showAdOrProceed loads an
 * InterstitialAd if getAdmobEnable is 1 or a StartAppAd if it is 0; otherwise it goes straight on.
 * Each ad path shows countdownDialog while loading and ends in openMainActivity when the ad closes
 * or fails.
 */
package com.jaltavik.musiccloud.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.jaltavik.musiccloud.MainActivity;
import com.jaltavik.musiccloud.appdata.DataHolder;
import com.music.mp3cloud.R;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.AdmobConfig;
import unnamed.ApiClients;
import unnamed.MusicApi;
import unnamed.Preferences;

public class SplashActivity extends AppCompatActivity {

    private Preferences appPreferences;
    private InterstitialAd interstitialAd;
    private AlertDialog countdownDialog;
    ProgressDialog loadingDialog;

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and network callbacks are handled there. Only code 0 is acted on. Other codes are
     * consumed and ignored.
     */
    final Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int code = bundle.getInt("message1");
            if (code == 0) {
                dismissLoadingDialog();
                showAdOrProceed();
            }
            return true;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        appPreferences = new Preferences(this);
        // Stores 0 through setCountSearchClicked on each launch, before any configuration arrives.
        appPreferences.setCountSearchClicked(0);
        // Built before the config request, so either ad path can show it as soon as it starts.
        createCountdownDialog();
        loadConfig("com.music.mp3cloud");
    }

    private void loadConfig(String appId) {
        Log.e("SplashActivity", "getConfig()---> : ");
        MusicApi service = ApiClients.getServicesRetrofit().create(MusicApi.class);

        service.getAdmobConfig(appId).enqueue(new Callback<AdmobConfig>() {
            @Override
            public void onResponse(Call<AdmobConfig> call, Response<AdmobConfig> response) {
                AdmobConfig result = response.body();

                if (result != null) {
                    // Values are stored in the order the config gives them. getYoutubeApiKey is
                    // written through setPermission, and showAdOrProceed later compares
                    // getPermission with 1. The second and first tags become the interstitial and
                    // banner ids read by getFbint and the banner code.
                    appPreferences.setAdmobEnable(result.getAdmobEnabled());
                    appPreferences.setFbint(result.getSecondTag());
                    appPreferences.setFbban(result.getFirstTag());
                    appPreferences.setPermission(result.getYoutubeApiKey());
                    appPreferences.setBannerAdsShow(result.getSmallAdSize());
                    appPreferences.setAdsSearchClicked(result.getThirdTag());
                    DataHolder.setSoundCloudKey(result.getTenthTag(),getApplicationContext());
                }
                // Preferences are written before the message, so showAdOrProceed reads the new
                // values. A reply without a body (e.g. HTTP 500) proceeds with the saved ones.
                sendStatusMessage(0);
            }

            @Override
            public void onFailure(Call<AdmobConfig> call, Throwable t) {
                // When the network fails, the app still proceeds, deciding with whatever
                // preferences were stored on an earlier launch.
                sendStatusMessage(0);
            }
        });
    }

    /**
     * Examples: permission 1 and enable 1 loads the InterstitialAd; permission 1 and enable 0
     * loads StartAppAd; permission 0 opens MainActivity at once. The values come from the
     * preferences written in loadConfig just before the message.
     */
    private void showAdOrProceed() {
        if (appPreferences.getPermission() == 1) {
            if (appPreferences.getAdmobEnable() == 1) {
                loadFacebookInterstitial();
            } else if (appPreferences.getAdmobEnable() == 0) {
                showStartAppAd();
            }
        } else {
            openMainActivity();
        }
    }

    /**
     * Initialises the SDK with the startapp_app_id string and turns off its automatic interstitial
     * and splash before loading. The ad is shown as soon as it is received. countdownDialog is
     * shown right after loadAd is called and hidden when the ad displays or fails to display.
     */
    private void showStartAppAd() {
        StartAppSDK.init(this, getString(R.string.startapp_app_id), false);
        StartAppAd.disableAutoInterstitial();
        StartAppAd.disableSplash();
        final StartAppAd startAppAd = new StartAppAd(this);
        startAppAd.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                startAppAd.showAd(new AdDisplayListener() {
                    @Override
                    public void adHidden(Ad ad) {
                        openMainActivity();
                    }

                    @Override
                    public void adDisplayed(Ad ad) {
                        hideCountdownDialog();
                    }

                    @Override
                    public void adClicked(Ad ad) {

                    }

                    @Override
                    public void adNotDisplayed(Ad ad) {
                        hideCountdownDialog();
                        openMainActivity();
                    }
                });
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                Log.e("StartActivity", "Failed to load ad with reason: " + ad.getErrorMessage());
                openMainActivity();
            }
        });
        showCountdownDialog();
    }

    /**
     * Puts the code in a Bundle under the key "message1", the key handleMessage reads. sendMessage
     * queues the message, so it is handled on a later pass of the main looper even when called
     * from the main thread.
     */
    public void sendStatusMessage(int code) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putInt("message1", code);
        message.setData(bundle);
        messageHandler.sendMessage(message);
    }

    /**
     * Skips a null dialog or one that is not showing.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * The intent uses the application context. finish removes the splash, so Back from
     * MainActivity does not return here.
     */
    private void openMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Any earlier InterstitialAd is destroyed before a new one is created with the placement id
     * from getFbint. The listener shows the ad as soon as it loads and opens MainActivity when the
     * ad is dismissed or fails.
     */
    private void loadFacebookInterstitial() {
        Log.e("SplashActivity", "loadFacebookInterstitialAds()---> : ");
        showCountdownDialog();
        if (interstitialAd != null)
            interstitialAd.destroy();

        interstitialAd = new InterstitialAd(this, appPreferences.getFbint());

        List<String> testDevicesIds = new ArrayList<>();
        testDevicesIds.add("TEST_DEVICE_ID_1");
        testDevicesIds.add("TEST_DEVICE_ID_2");
        testDevicesIds.add("TEST_DEVICE_ID_3");
        // The listed ids are registered as test devices before the ad is loaded.
        AdSettings.addTestDevices(testDevicesIds);

        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
                // Interstitial ad displayed callback
                Log.e("Facebook showed", ad.getPlacementId());
            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                // Interstitial dismissed callback
                openMainActivity();
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, AdError adError) {
                // Ad error callback
                Log.e("Facebook Error", adError.getErrorMessage());
                interstitialAd.destroy();
                hideCountdownDialog();
                openMainActivity();
            }


            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // Interstitial ad is loaded, show it
                hideCountdownDialog();
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
                // Ad impression logged callback
            }
        };
        interstitialAd.setAdListener(interstitialAdListener);

        // loadAd is called only after the listener is set, so onAdLoaded and onError reach it.
        interstitialAd.loadAd();
    }

    /**
     * Not cancelable, so Back and outside taps do not close it. The code dismisses it only in
     * hideCountdownDialog. The transparent window background leaves only the inflated view
     * visible.
     */
    private void createCountdownDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.view_dialog_countdown, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(view);

        countdownDialog = builder.create();
        countdownDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    private void showCountdownDialog() {
        if (countdownDialog != null)
            countdownDialog.show();
    }


    private void hideCountdownDialog() {
        // Dismisses only a dialog that exists and is showing, so repeated calls from several
        // callbacks do nothing.
        if (countdownDialog != null && countdownDialog.isShowing())
            countdownDialog.dismiss();
    }


}
