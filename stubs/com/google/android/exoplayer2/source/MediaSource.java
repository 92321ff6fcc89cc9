// Stand-in for ExoPlayer 2's MediaSource.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.util.Pair;

import com.google.android.exoplayer2.upstream.DataSource;

import java.util.List;

public interface MediaSource {
    /** Stand-in only (the app does not call it): the player loads what this adds, in play order. */
    void addMedia(List<Pair<Uri, DataSource.Factory>> media);
}
