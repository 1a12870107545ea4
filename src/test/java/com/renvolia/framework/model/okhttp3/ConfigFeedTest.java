/*
 * Checks how ConfigFeed loads an XML feed: from the server with basic credentials, then from the
 * copy kept for the same URL, then from a bundled raw resource. It also checks that only real
 * server errors mark the feed's host as failed. Each test instance has its own MockWebServer, shut
 * down after the test. Enqueued responses are answered in order, so the order of the loads must
 * match the order of the queue.
 */
package com.renvolia.framework.model.okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.DynamicHostManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigFeedTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets a fresh server and queue.
	 */
	private final MockWebServer server = new MockWebServer();
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	@Test
	public void loadsFromTheServerWithCredentialsThenTheCacheThenTheBundledFile() throws Exception {
		// One attribute value and a two-item list, read back below through getValue and getArray.
		server.enqueue(new MockResponse().setBody("<config><urls predictorUrl=\"https://live.test/?u=\"/><list><i>a</i><i>b</i></list></config>"));
		String url = server.url("/config.xml").toString();
		ConfigFeed live = new ConfigFeed();
		live.setHTTPAuthorization("user", "secret");
		assertTrue(live.load(context, url, R.raw.android_config_pred_1_1, true));
		// The recorded request shows that the credentials set before load went out as a basic
		// Authorization header.
		assertEquals(Credentials.basic("user", "secret"), server.takeRequest().getHeader("Authorization"));
		assertEquals("https://live.test/?u=", live.getValue("urls", "predictorUrl"));
		assertEquals(2, live.getArray("list", "i").length);
		// With the server down, the next load can succeed only from the copy stored by the load
		// above for this URL.
		server.shutdown();

		ConfigFeed cached = new ConfigFeed();
		assertTrue(cached.load(context, url, R.raw.android_config_pred_1_1, true));
		assertEquals("https://live.test/?u=", cached.getValue("urls", "predictorUrl"));

		ConfigFeed bundled = new ConfigFeed();
		// A different URL has no stored copy and the server is gone, so the bundled resource
		// answers; its predictorUrl differs from the served one.
		assertTrue(bundled.load(context, url + "?other", R.raw.android_config_pred_1_1, true));
		assertEquals("https://predictor.example/?uid=", bundled.getValue("urls", "predictorUrl"));

		// With the last argument false and a raw resource that is not this config, load returns
		// false.
		assertFalse(new ConfigFeed().load(context, url + "?none", R.raw.shared_settings_android_enc, false));
	}

	@Test
	public void startSendsEachCredentialAndReportsNoConfig() throws Exception {
		// The first answer is the shared settings, whose configUserName and configPassword are
		// then sent with the config request; the 404 for the config ends in STATUS_NO_CONFIG.
		server.enqueue(new MockResponse().setBody("{\"configUserName\":\"cfg\",\"configPassword\":\"pw\"}"));
		server.enqueue(new MockResponse().setResponseCode(404));
		MainApplication app = (MainApplication) context;
		app.setSharedSettingsLocation(server.url("/settings.json").toString(), R.raw.shared_settings_android_enc);
		// The config's fallback is the same raw resource as the shared settings, not a config
		// file.
		app.setConfigLocation(server.url("/config.xml").toString(), R.raw.shared_settings_android_enc);
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicReference<MainApplication.InitStatus> status = new AtomicReference<MainApplication.InitStatus>();
		app.initFramework(new MainApplication.FrameworkInitialisedListener() {
			public void onFrameworkInitialised(MainApplication.InitStatus s, Object data) {
				status.set(s);
				done.countDown();
			}
		});
		// The listener may be called later than initFramework returns, so the latch waits up to 20
		// seconds for it.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(MainApplication.InitStatus.STATUS_NO_CONFIG, status.get());
		// the app's own basic auth for the shared settings, their config credentials for the config
		assertEquals(Credentials.basic("YOUR_BASIC_AUTH_USERNAME", "YOUR_BASIC_AUTH_PASSWORD"), server.takeRequest().getHeader("Authorization"));
		assertEquals(Credentials.basic("cfg", "pw"), server.takeRequest().getHeader("Authorization"));
	}

	@Test
	public void onlyRealFailuresCountAgainstTheHostAndAClearedCacheIsNotAskedAfter() throws Exception {
		// The feed names the mock server as the one host in group configHost; failures for it are
		// kept in the HostSettings preferences under configHost_<host>_errortime.
		String hosts = "<hosts><hostGroup name=\"configHost\" defaultTimeout=\"5\" exclusionTimeAfterFailure=\"60000\"><host name=\""
				+ server.getHostName() + "\"/></hostGroup></hosts>";
		// Four answers in order: a full feed with Last-Modified, a 304, a 500, and an empty config
		// after the cache is cleared.
		server.enqueue(new MockResponse().setHeader("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT").setBody("<config>" + hosts + "</config>"));
		server.enqueue(new MockResponse().setResponseCode(304));
		server.enqueue(new MockResponse().setResponseCode(500));
		server.enqueue(new MockResponse().setBody("<config/>"));
		String url = server.url("/hosts.xml").toString();
		SharedPreferences hostSettings = context.getSharedPreferences("HostSettings", Context.MODE_PRIVATE);
		String errorTime = "configHost_" + server.getHostName() + "_errortime";
		DynamicHostManager.getInstance().initHosts(context);
		ConfigFeed feed = new ConfigFeed();
		assertTrue(feed.load(context, url, R.raw.android_config_pred_1_1, true));
		// not modified: the host is well and the cached copy serves
		assertTrue(feed.load(context, url, R.raw.android_config_pred_1_1, true));
		assertFalse(hostSettings.contains(errorTime));
		// The 500 is a real failure: the load still succeeds from the stored copy, but an error
		// time is now recorded for the host.
		assertTrue(new ConfigFeed().load(context, url, R.raw.android_config_pred_1_1, true));
		assertTrue(hostSettings.contains(errorTime));

		// After clearCache the next request carries no If-Modified-Since, so the server's empty
		// config is taken in full.
		feed.clearCache();
		assertTrue(feed.load(context, url, R.raw.android_config_pred_1_1, true));
		// The first request is skipped; the second, answered with 304, sent back the stored
		// Last-Modified date.
		server.takeRequest();
		assertEquals("Mon, 01 Jan 2024 00:00:00 GMT", server.takeRequest().getHeader("If-Modified-Since"));
		// The 500 request is skipped; the fourth came after clearCache.
		server.takeRequest();
		assertNull(server.takeRequest().getHeader("If-Modified-Since"));
	}
}
