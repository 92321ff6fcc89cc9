// Stand-in for Facebook Audience Network's banner AdView. It never fills, so it stays GONE and shows nothing.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    /**
     * This stub ignores the placement id and size, while the library's banner uses them to request
     * its ad.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setVisibility(GONE);
    }

    /** No ad comes, and this banner has no listener to tell. */
    public void loadAd() {
    }
}
