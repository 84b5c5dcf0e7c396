// Stand-in for ExoPlayer 2.6's DecoderCounters (an empty holder).
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
}
