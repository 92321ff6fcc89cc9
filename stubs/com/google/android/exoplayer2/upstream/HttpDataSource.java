// Stand-in for ExoPlayer 2's HttpDataSource and its nested factory and exception types.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface HttpDataSource extends DataSource {
    void setRequestProperty(String name, String value);

    interface Factory extends DataSource.Factory {
    }

    /** Default request properties of a factory; the stand-in's factories start with none. */
    final class RequestProperties {
        private RequestProperties() {
        }
    }

    abstract class BaseFactory implements Factory {
        protected abstract HttpDataSource createDataSourceInternal(RequestProperties defaultRequestProperties);

        @Override
        public final HttpDataSource createDataSource() {
            return createDataSourceInternal(new RequestProperties());
        }
    }

    class HttpDataSourceException extends IOException {
        public static final int TYPE_OPEN = 1;
        public static final int TYPE_READ = 2;
        public static final int TYPE_CLOSE = 3;

        /**
         * Drops the DataSpec and type, which ExoPlayer keeps as the public fields dataSpec and
         * type.
         */
        public HttpDataSourceException(IOException cause, DataSpec dataSpec, int type) {
            super(cause);
        }

        // Leaves the cause unset, so a caller can still give one with initCause.
        private HttpDataSourceException(String message) {
            super(message);
        }
    }

    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;

        /**
         * The header fields are dropped here, while ExoPlayer keeps them in a public headerFields
         * field.
         */
        public InvalidResponseCodeException(int responseCode, Map<String, List<String>> headerFields, DataSpec dataSpec) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }

    final class InvalidContentTypeException extends HttpDataSourceException {
        public InvalidContentTypeException(String contentType, DataSpec dataSpec) {
            super("Invalid content type: " + contentType);
        }
    }
}
