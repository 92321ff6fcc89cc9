// Stand-in for ExoPlayer 2's ExtractorMediaSource: one media at a Uri, read through a DataSource.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import android.util.Pair;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.List;

public final class ExtractorMediaSource implements MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    /** The stand-in extracts nothing and reports no source events, so the last three are not used. */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public void addMedia(List<Pair<Uri, DataSource.Factory>> media) {
        media.add(new Pair<>(uri, dataSourceFactory));
    }

    public interface EventListener {
    }
}
