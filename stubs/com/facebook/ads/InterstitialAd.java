// Stand-in for Facebook Audience Network's InterstitialAd. It never fills: loadAd() reports "No fill" to the
// listener on the main looper, and show() shows nothing.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener listener;

    /**
     * This stub ignores the context, while the library's interstitial needs it to load and show
     * its ad.
     */
    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(() -> {
            if (listener != null) {
                listener.onError(this, new AdError("No fill"));
            }
        });
    }

    /** Nothing was loaded, so nothing is shown. */
    public boolean show() {
        return false;
    }

    /** A destroyed ad reports nothing more. */
    public void destroy() {
        listener = null;
    }
}
