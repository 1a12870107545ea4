/*
 * Robolectric tests for the dialogs the splash shows while starting: no network, forced update,
 * app disabled, config timeout, and an auto-update that downloads an APK and opens the installer.
 * ServedIntroActivity reads its config from a local MockWebServer through the static served URL,
 * which each test sets before building it. startsWithDialog builds a splash, advances main-looper
 * time, waits for the dialog fragment under a tag and returns its AlertDialog. config() edits the
 * bundled config's flags for each served response.
 */
package com.zensario.predictor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.renvolia.framework.controller.MainApplication;
import com.zensario.predictor.controller.activity.TSPredictorIntroActivity;

import java.io.File;
import java.time.Duration;
import java.util.Scanner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupDialogsTest {

	/** The splash with its config served by a local server. */
	public static class ServedIntroActivity extends TSPredictorIntroActivity {
		/**
		 * Static so Robolectric-created instances can read the URL the test set.
		 */
		static String served;

		@Override
		public void initConfig() {
			super.initConfig();
			// Replaces the inherited config URL after super has set it.
			configUrl = served;
		}
	}

	@Before
	public void bindServices() {
		// As on Android, unbinding a service (when the app exits) does not report it disconnected.
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		AppHost.bindPlayerServices();
	}

	/** Opens the splash and returns the dialog the start-up shows under that tag. */
	private static AlertDialog startsWithDialog(Class<? extends FragmentActivity> splash, final String tag, int idleSeconds) throws Exception {
		final FragmentActivity intro = Robolectric.buildActivity(splash).setup().get();
		// Moves the main looper clock on before waiting. The timeout test passes 61 so delayed
		// work tied to the unanswered request can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(idleSeconds));
		assertTrue(AppHost.waitFor(() -> intro.getSupportFragmentManager().findFragmentByTag(tag) != null, 20));
		// The cast assumes the tagged fragment is a DialogFragment showing an AlertDialog.
		return (AlertDialog) ((DialogFragment) intro.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** The bundled config with its app element's flags changed. */
	private static String config(String flags) throws Exception {
		// The \A delimiter makes next() return the whole stream as one token.
		Scanner bundled = new Scanner(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.android_config_pred_1_1)).useDelimiter("\\A");
		// Works only while the bundled file holds this exact text; otherwise the config is
		// returned unchanged.
		return bundled.next().replace("forceUpdate=\"false\" disableApp=\"false\"", flags);
	}

	@Test
	public void noNetworkShowsTheNetworkDialog() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network tells the splash there is no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AlertDialog dialog = startsWithDialog(TSPredictorIntroActivity.class, "NoNetwork", 0);
		assertEquals(app.getString(R.string.fatal_network_error_title_text), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button of the network dialog makes the app exit.
		assertTrue(((MainApplication) app).exiting);
	}

	@Test
	public void servedConfigShowsUpdateDisabledAndTimeoutDialogs() throws Exception {
		MockWebServer server = new MockWebServer();
		// Each start takes the next queued response in order: first a forced update with minimum
		// version 99.0, then a disabled app, then a request that is never answered.
		server.enqueue(new MockResponse().setBody(config("forceUpdate=\"true\" forceUpdateMinSupportedAppVersion=\"99.0\"")));
		server.enqueue(new MockResponse().setBody(config("disableApp=\"true\" disableAppUrl=\"https://predictor.example/closed\"")));
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
		// Port 0 lets the system choose a free port on the loopback address.
		server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
		ServedIntroActivity.served = server.url("/config.xml").toString();
		Context app = RuntimeEnvironment.getApplication();
		try {
			AlertDialog dialog = startsWithDialog(ServedIntroActivity.class, "ForceUpdateDialogFragment", 0);
			assertEquals(app.getString(R.string.update_title_text), shadowOf(dialog).getTitle());
			dialog = startsWithDialog(ServedIntroActivity.class, "DisableDialogFragment", 0);
			assertEquals(app.getString(R.string.disable_title_text), shadowOf(dialog).getTitle());
			// On the disabled dialog the positive button is the cancel label and the negative one
			// the info label.
			assertEquals(app.getString(R.string.disable_cancel_button_text), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
			assertEquals(app.getString(R.string.disable_info_button_text), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The info button opens disableAppUrl in another app, started from the application.
			Intent info = shadowOf((Application) app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, info.getAction());
			assertEquals("https://predictor.example/closed", info.getDataString());
			dialog = startsWithDialog(ServedIntroActivity.class, "TimeoutDialogFragment", 61);
			assertEquals(app.getString(R.string.timeout_title_text), shadowOf(dialog).getTitle());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The timeout dialog's positive button makes the app exit.
			assertTrue(((MainApplication) app).exiting);
		} finally {
			server.shutdown();
		}
	}

	@Test
	public void autoUpdateConfigDownloadsTheOfferedApkThenOpensTheInstaller() throws Exception {
		final MockWebServer server = new MockWebServer();
		server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
		final String served = config("autoUpdate=\"true\" autoUpdateBaseUrl=\"" + server.url("/") + "\"");
		final String offer = "{CanUseThisBuild:true,DownloadUrl:'" + server.url("/ota/app-2.apk") + "',Notes:Fixes}";
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Only the path prefix with platform and bundle id is checked, so any further
				// query parameters are accepted.
				if (request.getPath().startsWith("/ota/startup?platform=android&bundleid=com.zensario.predictor&")) {
					return new MockResponse().setBody(offer);
				}
				// The offered APK is 40000 zero bytes; any other path gets the auto-update config.
				return request.getPath().equals("/ota/app-2.apk") ? new MockResponse().setBody(new Buffer().write(new byte[40000]))
						: new MockResponse().setBody(served);
			}
		});
		ServedIntroActivity.served = server.url("/config.xml").toString();
		final FragmentActivity intro = Robolectric.buildActivity(ServedIntroActivity.class).setup().get();
		try {
			// peek leaves the intent queued so it can be read again below.
			assertTrue(AppHost.waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null, 20));
		} finally {
			server.shutdown();
		}

		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// 40000 / 1024 = 39.06, shown as whole kilobytes: 39Kb.
		assertEquals("Downloaded 39Kb", shadowOf(dialog).getMessage().toString());
		// Once the download ends the progress dialog is closed and the splash finishes.
		assertTrue(!dialog.isShowing() && intro.isFinishing());
		Intent install = shadowOf(intro).getNextStartedActivity();
		File apk = new File(intro.getFilesDir(), "app-2.apk");
		// The APK is saved in the files directory under the download URL's last path segment.
		assertEquals(40000, apk.length());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
