/*
 * Implements ExoPlayer's HttpDataSource on top of OkHttp, with support for ICY in-stream metadata.
 * open builds a request from the DataSpec and runs it synchronously. It rejects non-2xx codes, and
 * unwanted content types when a predicate is set, then wraps the body in an IcyInputStream when
 * the server sends a positive icy-metaint. read first discards any bytes the server sent before
 * the requested position, then reads up to the expected length. Non-empty stream titles are
 * broadcast locally as radio_metadata_action and passed to the music service. Calls go open, then
 * read, then close on one instance.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Predicate;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jaltavik.musiccloud.appdata.DataHolder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import android.support.v4.content.LocalBroadcastManager;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class IcyHttpDataSource implements HttpDataSource {
  static  String TAG = "IcyDataSource";
    private final Call.Factory callFactory;
    private final HashMap<String, String> requestProperties;
    private final String userAgent;
    private final Predicate<String> contentTypePredicate;
    private final TransferListener<? super IcyHttpDataSource> transferListener;
    private final CacheControl cacheControl;

    private DataSpec dataSpec;
    private Response response;
    private InputStream inputStream;
    private boolean opened;

    /**
     * bytesRead counts the payload bytes returned by read, and bytesSkipped counts bytes thrown
     * away toward skipTarget; open resets both.
     */
    private long bytesRead;
    private long bytesSkipped;
    /**
     * The bytes still expected after the skip, or -1 when unknown; readInternal stops at this
     * limit.
     */
    private long contentLength;
    /**
     * Non-zero only when the server answered 200 to a request that starts past position 0, meaning
     * the whole resource was sent from its start.
     */
    private long skipTarget;

    public IcyHttpDataSource(Call.Factory callFactory, String userAgent,
                             Predicate<String> contentTypePredicate,
                             TransferListener<? super DataSource> listener,
                             CacheControl cacheControl) {
        this.callFactory = Assertions.checkNotNull(callFactory);
        this.userAgent = Assertions.checkNotNull(userAgent);
        this.contentTypePredicate = contentTypePredicate;
        this.transferListener = listener;
        this.cacheControl = cacheControl;
        this.requestProperties = new HashMap<>();
    }

    /**
     * Needs a held response; close reaches it only while opened is true, and the error paths in
     * open call it right after the response is stored.
     */
    private void closeConnection() {
        response.body().close();
        response = null;
        inputStream = null;
    }

    private Request buildRequest(DataSpec dataSpec) {

        long position = dataSpec.position;
        long length = dataSpec.length;
        // flag 1: gzip allowed
        boolean allowGzip = dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP);
        HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(url);

        if (cacheControl != null) {
            requestBuilder.cacheControl(cacheControl);
        }

        // Guarded by the same lock as setRequestProperty.
        synchronized (requestProperties) {
            for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                requestBuilder.header(entry.getKey(), entry.getValue());
            }
        }

        // A Range header is sent only when a slice is wanted. Example: position 1000 and length
        // 500 give "bytes=1000-1499"; position 1000 and length -1 give "bytes=1000-". Range and
        // User-Agent are set after the custom properties, and header() replaces values, so custom
        // properties with those names are overridden.
        if (!(position == 0 && length == -1)) {
            String rangeRequest = "bytes=" + position + "-";
            if (length != -1) {
                rangeRequest += (position + length - 1);
            }
            requestBuilder.header("Range", rangeRequest);
        }
        requestBuilder.header("User-Agent", userAgent);

        // OkHttp requests gzip on its own when Accept-Encoding is absent, so identity keeps the
        // received bytes equal to the raw resource unless the spec allows gzip.
        if (!allowGzip) {
            requestBuilder.header("Accept-Encoding", "identity");
        }


        // Any URL that does not contain the API base URL counts as a radio stream and asks the
        // server for ICY metadata with Icy-MetaData: 1.
        boolean isRadioStreamRequest = url.toString().contains(ApiUrls.getApiBaseUrl()) == false;

        if (isRadioStreamRequest) {
            requestBuilder.header("Icy-MetaData", "1");
        }

        // A post body turns the request into a POST with no media type.
        if (dataSpec.postBody != null) {
            requestBuilder.post(RequestBody.create(null, dataSpec.postBody));
        }
        return requestBuilder.build();


    }


    /**
     * Returns 0 for a zero-length request, -1 at the end of the data, and otherwise the number of
     * bytes read. With a known length, each read is capped at what remains. Example: contentLength
     * 1000, bytesRead 900 and readLength 4096 read at most 100 bytes, and at bytesRead 1000 it
     * returns -1. An early end of stream with a known length throws EOFException; with an unknown
     * length it is a normal end.
     */
    private int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }

        if (contentLength != -1) {
            long bytesRemaining = contentLength - bytesRead;
            if (bytesRemaining == 0) {
                return -1;
            }
            readLength = (int) Math.min(readLength, bytesRemaining);
        }

        int read = inputStream.read(buffer, offset, readLength);
        if (read == -1) {
            if (contentLength != -1) {
                // End of stream reached having not read sufficient data.
                throw new EOFException();
            }
            return -1;
        }

        bytesRead += read;
        if (transferListener != null) {
            transferListener.onBytesTransferred(this, read);
        }
        return read;
    }

    /**
     * Discards bytes until bytesSkipped reaches skipTarget, in chunks of at most 4096. The chunk
     * buffer is shared by all instances through recycledBuffer: getAndSet(null) hands it to one
     * caller at a time, and a caller that finds it taken allocates its own. Discarded bytes are
     * still reported as transferred. An interrupted thread or an early end of stream throws.
     */
    private void skipInternal() throws IOException {
        if (bytesSkipped == skipTarget) {
            return;
        }

        byte[] skipBuffer = recycledBuffer.getAndSet(null);
        if (skipBuffer == null) {
            skipBuffer = new byte[4096];
        }

        while (bytesSkipped != skipTarget) {
            int readLength = (int) Math.min(skipTarget - bytesSkipped, skipBuffer.length);
            int read = inputStream.read(skipBuffer, 0, readLength);
            if (Thread.interrupted()) {
                throw new InterruptedIOException();
            }
            if (read == -1) {
                throw new EOFException();
            }
            bytesSkipped += read;
            if (transferListener != null) {
                transferListener.onBytesTransferred(this, read);
            }
        }
        recycledBuffer.set(skipBuffer);
    }

    /**
     * Acts only after a successful open, so a second close, or a close after a failed open, does
     * nothing.
     */
    @Override
    public void close() {
        if (opened) {
            opened = false;
            if (transferListener != null) {
                transferListener.onTransferEnd(this);
            }
            closeConnection();
        }
    }

    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {

        this.dataSpec = dataSpec;
        this.bytesRead = 0;
        this.bytesSkipped = 0;


        Request request = buildRequest(dataSpec);
        try {
            Call call = callFactory.newCall(request);
            Response response = call.execute();
            this.response = response;
            int responseCode = response.code();
            // Cleared so that only the ICY wrapper or the raw body below can set it.
            inputStream = null;
            final String icyMetadataInterval = response.headers().get("icy-metaint");
            if ( icyMetadataInterval != null ) {
                int icyMetaInt = -1;
                try {
                    icyMetaInt = Integer.parseInt(icyMetadataInterval);
                } catch (Exception e) {
                    Log.e( TAG, "The icy-metaint '" + icyMetadataInterval + "' cannot be parsed: '" + e );
                }

                // A missing, unparsable or non-positive interval leaves the raw body stream in
                // use.
                if (icyMetaInt > 0) {
                    Log.i( TAG, "The dynamic metainfo is sent every " + icyMetaInt + " bytes" );
                    inputStream = new IcyInputStream(response.body().byteStream(), icyMetaInt,
                            metadataListener, null);
                }
            }

            if( inputStream == null ) {
                inputStream = response.body().byteStream();
            }


            boolean dataAvailable = responseCode >= 200 && responseCode < 300;


            if (!dataAvailable) {
                // The exception carries the request headers, not the response headers.
                Map<String, List<String>> headers = request.headers().toMultimap();

                // Close and disconnect the connection.
                closeConnection();
                HttpDataSource.InvalidResponseCodeException exception =
                new HttpDataSource.InvalidResponseCodeException(responseCode, headers, dataSpec);
                // 416 means the requested range starts past the end of the resource, so the cause
                // marks the position as out of range.
                if (responseCode == 416) {
                    // reason 0: position out of range
                    exception.initCause(new DataSourceException(DataSourceException.POSITION_OUT_OF_RANGE));
                }
                throw exception;
            }


            // Check for a valid content type.

            MediaType mediaType = response.body().contentType();
            String contentType = mediaType != null ? mediaType.toString() : null;

            if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
                closeConnection();
                throw new HttpDataSource.InvalidContentTypeException(contentType, dataSpec);
            }

            skipTarget = 0;
            // A 206 reply already starts at the position. A 200 reply to a request at position
            // 1000 carries the whole resource, so read discards its first 1000 bytes.
            if (responseCode == 200 && dataSpec.position != 0) {
                skipTarget = dataSpec.position;
            }

            // Example: with no requested length, a body length of 5000 and skipTarget 1000,
            // contentLength becomes 4000; an unknown body length stays -1.
            if (dataSpec.length != -1) {
                contentLength = dataSpec.length;
            } else {
                long responseLength = response.body().contentLength();
                contentLength = responseLength != -1 ? responseLength - skipTarget : -1;
            }


            // Set only after every check has passed, so a failed open leaves close as a no-op.
            opened = true;
            if (transferListener != null) {
                transferListener.onTransferStart(this, dataSpec);
            }
            return contentLength;
        } catch (IOException e) {
         throw e;
        }


    }

    /**
     * The skip runs on the first read, not in open. Any IOException, including EOF and
     * interruption, is wrapped as a read-type HttpDataSourceException.
     */
    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            skipInternal();
            return readInternal(buffer, offset, readLength);
        } catch (IOException e) {
            // type 2: read failure
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
        }
    }

    /**
     * Properties apply to every later open on this instance; a null name or value fails the
     * assertion.
     */
    @Override
    public void setRequestProperty(String name, String value) {
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        synchronized (requestProperties) {
            requestProperties.put(name, value);
        }
    }



    /**
     * One listener per source instance, handed to each IcyInputStream created in open.
     */
    MetadataListener metadataListener = new IcyHttpDataSource.IcyMetadataListener();


    /**
     * Static, so a single skip buffer is reused across all instances.
     */
    private static final AtomicReference<byte[]> recycledBuffer = new AtomicReference<>();

    class IcyMetadataListener implements MetadataListener {

        @Override
        public void onMetadata(String key, String value) {
            // Only non-empty StreamTitle values are used; line breaks are removed and outer
            // whitespace trimmed.
            if (key.equals("StreamTitle")) {
                if (!value.isEmpty()) {
                    String title = value.replace("\r", "").replace("\n", "").trim();

                    Intent intent = new Intent( "radio_metadata_action");

                    try {
                        // Turns the title's chars back into ISO-8859-1 bytes and decodes them as
                        // UTF-8, so "Ã©" becomes "é"; chars outside Latin-1 become '?' in the
                        // first step.
                        final String text = new String(title.getBytes("ISO-8859-1"), "UTF-8");
                        intent.putExtra("radioMetadata", text);
                        LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(intent);

                        // The broadcast has already gone out; the service is updated only if one
                        // exists.
                        if (DataHolder.getMusicService() != null) {
                            DataHolder.getMusicService().setCurrentArtist(text);
                        }

                    } catch (UnsupportedEncodingException e) {
                       ThrowableExtension.printStackTrace(e);
                    }


                }
            }


        }
    }





}
