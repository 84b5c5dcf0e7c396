// Stand-in for ExoPlayer 2.6's TrackSelectionArray (an empty holder).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
