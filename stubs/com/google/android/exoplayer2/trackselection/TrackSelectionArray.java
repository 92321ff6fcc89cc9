// Stand-in for ExoPlayer 2's TrackSelectionArray (a type only: the app never reads one).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
