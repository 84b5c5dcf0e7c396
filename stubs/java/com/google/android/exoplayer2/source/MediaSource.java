// Stand-in for ExoPlayer 2.6's MediaSource: what the stand-in player loads (the URI, through the
// data source factory) and where it reports a load error.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/**
 * An abstract class with the URI and factory in public fields, where ExoPlayer's MediaSource is an
 * interface.
 */
public abstract class MediaSource {

    // The source event listeners of the stand-in, which only report load errors
    public interface LoadErrorListener {
        void onLoadError(IOException error);
    }

    public final Uri uri;
    public final DataSource.Factory dataSourceFactory;
    private final Handler mEventHandler;
    private final LoadErrorListener mEventListener;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            LoadErrorListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        mEventHandler = eventHandler;
        mEventListener = eventListener;
    }

    // Tells the event listener of a load error on the event handler (nothing without a handler)
    public void loadError(final IOException error) {
        if (mEventHandler != null) {
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventListener.onLoadError(error);
                }
            });
        }
    }
}
