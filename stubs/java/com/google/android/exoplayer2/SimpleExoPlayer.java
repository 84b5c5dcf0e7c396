// Stand-in for ExoPlayer 2.6's SimpleExoPlayer: no decoding and no audio output. prepare opens
// the source's URI on a background thread and reports BUFFERING, then READY once the first bytes
// are read, or an error. Every listener call runs on the main looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> mListeners = new CopyOnWriteArraySet<>();
    private boolean mPlayWhenReady;
    private int mPlaybackState = STATE_IDLE;
    // Raised by prepare, stop and release: the load of an older prepare reports nothing
    private int mPrepareCount;

    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
        // No renderer, so no audio events
    }

    public void setMetadataOutput(MetadataOutput output) {
        // No metadata is read
    }

    public void prepare(final MediaSource source) {
        final int prepareCount = ++mPrepareCount;
        setPlaybackState(STATE_BUFFERING);
        new Thread() {
            @Override
            public void run() {
                DataSource dataSource = source.dataSourceFactory.createDataSource();
                try {
                    try {
                        dataSource.open(new DataSpec(source.uri));
                        // One read of up to 4096 bytes is made and the source is closed at once,
                        // unlike ExoPlayer, which keeps reading while it plays; a source that is
                        // empty at once goes straight to ENDED.
                        int read = dataSource.read(new byte[4096], 0, 4096);
                        loaded(prepareCount, source, read < 0 ? STATE_ENDED : STATE_READY, null);
                    } finally {
                        dataSource.close();
                    }
                } catch (IOException e) {
                    loaded(prepareCount, source, STATE_IDLE, e);
                }
            }
        }.start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayWhenReady = playWhenReady;
        // Reports even when the value did not change, unlike ExoPlayer, which notifies listeners
        // only on a change.
        setPlaybackState(mPlaybackState);
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public int getPlaybackState() {
        return mPlaybackState;
    }

    public void seekTo(long positionMs) {
        // Nothing is played, so there is no position
    }

    public void stop() {
        mPrepareCount++;
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        mPrepareCount++;
        mListeners.clear();
    }

    // Sets the state and posts its report to the listeners
    private void setPlaybackState(final int playbackState) {
        mPlaybackState = playbackState;
        final boolean playWhenReady = mPlayWhenReady;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, playbackState);
                }
            }
        });
    }

    // Posts the end of a load to the main looper, where it is dropped if its prepare is superseded
    private void loaded(final int prepareCount, final MediaSource source, final int playbackState,
            final IOException error) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (prepareCount != mPrepareCount) {
                    return;
                }
                if (error != null) {
                    source.loadError(error);
                    ExoPlaybackException exception = ExoPlaybackException.createForSource(error);
                    for (EventListener listener : mListeners) {
                        listener.onPlayerError(exception);
                    }
                }
                setPlaybackState(playbackState);
            }
        });
    }
}
