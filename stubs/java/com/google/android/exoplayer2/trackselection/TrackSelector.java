// Stand-in for ExoPlayer 2.6's TrackSelector (an empty holder).
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
