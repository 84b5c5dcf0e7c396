// Stand-in for ExoPlayer 2.6's DefaultDataSourceFactory: its sources read file: URIs themselves
// and every other URI through a source of the base factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final DataSource.Factory mBaseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter,
            DataSource.Factory baseDataSourceFactory) {
        // The context and meter are ignored; ExoPlayer's uses them for local sources and transfer
        // listening.
        mBaseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource(mBaseDataSourceFactory.createDataSource());
    }

    private static final class DefaultDataSource implements DataSource {

        private final DataSource mBaseDataSource;
        private Uri mUri;
        // Set while a file: URI is open
        private InputStream mFileInputStream;

        DefaultDataSource(DataSource baseDataSource) {
            mBaseDataSource = baseDataSource;
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            mUri = dataSpec.uri;
            // ExoPlayer's also reads asset:, content: and raw resource URIs itself instead of
            // passing them on.
            if (!"file".equals(mUri.getScheme())) {
                return mBaseDataSource.open(dataSpec);
            }
            File file = new File(mUri.getPath());
            mFileInputStream = new FileInputStream(file);
            return file.length();
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return mFileInputStream != null ? mFileInputStream.read(buffer, offset, readLength)
                    : mBaseDataSource.read(buffer, offset, readLength);
        }

        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public void close() throws IOException {
            if (mFileInputStream != null) {
                mFileInputStream.close();
                mFileInputStream = null;
            } else {
                mBaseDataSource.close();
            }
        }
    }
}
