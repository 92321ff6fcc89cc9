// Stand-in for ExoPlayer 2's DataSourceException.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public class DataSourceException extends IOException {
    public static final int POSITION_OUT_OF_RANGE = 0;

    /**
     * The reason goes only into the message. ExoPlayer's class also keeps it in a public reason
     * field.
     */
    public DataSourceException(int reason) {
        super("Data source error, reason " + reason);
    }
}
