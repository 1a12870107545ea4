/*
 * Runs the app under Robolectric against a local mock web server and checks that each analytics
 * backend gets the events the served config turns on. start() serves a config whose analytics
 * element carries the given attributes, points the shared settings at the same server, launches
 * the splash subclass and waits for the framework to initialise; visitHome() then gives a page
 * view, a volume-up key and a page leave. Each test reads the outcome where that backend's data
 * lands: a local SQS-compatible queue, the logs Robolectric captures, or requests the mock server
 * records.
 */
package com.renvolia.framework.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.Installation;
import com.zensario.predictor.AppHost;
import com.zensario.predictor.R;
import com.zensario.predictor.controller.activity.TSPredictorHomeActivity;
import com.zensario.predictor.controller.activity.TSPredictorIntroActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private final MockWebServer server = new MockWebServer();
	/**
	 * Static because Robolectric makes Intro itself; start() sets it before building the splash,
	 * and Intro reads it in initConfig.
	 */
	private static String configLocation;

	/** The splash as the app's own, with its config served from the local server. */
	public static class Intro extends TSPredictorIntroActivity {
		@Override
		public void initConfig() {
			// The parent's settings load first; then the name and config URL are replaced so the
			// config is fetched from the mock server.
			super.initConfig();
			appName = "Predictor";
			configUrl = configLocation;
		}
	}

	@After
	public void tearDown() throws Exception {
		// Each test has its own server, shut down after it.
		server.shutdown();
	}

	/** Serves a config with this analytics section and these plain shared settings; the splash starts the framework. */
	private MainApplication start(final String analytics, final String sharedSettings) throws Exception {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// The config path gets the test's attributes spliced into the analytics element,
				// e.g. googleAnalyticsEnabled="true" gives <analytics
				// googleAnalyticsEnabled="true"/>; the shared path gets the given body, and any
				// other path an empty one.
				if (request.getPath().startsWith("/config")) {
					return new MockResponse().setBody("<config><app chromecastEnabled=\"false\"/><analytics " + analytics + "/></config>");
				}
				return new MockResponse().setBody(request.getPath().startsWith("/shared") ? sharedSettings : "");
			}
		});
		configLocation = server.url("/config").toString();
		AppHost.bindPlayerServices();
		final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		app.setSharedSettingsLocation(server.url("/shared").toString(), R.raw.shared_settings_android_enc);
		Robolectric.buildActivity(Intro.class).setup();
		// The test fails unless the framework reports itself initialised within the wait.
		assertTrue(AppHost.waitFor(() -> app.frameworkInitialised, 60));
		return app;
	}

	/** Opens Home, presses volume up and leaves Home, as a user does. */
	private void visitHome() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TSPredictorHomeActivity.class).putExtra("url", "http://127.0.0.1/");
		ActivityController<TSPredictorHomeActivity> home = Robolectric.buildActivity(TSPredictorHomeActivity.class, intent).setup();
		// The key-up is delivered straight to the activity, as the system would deliver it.
		home.get().onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		// Pause and stop end the visit; the later tests expect the session end and page duration
		// events that follow from them.
		home.pause().stop();
	}

	private static String logs(String tag) {
		StringBuilder text = new StringBuilder();
		// Joins every message logged under the tag, one per line.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	/** Every message waiting in the queue, each one checked to be one batch of events. */
	private static String drain(AmazonSQSClient reader, String queueUrl) {
		StringBuilder events = new StringBuilder();
		List<Message> messages;
		// Receives up to ten messages at a time until a receive comes back empty; each body must
		// be one whole batch document.
		while (!(messages = reader.receiveMessage(new ReceiveMessageRequest(queueUrl).withMaxNumberOfMessages(10)).getMessages()).isEmpty()) {
			for (Message message : messages) {
				String body = message.getBody();
				assertTrue(body, body.startsWith("<events version=\"1\"><event>") && body.endsWith("</event></events>"));
				events.append(body);
			}
		}
		return events.toString();
	}

	@Test
	public void aimEventsGoToTheQueueInBatchesSentAtOnceOnCrashAndStop() throws Exception {
		// An ElasticMQ server on a free loopback port holds the queue; the finally block stops it
		// even when an assertion fails.
		SQSRestServer sqs = SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort().start();
		try {
			AmazonSQSClient reader = new AmazonSQSClient(new BasicAWSCredentials("reader", "reader-secret"));
			reader.setEndpoint("http://127.0.0.1:" + sqs.waitUntilStarted().localAddress().getPort());
			// This queue URL goes into the config, so the app sends to the queue the test drains.
			String queueUrl = reader.createQueue("aim").getQueueUrl();

			// the SDK's request log shows each request as sent, signature included
			final StringBuilder requests = new StringBuilder();
			java.util.logging.Logger requestLog = java.util.logging.Logger.getLogger("com.amazonaws.request");
			requestLog.setLevel(java.util.logging.Level.FINE);
			requestLog.addHandler(new java.util.logging.Handler() {
				@Override
				public void publish(java.util.logging.LogRecord record) {
					// Every record is kept so the check below can find the shared-settings access
					// key in the signed header.
					requests.append(record.getMessage()).append('\n');
				}
				@Override
				public void flush() {
				}
				@Override
				public void close() {
				}
			});
			// Only four event types are enabled, and the queue keys come from the shared settings
			// rather than the config.
			MainApplication app = start("aimAnalyticsEnabled=\"true\" aimAnalyticsUrl=\"" + queueUrl + "\""
					+ " aimAnalyticsEnabledEventTypes=\"app.stop,app.crash,page.didAppear,volume.up\"",
					"{\"aimAnalyticsAccessKey\":\"TESTACCESSKEY\",\"aimAnalyticsSecretKey\":\"test-secret\"}");
			visitHome();
			// The uncaught exception is what yields the app.crash event, with its message as the
			// description; join waits up to 10 s for the thread to end.
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			crashing.start();
			crashing.join(10000);

			// the crash goes out at once, with what was batched before it
			String crashed = drain(reader, queueUrl);
			assertTrue(crashed.contains("<eventType>page.didAppear</eventType>"));
			assertTrue(crashed.contains("<pageId>TSPredictorHomeActivity</pageId>"));
			assertTrue(crashed.contains("<eventType>volume.up</eventType>"));
			assertTrue(crashed.contains("<eventType>app.crash</eventType>"));
			assertTrue(crashed.contains("<crashDescription>boom</crashDescription>"));
			assertTrue(crashed.contains("<appId>com.zensario.predictor</appId><time>"));
			// The device id here is the installation id, while the Nielsen requests carry the
			// ANDROID_ID.
			assertTrue(crashed.contains("<deviceId>" + Installation.id(app) + "</deviceId>"));
			assertTrue(crashed.contains("<osName>Android</osName><appVersion>1.0</appVersion>"));
			assertTrue(crashed.contains("<deviceManufacturer>robolectric</deviceManufacturer>"));
			// The signature names the access key from the shared settings, so the app signs its
			// queue requests with those keys.
			assertTrue(requests.toString(), requests.toString().contains("Authorization: AWS4-HMAC-SHA256 Credential=TESTACCESSKEY/"));
			// only the listed types are sent
			assertFalse(crashed.contains("app.start"));
			assertFalse(crashed.contains("session.start"));
			assertFalse(crashed.contains("page.willDisappear"));

			// Cleaning the application is the stop, and its app.stop batch must be the first one
			// sent after the crash was drained.
			app.clean();
			String stopped = drain(reader, queueUrl);
			assertTrue(stopped.startsWith("<events version=\"1\"><event><eventType>app.stop</eventType>"));
		} finally {
			sqs.stopAndWait();
		}
	}

	@Test
	public void googleAnalyticsTrackerOfTheConfiguredAccountGetsScreenViewsAndEvents() throws Exception {
		// a dry run logs each hit the tracker would send
		GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
		start("googleAnalyticsEnabled=\"true\" googleAnalyticsAccountId=\"UA-1234-5\"", "{}");
		visitHome();
		// Hits go out asynchronously, so the log is polled for an event hit before all of it is
		// read.
		assertTrue(AppHost.waitFor(() -> logs("GAv4").contains("t=event"), 10));
		String hits = logs("GAv4");
		// The screen name is the activity's full class name, while the event label uses the simple
		// name.
		assertTrue(hits, hits.contains("cd=com.zensario.predictor.TSPredictorHomeActivity, cid="));
		assertTrue(hits.contains("t=screenview, tid=UA-1234-5"));
		assertTrue(hits.contains("ea=page view duration, ec=page, el=TSPredictorHomeActivity, ev=0"));
		assertTrue(hits.contains("t=event, tid=UA-1234-5"));
	}

	@Test
	public void flurryAndWebtrendsGetTheirIdsPageViewsEventsAndSessions() throws Exception {
		MainApplication app = start("flurryAnalyticsEnabled=\"true\" flurryAnalyticsAccountId=\"FLURRY-KEY\" webtrendsAnalyticsEnabled=\"true\"", "{}");
		visitHome();
		// The expected text is the exact call sequence in order: Flurry's setup, then its session
		// around the page view and the two events.
		assertEquals("setCaptureUncaughtExceptions(false)\nsetUserId(" + Installation.id(app) + ")\ninit(FLURRY-KEY)\n"
				+ "onStartSession(TSPredictorHomeActivity)\nonPageView()\nlogEvent(com.zensario.predictor.TSPredictorHomeActivity)\n"
				+ "logEvent(page, {action=page view duration, label=TSPredictorHomeActivity, category=page, value=0})\n"
				+ "onEndSession(TSPredictorHomeActivity)\n", logs("FlurryAgent"));
		// Webtrends is configured, started, shown one screen view and ended, each call as logged.
		assertEquals("ConfigureDC(com.zensario.predictor)\nonApplicationStart(Predictor, {})\nonActivityStart(TSPredictorHomeActivity, {})\n"
				+ "onScreenView(/Predictor/screen/view, {})\n  com.zensario.predictor.TSPredictorHomeActivity, view, \n"
				+ "onActivityEnd(TSPredictorHomeActivity, {})\n", logs("Webtrends"));
	}

	@Test
	public void nielsenGetsOneRequestForEachPageView() throws Exception {
		// Nielsen requests go to the mock server, recorded alongside the config and settings
		// fetches.
		MainApplication app = start("nielsenAnalyticsEnabled=\"true\" nielsenAnalyticsUrl=\"" + server.url("/nielsen") + "\"", "{}");
		visitHome();
		visitHome();
		// two views at once: their requests overlap on the one client
		app.analytics.nielsenAnalytics.viewPage("com.zensario.predictor.TSPredictorHomeActivity");
		app.analytics.nielsenAnalytics.viewPage("com.zensario.predictor.TSPredictorHomeActivity");
		// Each Nielsen request must carry the device's ANDROID_ID as its id.
		String id = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
		// Four views are expected, two from the visits and two direct; requests to other paths are
		// taken without being counted.
		for (int views = 0; views < 4; ) {
			RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
			assertNotNull(request);
			if (request.getPath().startsWith("/nielsen")) {
				// The si value joins the app name, package and version with dots as underscores,
				// then the escaped page path; rnd may be any number.
				assertTrue(request.getPath(), request.getPath().matches("/nielsen\\?ci=austereo-app&cg=0&si=app_sampleradio-android-com_zensario_predictor-v1_0_"
						+ "%2Fpage%2Fcom_zensario_predictor_TSPredictorHomeActivity&rnd=\\d+&id=" + id));
				views++;
			}
		}
		// No fifth request may arrive, so each view is sent exactly once.
		assertNull(server.takeRequest(1, TimeUnit.SECONDS));
	}

	@Test
	public void streamMetrixReportsPlayValidUpdatesAndStop() throws Exception {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// a slow server: the stop is sent while the update still waits for its answer
				return new MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS);
			}
		});
		// Built directly, apart from the framework, with the server's /sm/ path, account acc1 and
		// an agent prefix.
		StreamMetrixAnalytics streamMetrix = new StreamMetrixAnalytics(server.url("/sm/").toString(), "acc1", "Agent/");
		// The station name holds spaces, brackets, a pipe and quotes to test its escaping.
		streamMetrix.streamStart("Station [One] | \"FM\"", "http://127.0.0.1/stream", null);
		for (String event : new String[] {"play", "valid", "update", "stop"}) {
			if (event.equals("stop")) {
				// The stop is sent only once the update has been taken.
				streamMetrix.streamStop();
			}
			// the valid report comes 3 s after play, the first update 10 s later
			String[] fields = server.takeRequest(30, TimeUnit.SECONDS).getPath().split("\\*", -1);
			assertEquals("/sm/acc1", fields[0]);
			// Each unsafe character is percent-encoded: space %20, brackets %5B and %5D, pipe %7C,
			// quote %22.
			assertEquals("Station%20%5BOne%5D%20%7C%20%22FM%22", fields[2]);
			assertEquals(event, fields[6]);
			// The agent prefix is followed by the OS release.
			assertEquals("Agent/" + android.os.Build.VERSION.RELEASE, fields[8]);
		}
	}
}
