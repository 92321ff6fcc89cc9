// Stand-in for ExoPlayer 2's Timeline (a type only: the app never reads one).
package com.google.android.exoplayer2;

public abstract class Timeline {
}
