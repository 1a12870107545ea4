package com.renvolia.framework.player;

import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Predicate;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Class to add Icecast meta-data support to the OkHttp data source
 */
public class IcyOkHttpDataSource extends OkHttpDataSource {

	/** The player callback. */
	private IcyMetadataCallback playerCallback;

	/** The tag. */
	private static String TAG = "IcyDataSource";

	/** the metadata enabled. enabled by default*/
	private boolean metadataEnabled = true;

	/**
	 * Instantiates a new icy okhttp data source.
	 *
	 * @param callFactory the call factory
	 * @param userAgent the user agent
	 * @param contentTypePredicate the content type predicate
	 */
	public IcyOkHttpDataSource(final OkHttpClient callFactory,
			final String userAgent,
			final Predicate<String> contentTypePredicate) {
		// Asking for Icecast metadata makes the server interleave metadata blocks into the audio
		// bytes, which getInputStream must then strip.
		super(callFactory, userAgent, contentTypePredicate);
		setRequestProperty("Icy-Metadata", "1");
	}

	/**
	 * Get an input stream for this data source.
	 *
	 * @param response
	 *            The response.
	 * @return The input stream.
	 */
	@Override
	protected InputStream getInputStream(final Response response) throws Exception {
		// The header gives the number of audio bytes between metadata blocks; for example "16000"
		// means a metadata block follows every 16000 bytes of audio.
		String smetaint = response.header("icy-metaint");
		InputStream ret = response.body().byteStream();

		// With metadata disabled the raw stream is returned even though the request header still
		// asked for metadata.
		if(!metadataEnabled) {
			Log.i(TAG, "Metadata not enabled");
		} else if (smetaint != null) {
			// Stays -1 when parsing fails, so an unparseable or non-positive interval leaves the
			// stream unwrapped.
			int period = -1;

			try {
				period = Integer.parseInt(smetaint);
			} catch (Exception e) {
				Log.e(TAG, "The icy-metaint '"
						+ smetaint + "' cannot be parsed: '"
						+ e);
			}
			if (period > 0) {
				Log.i(TAG, "The dynamic metainfo is sent every "
						+ period + " bytes");
				// The wrapper removes the metadata blocks every period bytes and reports titles to
				// the callback, which may be null.
				ret = new IcyInputStream(ret, period, playerCallback, null);
			}
		} else {
			Log.i(TAG, "This stream does not provide dynamic metainfo");
		}
		return ret;
	}

	/**
	 * Sets the player callback.
	 *
	 * @param playerCallback
	 *            the new icy metadata callback
	 */
	public void setIcyMetadataCallback(IcyMetadataCallback playerCallback) {
		this.playerCallback = playerCallback;
	}

	/**
	 * Factory for IcyOkHttpDataSources.
	 */
	public static class Factory implements DataSource.Factory {

		private final Predicate<String> contentTypePredicate;
		private final IcyMetadataCallback metaDataCallback;
		private final String userAgent;
		private final boolean allowCrossProtocolRedirects;
		private final Map<String, String> headers;
		private final ArrayList<Interceptor> interceptors;

		/**
		 * Instantiates a new OK http data source factory.
		 *
		 * @param userAgent
		 *            the user agent
		 * @param contentTypePredicate
		 *            the content type predicate
		 * @param allowCrossProtocolRedirects
		 *            allow cross protocol redirects
		 * @param metaDataCallback
		 * 			  the meta data callback
		 * @param headers
		 * 			  the headers to send with source
		 * @param interceptors
		 * 			  list of interceptors (e.g. logging interceptor or headers interceptor)
		 */
		public Factory(String userAgent,
				Predicate<String> contentTypePredicate,
				boolean allowCrossProtocolRedirects,
				IcyMetadataCallback metaDataCallback,
				Map<String, String> headers,
				ArrayList<Interceptor> interceptors) {
			this.userAgent = userAgent;
			this.contentTypePredicate = contentTypePredicate;
			this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
			this.metaDataCallback = metaDataCallback;
			this.headers = headers;
			this.interceptors = interceptors;
		}

		/**
		 * Each call builds a new client from the shared one, so the timeouts and interceptors
		 * apply only to this source.
		 */
		@Override
		public DataSource createDataSource() {
			OkHttpClient.Builder builder = okHttpClientStatic.newBuilder();

			// An 8 second limit for both connecting and each read, so a stalled stream fails
			// instead of hanging.
			builder.connectTimeout(8000, TimeUnit.MILLISECONDS);
			builder.readTimeout(8000, TimeUnit.MILLISECONDS);
			if (interceptors != null
					&& !interceptors.isEmpty()) {
				for (final Interceptor interceptor : interceptors) {
					// Added as network interceptors, so they see every redirect and the actual
					// wire request, including the Icy-Metadata header.
					builder.addNetworkInterceptor(interceptor);
				}
			}

			// Only disables cross-protocol redirects; when allowed, the shared client's setting is
			// kept.
			if(!allowCrossProtocolRedirects) {
				builder.followSslRedirects(allowCrossProtocolRedirects);
			}

			IcyOkHttpDataSource dataSource = new IcyOkHttpDataSource(
					builder.build(), userAgent,
					contentTypePredicate);
			dataSource.setIcyMetadataCallback(metaDataCallback);
			setHeadersForDataSource(dataSource, headers);
			return dataSource;
		}
	}
}
