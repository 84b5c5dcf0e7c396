// Stand-in for ExoPlayer 2.6's DefaultBandwidthMeter (an empty holder).
package com.google.android.exoplayer2.upstream;

/**
 * Measures nothing; ExoPlayer's estimates bandwidth from transfers.
 */
public final class DefaultBandwidthMeter {
}
