// Stand-in for ExoPlayer 2's AdaptiveTrackSelection (only its Factory is used, as a type).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class AdaptiveTrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
        /**
         * The meter is ignored here, while ExoPlayer's factory uses it to adapt.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
