// Stand-in for ExoPlayer 2.6's DefaultHttpDataSourceFactory: its sources read over
// HttpURLConnection.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {

    private final String mUserAgent;

    /**
     * The bandwidth meter is ignored here, unlike ExoPlayer's, which reports transfers to it.
     */
    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        mUserAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultHttpDataSource();
    }

    private final class DefaultHttpDataSource implements HttpDataSource {

        private Uri mUri;
        private HttpURLConnection mConnection;
        private InputStream mInputStream;

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            mUri = dataSpec.uri;
            mConnection = (HttpURLConnection) new URL(mUri.toString()).openConnection();
            // ExoPlayer's default timeouts
            mConnection.setConnectTimeout(8000);
            mConnection.setReadTimeout(8000);
            mConnection.setRequestProperty("User-Agent", mUserAgent);
            int responseCode = mConnection.getResponseCode();
            // Only codes of 400 and up fail, with a plain IOException; ExoPlayer's throws
            // InvalidResponseCodeException outside 2xx.
            if (responseCode >= 400) {
                throw new IOException("Response code: " + responseCode);
            }
            mInputStream = mConnection.getInputStream();
            // -1 (C.LENGTH_UNSET) when the server sends no length
            return mConnection.getContentLength();
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return mInputStream.read(buffer, offset, readLength);
        }

        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public void close() {
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }
}
