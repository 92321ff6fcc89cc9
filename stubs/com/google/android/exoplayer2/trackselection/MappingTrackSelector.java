// Stand-in for ExoPlayer 2's MappingTrackSelector (a type only).
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector extends TrackSelector {
}
