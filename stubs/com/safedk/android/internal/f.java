// Stand-in for SafeDK's runtime (com.safedk.android.internal.f): a monitored network input stream that
// counts the bytes read from its connection and reports them when the connection is let go.
package com.safedk.android.internal;

import com.safedk.android.utils.Logger;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class f extends FilterInputStream {
    private final String sdkPackage;
    private final String url;
    private HttpURLConnection connection;
    private long count;

    public f(InputStream in, String sdkPackage, String url) {
        super(in);
        this.sdkPackage = sdkPackage;
        this.url = url;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) count++;
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = super.read(buffer, offset, length);
        if (n > 0) count += n;
        return n;
    }

    /** Follows the connection this stream came from. */
    public void a(HttpURLConnection connection) {
        this.connection = connection;
    }

    /** Reports the bytes read once the connection is let go. */
    public void a() {
        Logger.d("SafeDKNetwork", sdkPackage + " read " + count + " bytes from " + url + (connection != null ? " (" + connection.getRequestMethod() + ")" : ""));
    }
}
