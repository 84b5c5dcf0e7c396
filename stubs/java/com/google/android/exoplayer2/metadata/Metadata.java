// Stand-in for ExoPlayer 2.6's Metadata (an empty holder).
package com.google.android.exoplayer2.metadata;

public final class Metadata {
}
