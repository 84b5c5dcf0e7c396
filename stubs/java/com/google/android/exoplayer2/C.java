// Stand-in for ExoPlayer 2.6's C: the constants the app uses.
package com.google.android.exoplayer2;

public final class C {
    public static final int LENGTH_UNSET = -1;
}
