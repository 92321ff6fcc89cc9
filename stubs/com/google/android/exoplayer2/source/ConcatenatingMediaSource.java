// Stand-in for ExoPlayer 2's ConcatenatingMediaSource: its sources play one after another.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.util.Pair;

import com.google.android.exoplayer2.upstream.DataSource;

import java.util.List;

public final class ConcatenatingMediaSource implements MediaSource {
    private final MediaSource[] mediaSources;

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }

    @Override
    public void addMedia(List<Pair<Uri, DataSource.Factory>> media) {
        for (MediaSource mediaSource : mediaSources) {
            mediaSource.addMedia(media);
        }
    }
}
