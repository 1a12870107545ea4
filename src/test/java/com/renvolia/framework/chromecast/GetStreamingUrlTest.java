/*
 * Checks that the resolver turns a PLS and an M3U playlist into their stream addresses in file
 * order, and a failed download into an empty list. The three queued responses are served in
 * request order, whatever the path, so the call order must match the enqueue order.
 */
package com.renvolia.framework.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetStreamingUrlTest {

	@Test
	public void playlistsResolveToTheirStreamsInFileOrder() throws Exception {
		MockWebServer server = new MockWebServer();
		// Title, Length and Version lines sit among the File entries and must not appear in the
		// result.
		server.enqueue(new MockResponse().setBody("[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:1/live.mp3\n"
				+ "Title1=Live\nLength1=-1\nFile2=http://127.0.0.1:1/backup.mp3\nVersion=2\n"));
		// The #EXTM3U and #EXTINF lines and the blank line are skipped; only the address lines are
		// kept.
		server.enqueue(new MockResponse().setBody("#EXTM3U\n#EXTINF:-1,Live\nhttp://127.0.0.1:1/live.aac\n\nhttp://127.0.0.1:1/backup.aac\n"));
		server.enqueue(new MockResponse().setResponseCode(404));
		server.start();
		try {
			GetStreamingUrl resolver = new GetStreamingUrl(RuntimeEnvironment.getApplication());
			assertEquals(Arrays.asList("http://127.0.0.1:1/live.mp3", "http://127.0.0.1:1/backup.mp3"),
					resolver.getStreamingUrl(server.url("/radio.pls").toString()));
			assertEquals(Arrays.asList("http://127.0.0.1:1/live.aac", "http://127.0.0.1:1/backup.aac"),
					resolver.getStreamingUrl(server.url("/radio.m3u").toString()));
			// A 404 gives an empty list rather than an exception.
			assertTrue(resolver.getStreamingUrl(server.url("/gone.pls").toString()).isEmpty());
		} finally {
			server.shutdown();
		}
	}
}
