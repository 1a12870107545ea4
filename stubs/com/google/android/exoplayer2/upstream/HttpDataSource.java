// Stand-in for ExoPlayer r2.4, which no registry here serves: a DataSource over HTTP and its errors.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface HttpDataSource extends DataSource {

    /** Sets a header sent with each request. */
    void setRequestProperty(String name, String value);

    /** An error opening, reading or closing the HTTP source. */
    class HttpDataSourceException extends IOException {

        public final DataSpec dataSpec;

        /**
         * Unlike ExoPlayer's, these carry no open, read or close type.
         */
        public HttpDataSourceException(String message, DataSpec dataSpec) {
            super(message);
            this.dataSpec = dataSpec;
        }

        public HttpDataSourceException(IOException cause, DataSpec dataSpec) {
            super(cause);
            this.dataSpec = dataSpec;
        }
    }

    /** The content type of the response failed the source's predicate. */
    final class InvalidContentTypeException extends HttpDataSourceException {

        public final String contentType;

        public InvalidContentTypeException(String contentType, DataSpec dataSpec) {
            super("Invalid content type: " + contentType, dataSpec);
            this.contentType = contentType;
        }
    }

    /** The server answered with a status other than 2xx. */
    final class InvalidResponseCodeException extends HttpDataSourceException {

        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, DataSpec dataSpec) {
            super("Response code: " + responseCode, dataSpec);
            this.responseCode = responseCode;
        }
    }
}
