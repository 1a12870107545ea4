/*
 * Runs StreamProxy end to end. A mock server plays an ICY stream, and the test fetches it through
 * the proxy's local port. It asserts that the client gets only the audio bytes while each
 * in-stream title reaches the proxy's observers. It also checks what the proxy sent upstream: the
 * path, the Icy-MetaData request, the configured User-Agent and a header passed on from the
 * client. init, setUserAgent and start come before the request, and both ports are released in
 * finally.
 */
package com.renvolia.framework.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class StreamProxyTest {

	@Test
	public void proxyServesTheAudioWithoutMetadataAndNotifiesTitles() throws Exception {
		MockWebServer server = new MockWebServer();
		server.enqueue(IcyMetadataTest.icyResponse());
		StreamProxy proxy = new StreamProxy();
		proxy.init();
		proxy.setUserAgent("PredictorTest");
		proxy.start();
		// The list is synchronized because update may be called from a thread other than the
		// test's.
		final List<Object> titles = Collections.synchronizedList(new ArrayList<Object>());
		proxy.addObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				titles.add(data);
			}
		});
		try {
			// the URL StreamingServiceBinderSimple hands the player
			String url = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), server.url("/live"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			URLConnection connection = new URL(url).openConnection();
			connection.setRequestProperty("X-Station", "one");
			InputStream in = connection.getInputStream();
			// Reading byte by byte to end of stream makes the comparison cover everything the
			// proxy sent.
			for (int b; (b = in.read()) != -1;) {
				out.write(b);
			}
			in.close();
			assertArrayEquals(IcyMetadataTest.AUDIO, out.toByteArray());
			// This is checked only after the stream has ended, so every title must have been
			// notified by the time the proxy finished sending.
			assertEquals(IcyMetadataTest.TITLES, titles);
			RecordedRequest request = server.takeRequest();
			assertEquals("/live", request.getPath());
			// Icy-MetaData: 1 asks an ICY server to interleave metadata. The client never set it,
			// so the proxy added it.
			assertEquals("1", request.getHeader("Icy-MetaData"));
			assertEquals("PredictorTest", request.getHeader("User-Agent"));
			// The client's own request header is passed through upstream.
			assertEquals("one", request.getHeader("X-Station"));
		} finally {
			proxy.stop();
			server.shutdown();
		}
	}
}
