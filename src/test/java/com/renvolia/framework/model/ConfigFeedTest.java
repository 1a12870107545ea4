/*
 * Tests ConfigFeed's chain of sources: the URL is tried first, then a copy cached from an earlier
 * load of the same URL, then a bundled raw resource. load reports success whichever source
 * answers. The host groups in a loaded config reach the DynamicHostManager singleton, which setUp
 * initialises before each test. A second test checks that a slow answer is dropped at the read
 * timeout, and that a polled Feed loads again after a failed load even when Last-Modified is
 * unchanged.
 */
package com.renvolia.framework.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvolia.framework.R;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class ConfigFeedTest {

	/**
	 * One app element with two attributes, one host group with one host, and a streams list whose
	 * second element is empty.
	 */
	private static final String CONFIG = "<config><app forceUpdate=\"true\" forceUpdateMinSupportedAppVersion=\"1.10\"/>"
			+ "<hosts><hostGroup name=\"servicesHost\" defaultTimeout=\"5\" exclusionTimeAfterFailure=\"1000\">"
			+ "<host name=\"s1.feeds.test\"/></hostGroup></hosts><streams><stream>a</stream><stream/></streams></config>";

	private final MockWebServer server = new MockWebServer();
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server.start();
		DynamicHostManager.getInstance().initHosts(context);
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	/** A failed load waits out the load timeout, so failing ones get a short one. */
	private ConfigFeed load(String path, int loadTimeout) {
		ConfigFeed feed = new ConfigFeed();
		feed.setLoadTimeout(loadTimeout);
		// R.raw.android_config_pred_1_1 is the last fallback. That is why load stays true even
		// when the server fails.
		assertTrue(feed.load(context, server.url(path).toString(), R.raw.android_config_pred_1_1));
		return feed;
	}

	@Test
	public void loadsFromTheServerThenItsCacheThenTheBundledResource() {
		// MockWebServer hands out queued responses in order whatever the path, so each enqueue is
		// used by exactly the next load.
		server.enqueue(new MockResponse().setBody(CONFIG));
		ConfigFeed live = load("/config.xml", 10000);
		assertEquals("true", live.getValue("app", "forceUpdate"));
		assertTrue(live.hasValue("app", "forceUpdateMinSupportedAppVersion"));
		// A missing attribute gives hasValue false, and a missing section ("urls") gives getValue
		// null.
		assertFalse(live.hasValue("app", "disableApp"));
		assertNull(live.getValue("urls", "predictorUrl"));
		assertEquals("s1.feeds.test", DynamicHostManager.getInstance().getHost("servicesHost").hostName);
		// An empty element reads as an empty string, not null, and keeps its place in the array.
		assertArrayEquals(new String[] { "a", "" }, live.getArray("streams", "stream"));

		server.enqueue(new MockResponse().setResponseCode(500));
		// The server fails for the same URL, so the copy cached by the first load answers, with
		// "1.10".
		ConfigFeed cached = load("/config.xml", 10000);
		assertEquals("1.10", cached.getValue("app", "forceUpdateMinSupportedAppVersion"));

		server.enqueue(new MockResponse().setResponseCode(500));
		// No copy is cached for this path, so the bundled resource answers: forceUpdate "false",
		// plus a predictorUrl that the live config lacked.
		ConfigFeed bundled = load("/other.xml", 1500);
		assertEquals("false", bundled.getValue("app", "forceUpdate"));
		assertEquals("https://predictor.example/?uid=", bundled.getValue("urls", "predictorUrl"));
	}

	@Test
	public void aSlowAnswerTimesOutAndAFailedLoadIsTriedAgainThoughUnmodified() throws Exception {
		// an answer slower than the read timeout is not waited for: the bundled config serves
		server.enqueue(new MockResponse().setBody(CONFIG).setHeadersDelay(2, TimeUnit.SECONDS));
		ConfigFeed slow = new ConfigFeed();
		// 500 ms is well under the 2-second header delay queued above.
		slow.setReadTimeout(500);
		slow.setLoadTimeout(3000);
		assertTrue(slow.load(context, server.url("/slow.xml").toString(), R.raw.android_config_pred_1_1));
		assertEquals("false", slow.getValue("app", "forceUpdate"));
		// Consumes the slow request, so the takeRequest checks below see only the polled feed's
		// requests.
		server.takeRequest();

		// a polled feed whose load failed loads again though its Last-Modified stays the same
		String modified = "Mon, 01 Jan 2024 00:00:00 GMT";
		// Queue order: HEAD with Last-Modified, GET failing with 500, HEAD with the same
		// Last-Modified, then a GET that succeeds.
		server.enqueue(new MockResponse().setHeader("Last-Modified", modified));
		server.enqueue(new MockResponse().setResponseCode(500));
		server.enqueue(new MockResponse().setHeader("Last-Modified", modified));
		server.enqueue(new MockResponse().setBody(CONFIG));
		Feed feed = new Feed();
		feed.setUrl(server.url("/polled.xml").toString());
		feed.setIgnoreUnmodified(true);
		feed.setUpdateInterval(1);
		feed.setLoadTimeout(1000);
		feed.addObserver((o, arg) -> { });
		feed.startFeed();
		assertEquals("HEAD", server.takeRequest(5, TimeUnit.SECONDS).getMethod());
		assertEquals("GET", server.takeRequest(5, TimeUnit.SECONDS).getMethod());
		// The wait is longer here because it covers the failed GET's load timeout plus the next
		// poll.
		assertEquals("HEAD", server.takeRequest(10, TimeUnit.SECONDS).getMethod());
		// A GET after the repeated Last-Modified shows that the failed load is tried again rather
		// than skipped as unmodified.
		assertEquals("GET", server.takeRequest(5, TimeUnit.SECONDS).getMethod());
		// Stops polling before tearDown shuts the server down.
		feed.stopFeed();
	}
}
