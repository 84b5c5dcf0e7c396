// Stand-in for ExoPlayer 2.6's Format (an empty holder).
package com.google.android.exoplayer2;

public final class Format {
}
