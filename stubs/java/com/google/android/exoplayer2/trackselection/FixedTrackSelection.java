// Stand-in for ExoPlayer 2.6's FixedTrackSelection.
package com.google.android.exoplayer2.trackselection;

public final class FixedTrackSelection implements TrackSelection {

    public static final class Factory implements TrackSelection.Factory {
    }
}
