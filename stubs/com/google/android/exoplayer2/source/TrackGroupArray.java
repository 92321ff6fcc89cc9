// Stand-in for ExoPlayer 2's TrackGroupArray (a type only: the app never reads one).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
