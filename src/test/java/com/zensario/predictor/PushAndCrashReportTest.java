/*
 * Robolectric tests for push registration and crash reporting against a local MockWebServer. setUp
 * serves a config whose analytics, push registration and crash URLs all point at that server. The
 * Intro subclass redirects the splash to that config, and start() builds the splash and waits for
 * a fresh framework initialisation. take() then reads recorded requests until one matches a path.
 * One test checks that registration happens once per sender id. The other crashes a thread and
 * checks that the report is kept, sent to analytics, then posted on the next start.
 */
package com.zensario.predictor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.renvolia.framework.analytics.AimAnalytics;
import com.renvolia.framework.analytics.AmazonClientManager;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.Installation;
import com.zensario.predictor.controller.activity.TSPredictorIntroActivity;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The shadow makes Google Play services report themselves available, which push registration
 * needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtil.class)
public class PushAndCrashReportTest {

	/**
	 * The config's #PACKAGE# placeholder filled with the app's package name.
	 */
	private static final String PUSH_PATH = "/push/com.zensario.predictor/register";
	/**
	 * Static because the nested activity is created by Robolectric and has no test instance to
	 * read from.
	 */
	private static String configUrl;
	/**
	 * Volatile because the test thread rewrites it while MockWebServer's dispatcher thread reads
	 * it.
	 */
	private volatile String config;

	public static class Intro extends TSPredictorIntroActivity {
		@Override
		public void initConfig() {
			super.initConfig();
			// The unqualified configUrl is the field inherited from the splash, and inherited
			// members win over the enclosing class's. Assigning after super replaces the config
			// URL the splash set up.
			configUrl = PushAndCrashReportTest.configUrl;
		}
	}

	private final MockWebServer server = new MockWebServer();
	private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server.start();
		// aimAnalyticsEnabledEventTypes limits analytics to app.crash events.
		config = "<config><urls predictorUrl=\"https://predictor.example/?uid=\"/>"
				+ "<analytics aimAnalyticsEnabled=\"true\" aimAnalyticsUrl=\"" + server.url("/queue") + "\" aimAnalyticsEnabledEventTypes=\"app.crash\"/>"
				+ "<gcm gcmSenderId=\"4321\" pushNotificationRegistrationUrl=\"" + server.url("/push/#PACKAGE#/register") + "\"/>"
				+ "<misc acraHttpPostUrl=\"" + server.url("/crash") + "\"/></config>";
		server.setDispatcher(new Dispatcher() {
			public MockResponse dispatch(RecordedRequest request) {
				// The shared settings path answers 404 and config.xml the current config. Any
				// other path, push and crash posts included, gets an empty JSON object.
				return request.getPath().equals("/shared") ? new MockResponse().setResponseCode(404)
						: new MockResponse().setBody(request.getPath().equals("/config.xml") ? config : "{}");
			}
		});
		configUrl = server.url("/config.xml").toString();
		app.setSharedSettingsLocation(server.url("/shared").toString(), com.renvolia.framework.R.raw.shared_settings_android_enc);
		AppHost.bindPlayerServices();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private void start() throws Exception {
		// Cleared so the wait sees this start's initialisation, not the flag left true by an
		// earlier start.
		app.frameworkInitialised = false;
		Robolectric.buildActivity(Intro.class).setup();
		assertTrue(AppHost.waitFor(() -> app.frameworkInitialised, 60));
	}

	/** The next request to the path, or null when none comes within the given seconds. */
	private RecordedRequest take(String path, int seconds) throws Exception {
		// takeRequest returns null after the timeout. Requests for other paths are consumed and
		// dropped here, so a later take cannot see them.
		for (RecordedRequest request; (request = server.takeRequest(seconds, TimeUnit.SECONDS)) != null; ) {
			if (request.getPath().equals(path)) {
				return request;
			}
		}
		return null;
	}

	@Test
	public void registersForPushOnceAndTellsTheServer() throws Exception {
		start();
		RecordedRequest post = take(PUSH_PATH, 10);
		assertTrue(post.getHeader("Content-Type").startsWith("application/json"));
		JSONObject body = new JSONObject(post.getBody().readUtf8());
		assertEquals(Installation.id(app), body.getString("uid"));
		SharedPreferences prefs = app.getSharedPreferences("IntroActivity", Context.MODE_PRIVATE);
		String token = prefs.getString(MainApplication.PROPERTY_REG_ID, null);
		assertEquals(token, body.getString("token"));
		// The token carries the package and the config's sender id 4321.
		assertTrue(token.startsWith("com.zensario.predictor:4321:"));
		assertEquals(1, prefs.getInt("appVersion", 0));
		// The expiry must be about now plus REGISTRATION_EXPIRY_TIME_MS, with a minute's slack for
		// test time.
		assertTrue(prefs.getLong("onServerExpirationTimeMs", 0) > System.currentTimeMillis() + MainApplication.REGISTRATION_EXPIRY_TIME_MS - 60000);
		// The AIM registration is recorded later than the push post, so it is polled for.
		assertTrue(AppHost.waitFor(() -> app.settings.contains("AlertsRegisteredWithAIM"), 5));
		assertEquals(token, app.settings.getString("AlertsRegistrationID"));

		start();
		// Same sender id and a stored token, so no registration is posted within 2 seconds and the
		// token is unchanged.
		assertNull(take(PUSH_PATH, 2));
		assertEquals(token, prefs.getString(MainApplication.PROPERTY_REG_ID, null));

		// A new sender id registers again, once
		config = config.replace("4321", "8765");
		start();
		assertTrue(new JSONObject(take(PUSH_PATH, 10).getBody().readUtf8()).getString("token").startsWith("com.zensario.predictor:8765:"));
		// The new token is now stored, so a fourth start posts nothing again.
		start();
		assertNull(take(PUSH_PATH, 2));
	}

	@Test
	public void crashIsKeptAndSentToAnalyticsThenPostedOnTheNextStart() throws Exception {
		start();
		final List<String> sqs = new CopyOnWriteArrayList<String>();
		// The static client manager is replaced so SQS messages are recorded in the list instead
		// of leaving the process.
		AimAnalytics.clientManager = new AmazonClientManager() {
			@Override
			public AmazonSQSClient sqs() {
				return new AmazonSQSClient(new BasicAWSCredentials("key", "secret")) {
					@Override
					public SendMessageResult sendMessage(SendMessageRequest request) {
						sqs.add(request.getMessageBody());
						return new SendMessageResult();
					}
				};
			}
		};
		// One app per process on Android: the handler it passes crashes on is the process's own, not a
		// previous test's app's (which would pass them back to this one).
		Field processHandler = MainApplication.class.getDeclaredField("defaultHandler");
		// The field is static (set on null). A no-op handler keeps the crash from travelling
		// further once the app has handled it.
		processHandler.setAccessible(true);
		processHandler.set(null, (Thread.UncaughtExceptionHandler) (t, e) -> { });
		// An uncaught exception on a new thread reaches the app's default uncaught-exception
		// handler.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		crashing.join(5000);
		String trace = app.settings.getString("CrashReportStackTrace");
		assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"));
		String time = app.settings.getString("CrashReportTime");
		// CrashReportTime is in epoch seconds, hence dividing millis by 1000, and must be within a
		// minute of now.
		assertTrue(Math.abs(Long.parseLong(time) - System.currentTimeMillis() / 1000) < 60);
		assertEquals(1, sqs.size());
		assertTrue(sqs.get(0).contains("app.crash") && sqs.get(0).contains("<crashDescription>boom</crashDescription>"));

		start();
		// The next start posts the saved crash to /crash as a URL-encoded form, decoded below
		// before matching fields.
		RecordedRequest report = take("/crash", 5);
		String form = URLDecoder.decode(report.getBody().readUtf8(), "UTF-8");
		assertTrue(form.contains("STACK_TRACE=" + trace) && form.contains("TIME=" + time));
		assertTrue(form.contains("PACKAGE_NAME=com.zensario.predictor") && form.contains("INSTALLATION_ID=" + Installation.id(app)));
		// Once posted, the stored stack trace is gone from both the settings and the app_name
		// preferences.
		assertFalse(app.settings.contains("CrashReportStackTrace"));
		assertFalse(app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).contains("CrashReportStackTrace"));
	}
}
