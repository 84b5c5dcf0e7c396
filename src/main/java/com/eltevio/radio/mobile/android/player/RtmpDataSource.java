/*
 * Adapts an RtmpClient to ExoPlayer's DataSource so a player can pull an RTMP stream: open
 * connects to the requested URI with a live flag, read hands buffers straight to the client, and
 * close disconnects only while a connection is up.
 */
package com.eltevio.radio.mobile.android.player;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

import net.butterflytv.rtmp_client.RtmpClient;

class RtmpDataSource implements DataSource {

    private final RtmpClient rtmpClient;
    private Uri uri;

    RtmpDataSource(Uri uri) {
        rtmpClient = new RtmpClient();
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // The live flag is appended after a space, as an option on the URL string.
        String url = dataSpec.uri.toString() + " live=1";
        rtmpClient.open(url, false);
        return C.LENGTH_UNSET;
    }

    @Override
    public void close() throws IOException {
        if (rtmpClient.isConnected()) {
            rtmpClient.close();

        }
    }

    @Override
    public int read(byte[] bytes, int offset, int readLength) throws IOException {
        return rtmpClient.read(bytes, offset, readLength);
    }

}
