// Stand-in for ExoPlayer 2.6's MappingTrackSelector (an empty holder).
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector extends TrackSelector {
}
