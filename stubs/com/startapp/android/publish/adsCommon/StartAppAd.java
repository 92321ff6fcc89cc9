// Stand-in for StartApp's StartAppAd. It never fills: loadAd() reports onFailedToReceiveAd on the main looper,
// and showAd() shows nothing.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public StartAppAd(Context context) {
    }

    /** The stand-in shows no automatic interstitial anyway. */
    public static void disableAutoInterstitial() {
    }

    /** The stand-in shows no splash ad anyway. */
    public static void disableSplash() {
    }

    /** Starts a load; its result (always no fill) comes through the listener. */
    public boolean loadAd(AdEventListener listener) {
        errorMessage = "No fill";
        handler.post(() -> listener.onFailedToReceiveAd(this));
        return true;
    }

    /** Nothing was loaded, so nothing is shown. */
    public boolean showAd(AdDisplayListener listener) {
        return false;
    }
}
