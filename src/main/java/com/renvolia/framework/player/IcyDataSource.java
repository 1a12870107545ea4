/*
 * Opens each URL with HttpURLConnection, sending the stored request properties and user agent, and
 * checks the status and content type before handing out the body. When the response has a positive
 * icy-metaint header, the body is wrapped in IcyInputStream, so read returns only audio and each
 * stream title reaches the callback. Call open before read; close releases the connection and
 * resets the fields so the source can be opened again.
 */
package com.renvolia.framework.player;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP data source over HttpURLConnection that asks for Icecast metadata and strips it from the
 * audio, giving each title to the callback: the HttpURLConnection twin of IcyOkHttpDataSource.
 */
public class IcyDataSource implements HttpDataSource {

	private final String userAgent;
	private final Predicate<String> contentTypePredicate;
	private final IcyMetadataCallback playerCallback;
	private final Map<String, String> requestProperties = new HashMap<String, String>();

	private DataSpec dataSpec;
	private HttpURLConnection connection;
	private InputStream inputStream;

	public IcyDataSource(final String userAgent, final Predicate<String> contentTypePredicate,
			final IcyMetadataCallback playerCallback) {
		this.userAgent = userAgent;
		this.contentTypePredicate = contentTypePredicate;
		this.playerCallback = playerCallback;
		// Set in the constructor so every request asks for metadata; a later setRequestProperty
		// with the same name replaces it.
		setRequestProperty("Icy-MetaData", "1");
	}

	@Override
	public void setRequestProperty(final String name, final String value) {
		requestProperties.put(name, value);
	}

	@Override
	public long open(final DataSpec dataSpec) throws HttpDataSourceException {
		this.dataSpec = dataSpec;
		try {
			connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
			// the same limits as the OkHttp data sources
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(8000);
			// Request properties go on before the user agent, so a non-null userAgent overrides
			// any User-Agent property.
			for (Map.Entry<String, String> property : requestProperties.entrySet()) {
				connection.setRequestProperty(property.getKey(), property.getValue());
			}
			if (userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 closes the connection before throwing, so it isn't
			// left open.
			if (code < 200 || code > 299) {
				close();
				throw new InvalidResponseCodeException(code, dataSpec);
			}
			String contentType = connection.getContentType();
			if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
				close();
				throw new InvalidContentTypeException(contentType, dataSpec);
			}
			inputStream = connection.getInputStream();
			// A header of, say, 16000 wraps the stream to expect a metadata block after every
			// 16000 audio bytes; an absent, zero or negative value keeps the raw body.
			String metaint = connection.getHeaderField("icy-metaint");
			int period = -1;
			try {
				period = metaint == null ? -1 : Integer.parseInt(metaint);
			} catch (NumberFormatException e) {
				// an unparseable interval leaves the stream as it is, as IcyOkHttpDataSource does
			}
			if (period > 0) {
				inputStream = new IcyInputStream(inputStream, period, playerCallback, null);
			}
			int length = connection.getContentLength();
			// getContentLength gives -1 when the length is unknown, which maps to C.LENGTH_UNSET.
			return length < 0 ? C.LENGTH_UNSET : length;
		} catch (HttpDataSourceException e) {
			// HttpDataSourceException is an IOException, so this catch must come first: it
			// rethrows the code and content-type exceptions as they are instead of wrapping them
			// again below.
			throw e;
		} catch (IOException e) {
			close();
			throw new HttpDataSourceException(e, dataSpec);
		}
	}

	@Override
	public int read(final byte[] buffer, final int offset, final int readLength) throws HttpDataSourceException {
		// A zero-length request returns 0 without touching the stream.
		if (readLength == 0) {
			return 0;
		}
		try {
			int read = inputStream.read(buffer, offset, readLength);
			return read == -1 ? C.RESULT_END_OF_INPUT : read;
		} catch (IOException e) {
			throw new HttpDataSourceException(e, dataSpec);
		}
	}

	@Override
	public void close() {
		// Acts only while a connection is open, so a second close, or one before open, does
		// nothing.
		if (connection != null) {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				// closing
			}
			connection.disconnect();
			connection = null;
			inputStream = null;
		}
	}

	/**
	 * Factory for IcyDataSources.
	 */
	public static class Factory implements DataSource.Factory {

		private final String userAgent;
		private final Predicate<String> contentTypePredicate;
		private final IcyMetadataCallback metaDataCallback;
		private final Map<String, String> headers;

		public Factory(final String userAgent, final Predicate<String> contentTypePredicate,
				final IcyMetadataCallback metaDataCallback, final Map<String, String> headers) {
			this.userAgent = userAgent;
			this.contentTypePredicate = contentTypePredicate;
			this.metaDataCallback = metaDataCallback;
			this.headers = headers;
		}

		@Override
		public DataSource createDataSource() {
			// The factory's headers are set after the constructor's Icy-MetaData, so a header of
			// that name replaces it.
			IcyDataSource dataSource = new IcyDataSource(userAgent, contentTypePredicate, metaDataCallback);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					dataSource.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			return dataSource;
		}
	}
}
