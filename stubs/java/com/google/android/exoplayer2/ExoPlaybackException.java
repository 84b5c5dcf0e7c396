// Stand-in for ExoPlayer 2.6's ExoPlaybackException.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    // As in ExoPlayer, the message is the cause's toString, which carries the cause's message.
    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    /**
     * No error type is recorded, unlike ExoPlayer, which marks this as TYPE_SOURCE.
     */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
