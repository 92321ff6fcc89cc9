// Stand-in for Facebook Audience Network's AdSettings.
package com.facebook.ads;

import java.util.Collection;

public final class AdSettings {
    private AdSettings() {
    }

    /** Test devices only change what a serving network sends; this stand-in never fills, so they change nothing. */
    public static void addTestDevices(Collection<String> deviceIds) {
    }
}
