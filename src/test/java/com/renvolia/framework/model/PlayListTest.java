/*
 * Tests PlayList, which fetches a PLS or M3U list or takes a plain stream URL, and PlayLists,
 * which keeps one list slot per parse call. A failed parse still takes its slot, so later stations
 * keep their indices.
 */
package com.renvolia.framework.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayListTest {

	/**
	 * Entry 1 is the advert and entry 2 the live stream, with length -1.
	 */
	private static final String PLS = "[playlist]\nFile1=http://ads.example/pre.mp3\nTitle1=Ad\n"
			+ "File2=http://live.example/hq.mp3\nLength2=-1\nNumberOfEntries=2\n";
	private static final String M3U = "#EXTM3U\n\n#EXTINF:-1,Live\nhttp://live.example/lq.aac\n";

	private final MockWebServer server = new MockWebServer();

	@Before
	public void setUp() throws Exception {
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	/**
	 * Queues one response and returns a URL on the server. Responses are served in order
	 * regardless of path, so each serve must be read by the next parse.
	 */
	private String serve(String path, String body) {
		server.enqueue(new MockResponse().setBody(body));
		return server.url(path).toString();
	}

	@Test
	public void resolvesPlsM3uAndPlainUrls() {
		PlayList pls = new PlayList();
		assertTrue(pls.parse(serve("/live.pls?sid=1", PLS)));
		assertEquals("http://ads.example/pre.mp3", pls.getAdvert().file);
		assertEquals("http://live.example/hq.mp3", pls.getStream().file);
		// In this PLS the stream is at index 1, and index 2 is past the end. In the M3U below it
		// is at index 0.
		assertEquals("http://live.example/hq.mp3", pls.getStream(1).file);
		assertEquals(-1, pls.getStream(1).length);
		assertNull(pls.getStream(2));

		PlayList m3u = new PlayList();
		assertTrue(m3u.parse(serve("/live.m3u", M3U)));
		assertEquals("http://live.example/lq.aac", m3u.getStream(0).file);
		// An M3U list gives no advert.
		assertNull(m3u.getAdvert());

		PlayList plain = new PlayList();
		// A URL that is neither PLS nor M3U becomes the stream itself, with no fetch.
		assertTrue(plain.parse("http://live.example/direct.mp3"));
		assertEquals("http://live.example/direct.mp3", plain.getStream().file);
	}

	@Test
	public void playListsKeepOneListPerStationEvenWhenOneFails() {
		PlayLists lists = new PlayLists();
		assertTrue(lists.parse(serve("/pop.pls?sid=9", PLS)));
		server.enqueue(new MockResponse().setResponseCode(404));
		// Both 404s return false but still take slots 1 and 2, which then give null.
		assertFalse(lists.parse(server.url("/missing.pls").toString()));
		server.enqueue(new MockResponse().setResponseCode(404));
		assertFalse(lists.parse(server.url("/missing.m3u").toString()));
		assertTrue(lists.parse(serve("/c.m3u", M3U)));
		assertTrue(lists.parse("http://live.example/direct.mp3"));

		assertEquals("http://ads.example/pre.mp3", lists.getAdvert(0).file);
		assertEquals("http://live.example/hq.mp3", lists.getStream(0).file);
		assertNull(lists.getStream(1));
		assertNull(lists.getStream(2));
		assertEquals("http://live.example/lq.aac", lists.getStream(3).file);
		assertEquals("http://live.example/direct.mp3", lists.getStream(4).file);
		// Five parse calls fill slots 0 to 4, so slot 5 is empty.
		assertNull(lists.getStream(5));
	}
}
