// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: its DataSource reads file:// Uris and plain paths
// from the file system, content:// Uris through the Context's ContentResolver, and http(s) Uris through
// HttpURLConnection. It always reads from the start of the resource.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final String userAgent;
    private final TransferListener<? super DataSource> listener;

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener<? super DataSource> listener) {
        this.context = context;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public DataSource createDataSource() {
        return new StreamDataSource();
    }

    private final class StreamDataSource implements DataSource {
        private Uri uri;
        private InputStream inputStream;
        private HttpURLConnection connection;

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            String scheme = uri.getScheme();
            long length = -1;
            if ("http".equals(scheme) || "https".equals(scheme)) {
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setRequestProperty("User-Agent", userAgent);
                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode > 299) {
                    HttpDataSource.InvalidResponseCodeException exception = new HttpDataSource.InvalidResponseCodeException(
                            responseCode, connection.getHeaderFields(), dataSpec);
                    connection.disconnect();
                    connection = null;
                    throw exception;
                }
                inputStream = connection.getInputStream();
                length = connection.getContentLengthLong();
            } else if ("content".equals(scheme)) {
                inputStream = context.getContentResolver().openInputStream(uri);
                if (inputStream == null) {
                    throw new FileNotFoundException(uri.toString());
                }
            } else {
                // Any other scheme, asset included, is opened here as a file path. ExoPlayer's
                // DefaultDataSource opens asset Uris from the app's assets.
                File file = new File(uri.getPath());
                inputStream = new FileInputStream(file);
                length = file.length();
            }
            if (listener != null) {
                listener.onTransferStart(this, dataSpec);
            }
            return length;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            int read = inputStream.read(buffer, offset, readLength);
            if (read > 0 && listener != null) {
                listener.onBytesTransferred(this, read);
            }
            return read;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() throws IOException {
            if (inputStream == null) {
                return;
            }
            if (listener != null) {
                listener.onTransferEnd(this);
            }
            try {
                inputStream.close();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                inputStream = null;
                connection = null;
            }
        }
    }
}
