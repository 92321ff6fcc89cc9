// Stand-in for ExoPlayer 2's TrackSelector (a type only: the stand-in player selects no tracks).
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
