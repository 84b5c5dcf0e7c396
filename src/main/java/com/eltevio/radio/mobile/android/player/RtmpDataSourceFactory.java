/*
 * Supplies ExoPlayer with a new RtmpDataSource on each request, each holding the URI given to this
 * factory.
 */
package com.eltevio.radio.mobile.android.player;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public class RtmpDataSourceFactory implements DataSource.Factory {
    private Uri uri;

    public RtmpDataSourceFactory(Uri uri) {
        this.uri = uri;
    }

    @Override
    public DataSource createDataSource() {
        return new RtmpDataSource(uri);
    }
}
