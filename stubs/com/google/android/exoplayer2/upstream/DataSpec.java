// Stand-in for ExoPlayer 2's DataSpec: what a DataSource is asked to open.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
    public static final int FLAG_ALLOW_GZIP = 1;

    public final Uri uri;
    public final byte[] postBody;
    public final long position;
    public final long length;
    private final int flags;

    /** The whole resource from its start (length -1: unbounded), as a GET without flags. */
    public DataSpec(Uri uri) {
        this.uri = uri;
        this.postBody = null;
        this.position = 0;
        this.length = -1;
        this.flags = 0;
    }

    public boolean isFlagSet(int flag) {
        return (flags & flag) == flag;
    }
}
