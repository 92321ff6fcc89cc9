// Stand-in for StartApp's StartAppSDK (com.startapp.android.publish). The stand-in ads need no setup.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;

public final class StartAppSDK {
    private StartAppSDK() {
    }

    public static void init(Activity activity, String appId, boolean returnAds) {
    }
}
