// Stand-in for ExoPlayer 2's ExoPlaybackException: carries the load failure as its cause.
package com.google.android.exoplayer2;

/**
 * This stub keeps only the cause, while the library's exception also records an error type and
 * offers getSourceException().
 */
public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
