// Stand-in for the RTMP client library: not RTMP, it reads raw bytes from a TCP socket to the
// URL's host and port (1935 when none).
package net.butterflytv.rtmp_client;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class RtmpClient {

    private Socket mSocket;
    private InputStream mInputStream;

    // The options after the first space of the url are ignored
    public void open(String url, boolean isPublishMode) throws IOException {
        Uri uri = Uri.parse(url.split(" ")[0]);
        // Sends no RTMP handshake or play request, so reads return raw server bytes; the library's
        // client streams RTMP, and isPublishMode is ignored here.
        mSocket = new Socket(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort());
        mInputStream = mSocket.getInputStream();
    }

    // Returns -1 at the end of the stream
    public int read(byte[] data, int offset, int size) throws IOException {
        return mInputStream.read(data, offset, size);
    }

    public void close() throws IOException {
        mSocket.close();
        mSocket = null;
    }

    public boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }
}
