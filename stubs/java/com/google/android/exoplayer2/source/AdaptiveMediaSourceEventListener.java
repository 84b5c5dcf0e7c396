// Stand-in for ExoPlayer 2.6's AdaptiveMediaSourceEventListener: the load error only.
package com.google.android.exoplayer2.source;

public interface AdaptiveMediaSourceEventListener extends MediaSource.LoadErrorListener {
}
