/*
 * Opens a URL through an OkHttp client with the stored request properties and user agent, rejects
 * responses outside 2xx or with an unwanted content type, then reads the body through
 * getInputStream. The Factory gives each source a client built from the shared static client with
 * 8-second connect and read timeouts, the given network interceptors and, when asked, no redirects
 * between HTTP and HTTPS, and copies its headers into the source. Call open before read; close
 * releases the response so the source can be opened again.
 */
package com.renvolia.framework.player;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP data source over OkHttp. The response body is read through getInputStream, which subclasses
 * may override to wrap it.
 */
public class OkHttpDataSource implements HttpDataSource {

	/** The client each factory builds its clients from, so they share one connection pool. */
	protected static OkHttpClient okHttpClientStatic = new OkHttpClient();

	private final OkHttpClient callFactory;
	private final String userAgent;
	private final Predicate<String> contentTypePredicate;
	private final Map<String, String> requestProperties = new HashMap<String, String>();

	private DataSpec dataSpec;
	private Response response;
	private InputStream responseByteStream;

	/**
	 * @param contentTypePredicate rejects a response whose content type fails it; null accepts all
	 */
	public OkHttpDataSource(final OkHttpClient callFactory, final String userAgent,
			final Predicate<String> contentTypePredicate) {
		this.callFactory = callFactory;
		this.userAgent = userAgent;
		this.contentTypePredicate = contentTypePredicate;
	}

	@Override
	public void setRequestProperty(final String name, final String value) {
		requestProperties.put(name, value);
	}

	@Override
	public long open(final DataSpec dataSpec) throws HttpDataSourceException {
		this.dataSpec = dataSpec;
		Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
		for (Map.Entry<String, String> property : requestProperties.entrySet()) {
			builder.header(property.getKey(), property.getValue());
		}
		// Applied after the request properties, so a non-null userAgent replaces any User-Agent
		// property.
		if (userAgent != null) {
			builder.header("User-Agent", userAgent);
		}
		try {
			// execute blocks the calling thread until the response headers arrive or the client's
			// timeouts expire.
			response = callFactory.newCall(builder.build()).execute();
		} catch (IOException e) {
			throw new HttpDataSourceException(e, dataSpec);
		}
		if (!response.isSuccessful()) {
			// The code is read before close, because close drops the response.
			int code = response.code();
			close();
			throw new InvalidResponseCodeException(code, dataSpec);
		}
		MediaType mediaType = response.body().contentType();
		// A response with no Content-Type reaches the predicate as null.
		String contentType = mediaType == null ? null : mediaType.toString();
		if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
			close();
			throw new InvalidContentTypeException(contentType, dataSpec);
		}
		// OkHttp gives -1 when the length is unknown, which maps to C.LENGTH_UNSET on return.
		long length = response.body().contentLength();
		try {
			// A subclass's wrapper may throw anything: the response is closed first, and a
			// non-IOException is wrapped in one so callers only ever see HttpDataSourceException.
			responseByteStream = getInputStream(response);
		} catch (Exception e) {
			close();
			throw new HttpDataSourceException(e instanceof IOException ? (IOException) e : new IOException(e), dataSpec);
		}
		return length == -1 ? C.LENGTH_UNSET : length;
	}

	@Override
	public int read(final byte[] buffer, final int offset, final int readLength) throws HttpDataSourceException {
		if (readLength == 0) {
			return 0;
		}
		try {
			int read = responseByteStream.read(buffer, offset, readLength);
			return read == -1 ? C.RESULT_END_OF_INPUT : read;
		} catch (IOException e) {
			throw new HttpDataSourceException(e, dataSpec);
		}
	}

	@Override
	public void close() {
		// Closing the response also closes its body stream; the guard makes a second close, or one
		// before open, do nothing.
		if (response != null) {
			response.close();
			response = null;
			responseByteStream = null;
		}
	}

	/**
	 * The stream open reads the response body through.
	 *
	 * @param response the response
	 * @return the body's byte stream
	 */
	protected InputStream getInputStream(final Response response) throws Exception {
		// Subclasses override this to wrap the body, for example in a stream that strips metadata.
		return response.body().byteStream();
	}

	/**
	 * Sets each header as a request property of the data source; null headers set none.
	 */
	public static void setHeadersForDataSource(final OkHttpDataSource dataSource, final Map<String, String> headers) {
		// Each header replaces any request property of the same name already set.
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				dataSource.setRequestProperty(header.getKey(), header.getValue());
			}
		}
	}

	/**
	 * Factory for OkHttpDataSources, making their clients the way IcyOkHttpDataSource.Factory does.
	 */
	public static class Factory implements DataSource.Factory {

		private final String userAgent;
		private final Predicate<String> contentTypePredicate;
		private final boolean allowCrossProtocolRedirects;
		private final Map<String, String> headers;
		private final ArrayList<Interceptor> interceptors;

		public Factory(final String userAgent, final Predicate<String> contentTypePredicate,
				final boolean allowCrossProtocolRedirects, final Map<String, String> headers,
				final ArrayList<Interceptor> interceptors) {
			this.userAgent = userAgent;
			this.contentTypePredicate = contentTypePredicate;
			this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
			this.headers = headers;
			this.interceptors = interceptors;
		}

		@Override
		public DataSource createDataSource() {
			// Timeouts, interceptors and redirect rules set on this builder apply only to this
			// source's client.
			OkHttpClient.Builder builder = okHttpClientStatic.newBuilder();
			builder.connectTimeout(8000, TimeUnit.MILLISECONDS);
			builder.readTimeout(8000, TimeUnit.MILLISECONDS);
			if (interceptors != null) {
				for (final Interceptor interceptor : interceptors) {
					// Added as network interceptors, so they see each request as it goes over the
					// network, redirects included.
					builder.addNetworkInterceptor(interceptor);
				}
			}
			if (!allowCrossProtocolRedirects) {
				// followSslRedirects(false) stops redirects between HTTP and HTTPS, while
				// redirects within one protocol are still followed.
				builder.followSslRedirects(false);
			}
			OkHttpDataSource dataSource = new OkHttpDataSource(builder.build(), userAgent, contentTypePredicate);
			// Headers go in after construction, so the user agent given to the constructor still
			// overrides a User-Agent header when open runs.
			setHeadersForDataSource(dataSource, headers);
			return dataSource;
		}
	}
}
