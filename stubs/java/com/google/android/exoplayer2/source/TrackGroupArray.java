// Stand-in for ExoPlayer 2.6's TrackGroupArray (an empty holder).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
