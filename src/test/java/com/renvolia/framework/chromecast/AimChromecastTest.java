/*
 * Checks that a live stream and a podcast move to a cast device when a route is selected, play
 * there, and obey the app's and the cast notification's controls. setUp serves the config, a PLS
 * playlist and silent MPEG bodies from a local MockWebServer, switches both players to EXO, binds
 * the player and cast services, and runs the intro activity until the framework is initialised. It
 * then registers an observer that appends every AimChromecast notification to seen, and the tests
 * read only its last entry. tearDown removes every route, cleans up the AimChromecast singleton,
 * drops its observers and button config, and restores the NATIVE library, so no test inherits a
 * device or listener.
 */
package com.renvolia.framework.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.MediaRouteButton;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.controller.activity.AimChromecastActivity;
import com.renvolia.framework.player.AudioService;
import com.renvolia.framework.player.AudioService.AudioLibrary;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.OnDemandService;
import com.renvolia.framework.player.OnDemandServiceListener;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.player.StreamingService;
import com.renvolia.framework.utils.BitmapCacheManager;
import com.zensario.predictor.AppHost;
import com.zensario.predictor.controller.activity.TSPredictorIntroActivity;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AimChromecastTest {

	/**
	 * Read by CastIntro.initConfig, so setUp must assign it before building that activity.
	 */
	static String configUrl;

	/** The intro activity with its config served by the test's server. */
	public static class CastIntro extends TSPredictorIntroActivity {
		@Override
		public void initConfig() {
			super.initConfig();
			// Assigned after the parent's initConfig runs, so this address is the one left in
			// place and the framework loads the test server's config.
			this.configUrl = AimChromecastTest.configUrl;
		}
	}

	/** A screen whose menu holds the cast item. */
	public static class CastActivity extends AimChromecastActivity {
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Added before the parent's menu code runs so that code finds an item with this id;
			// castButtonJoinsTheMenu checks that it ends up holding a MediaRouteButton.
			menu.add(Menu.NONE, R.id.media_route_menu_item, Menu.NONE, "Cast");
			return super.onCreateOptionsMenu(menu);
		}
	}

	/** The app's on-demand listener: keeps the last state. */
	static class OnDemandStates implements OnDemandServiceListener {
		/**
		 * Volatile so a state written by whichever thread delivers the callback is visible to the
		 * waitFor polls in the tests.
		 */
		volatile PlayerState state;

		public void setState(PlayerState state) {
			this.state = state;
		}

		/**
		 * The remaining callbacks are ignored; the tests only check the state.
		 */
		public void setError(String error) {
		}

		public void setProgressPercent(int percentComplete) {
		}

		public void setBufferPercent(int percentBuffered) {
		}

		public void setPlaylistIdx(int playlistIdx) {
		}
	}

	private final MockWebServer server = new MockWebServer();
	/**
	 * A thread-safe list, so the observer can append while a test reads the last element.
	 */
	private final List<Object> seen = new CopyOnWriteArrayList<Object>();
	private MainApplication app;
	private AimChromecastService castService;

	@Before
	public void setUp() throws Exception {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				// Always 404, so no remote shared settings are served.
				if (path.equals("/shared")) {
					return new MockResponse().setResponseCode(404);
				} else if (path.equals("/config.xml")) {
					// Enables casting with an application id and points analytics at this server.
					return new MockResponse().setBody("<config><app chromecastEnabled=\"true\" chromecastApplicationId=\"A1B2C3\"/>"
							+ "<analytics aimAnalyticsEnabled=\"true\" aimAnalyticsUrl=\"" + server.url("/analytics") + "\"/></config>");
				} else if (path.equals("/live.pls")) {
					// One-entry playlist whose stream is /live.mp3, the address the device is
					// expected to receive in place of the playlist's.
					return new MockResponse().setHeader("Content-Type", "audio/x-scpls")
							.setBody("[playlist]\nNumberOfEntries=1\nFile1=" + server.url("/live.mp3") + "\n");
				}
				// At 16000 bytes per second, paths starting with /ep get 120 × 16000 = 1,920,000
				// bytes and any other path gets 16,000 bytes.
				int seconds = path.startsWith("/ep") ? 120 : 1; // 128 kbit/s
				return new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new okio.Buffer().write(new byte[seconds * 16000]));
			}
		});
		// Port 0 lets the system pick a free port; server.url then reports the chosen one.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		configUrl = server.url("/config.xml").toString();
		StreamingService.setAudioLibrary(AudioLibrary.EXO);
		OnDemandService.setAudioLibrary(AudioLibrary.EXO);
		AppHost.bindPlayerServices();
		// Kept so tests can read its foreground notification and send it actions directly.
		castService = AppHost.bind(AimChromecastService.class);
		app = (MainApplication) RuntimeEnvironment.getApplication();
		app.setSharedSettingsLocation(server.url("/shared").toString(), R.raw.shared_settings_android_enc);
		Robolectric.buildActivity(CastIntro.class).setup();
		// The intro activity loads the config in the background, so the tests wait for the
		// framework flag before going on.
		assertTrue(AppHost.waitFor(() -> app.frameworkInitialised, 60));
		shadowOf(Looper.getMainLooper()).idle();
		// Registered after initialisation, so seen holds only notifications from this point on.
		AimChromecast.getInstance().addObserver((o, data) -> seen.add(data));
	}

	@After
	public void tearDown() throws Exception {
		MediaRouter router = MediaRouter.getInstance(app);
		for (MediaRouter.RouteInfo route : router.getRoutes()) {
			router.removeRoute(route);
		}
		// AimChromecast is a singleton, so its state and observers are cleared here or they would
		// carry into the next test.
		AimChromecast.getInstance().cleanUp();
		AimChromecast.getInstance().deleteObservers();
		// Clears the on-demand buttons that the podcast test sets.
		AimChromecast.getInstance().setMediaButtonOnDemandConfig(null);
		StreamingService.setAudioLibrary(AudioLibrary.NATIVE);
		OnDemandService.setAudioLibrary(AudioLibrary.NATIVE);
		server.shutdown();
	}

	/**
	 * Adding a route must report DETECTED, and selecting it must report CONNECTED; the route is
	 * returned so a test can remove it later.
	 */
	private MediaRouter.RouteInfo connect() {
		MediaRouter router = MediaRouter.getInstance(app);
		MediaRouter.RouteInfo route = router.addRoute("living-room");
		assertEquals(AimChromecast.ConnectionState.DETECTED, seen.get(seen.size() - 1));
		router.selectRoute(route);
		assertEquals(AimChromecast.ConnectionState.CONNECTED, seen.get(seen.size() - 1));
		return route;
	}

	private boolean state(PlayerState state) throws Exception {
		return AppHost.waitFor(() -> app.getPlayerState() == state, 20);
	}

	/** The cast service's latest notification, laid out. */
	private View notification() {
		// Runs pending main-thread work first so the latest notification update has been posted.
		shadowOf(Looper.getMainLooper()).idle();
		// Inflates the big content view into a throwaway parent so its child views can be looked
		// up.
		return shadowOf(castService).getLastForegroundNotification().bigContentView.apply(app, new FrameLayout(app));
	}

	/** The actions of the notification's buttons, in order. */
	private List<String> buttons() {
		// Empties the queue of started services so that each later getNextStartedService returns
		// the start caused by one click.
		while (shadowOf(app).getNextStartedService() != null) {
			// earlier starts
		}
		List<String> actions = new ArrayList<String>();
		ViewGroup buttons = notification().findViewById(R.id.lytButtons);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			// Each click starts a service; its action, minus as many leading characters as the
			// cast service's package name has, is compared with the action constants given to the
			// button config.
			buttons.getChildAt(i).performClick();
			actions.add(shadowOf(app).getNextStartedService().getAction().substring(AimChromecastService.class.getPackage().getName().length()));
		}
		return actions;
	}

	@Test
	public void liveStreamMovesToTheDeviceResolvedAndComesBackStoppedOnDisconnect() throws Exception {
		String pls = server.url("/live.pls").toString();
		String logo = server.url("/logo.png").toString();
		// The stream is given as the PLS address; the cast layer has to resolve it to the MP3
		// inside.
		app.initStream("Predictor FM", "Live football", pls, pls, true, false, logo, "audio/x-scpls");
		app.startStreaming();
		assertTrue(app.isPlaying());

		MediaRouter.RouteInfo route = connect();
		// Once connected, the local streaming player is stopped and the player state comes from
		// the device.
		assertFalse(app.streamingServiceBinder.isPlaying());
		assertTrue(state(PlayerState.PLAYING));
		MediaInfo cast = VideoCastManager.getInstance().getRemoteMediaInformation();
		assertEquals(server.url("/live.mp3").toString(), cast.getContentId());
		assertEquals("audio/mpeg", cast.getContentType());
		assertEquals(MediaInfo.STREAM_TYPE_LIVE, cast.getStreamType());
		assertEquals("Predictor FM", cast.getMetadata().getString(MediaMetadata.KEY_TITLE));
		assertEquals("Live football", cast.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
		assertEquals(logo, cast.getMetadata().getImages().get(0).getUrl().toString());
		// new lines with a logo already fetched show at once
		BitmapCacheManager.getInstance().addBitmapToMemoryCache(logo, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// With the logo already cached, the new text appears in the notification without waiting
		// for a download.
		app.updateStreamingNotification(R.drawable.launcher, logo, "Predictor FM", "Now: the derby");
		assertEquals("Now: the derby", ((TextView) notification().findViewById(R.id.txtVwText)).getText().toString());

		// While casting, stop and start toggle the device between PAUSED and PLAYING.
		app.stopStreaming();
		assertTrue(state(PlayerState.PAUSED));
		assertFalse(app.isPlaying());
		app.startStreaming();
		assertTrue(state(PlayerState.PLAYING));
		assertTrue(app.isPlaying());
		app.stopStreaming();
		assertTrue(state(PlayerState.PAUSED));

		MediaRouter.getInstance(app).removeRoute(route);
		// Removing the route reports DISCONNECTED, and the app state is STOPPED at once, without a
		// wait.
		assertEquals(AimChromecast.ConnectionState.DISCONNECTED, seen.get(seen.size() - 1));
		assertEquals(PlayerState.STOPPED, app.getPlayerState());

		// once cleaned up, it no longer listens for devices
		AimChromecast.getInstance().cleanUp();
		MediaRouter.getInstance(app).addRoute("kitchen");
		// No new notification follows the added route, so the last entry is still DISCONNECTED.
		assertEquals(AimChromecast.ConnectionState.DISCONNECTED, seen.get(seen.size() - 1));
	}

	@Test
	public void podcastMovesToTheDeviceAtItsSavedPositionLess15sAndIsPlayedThere() throws Exception {
		String ep1 = server.url("/ep1.mp3").toString();
		String logo = server.url("/logo.png").toString();
		OnDemandItem item = new OnDemandItem("Episode 1", "The draw", ep1, logo, "audio/mpeg");
		// The id keys the saved position that getOnDemandInfo reads.
		item.id = "ep1";
		OnDemandStates states = new OnDemandStates();
		app.setOnDemandServiceListener(states);
		app.initOnDemand(item);
		// Starts local playback 60000 ms into the 120-second episode.
		app.startOnDemand(60000);
		assertTrue(AppHost.waitFor(() -> { // the local player saves where it is
			// Each poll advances the main looper by 500 ms so the local player gets time to save
			// its position.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			OnDemandInfo saved = app.getOnDemandInfo("ep1");
			return saved != null && saved.position > 60000;
		}, 20));
		int saved = app.getOnDemandInfo("ep1").position;
		// the app's on-demand notification buttons
		MediaButtonConfig onDemand = new MediaButtonConfig();
		onDemand.addButton(AudioService.ACTION_PAUSE, AudioService.ACTION_PAUSE, R.drawable.pause_button);
		onDemand.addButton(AudioService.ACTION_PLAY_PAUSE, AudioService.ACTION_PLAY_PAUSE, R.drawable.play_button);
		// These buttons should appear on the cast notification while an on-demand item is playing.
		AimChromecast.getInstance().setMediaButtonOnDemandConfig(onDemand);

		connect();
		assertFalse(app.isLocalOnDemandPlaying());
		// The device's state reaches the app's listener, so the wait is on that listener and not
		// on the local player.
		assertTrue(AppHost.waitFor(() -> states.state == PlayerState.PLAYING, 20));
		MediaInfo cast = VideoCastManager.getInstance().getRemoteMediaInformation();
		assertEquals(ep1, cast.getContentId());
		assertEquals("audio/mpeg", cast.getContentType());
		assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, cast.getStreamType());
		assertEquals("Episode 1", cast.getMetadata().getString(MediaMetadata.KEY_TITLE));
		assertEquals("The draw", cast.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
		assertEquals(logo, cast.getMetadata().getImages().get(0).getUrl().toString());
		// the local player may save its position once more before the cast stops it
		assertEquals(saved - 15000, app.getOnDemandPosition(), 1000);
		assertTrue(app.isOnDemandPlaying());
		List<String> onDemandButtons = Arrays.asList(AudioService.ACTION_PAUSE, AudioService.ACTION_PLAY_PAUSE);
		assertEquals(onDemandButtons, buttons());
		// Re-initialising the notification with a null third argument still leaves the configured
		// buttons in place.
		AimChromecast.getInstance().initNotificationOnDemand(CastIntro.class, "Predictor", null);
		AimChromecast.getInstance().updateNotification();
		assertEquals(onDemandButtons, buttons());

		app.pauseResumeOnDemand();
		assertTrue(AppHost.waitFor(() -> states.state == PlayerState.PAUSED, 20));
		assertTrue(app.isOnDemandPaused());
		app.seekOnDemand(120000);
		// The seek is reported at once, with no wait.
		assertEquals(120000, app.getOnDemandPosition());

		// the cast notification's buttons
		String action = AimChromecastService.class.getPackage().getName() + ".action.";
		castService.onStartCommand(new Intent(action + "PLAY_PAUSE"), 0, 0);
		assertTrue(AppHost.waitFor(() -> states.state == PlayerState.PLAYING, 20));
		castService.onStartCommand(new Intent(action + "REWIND"), 0, 0);
		// REWIND moves back 15000 ms, from 120000 to 105000.
		assertEquals(105000, app.getOnDemandPosition());

		OnDemandItem item2 = new OnDemandItem("Episode 2", "The final", server.url("/ep2.mp3").toString(), logo, "audio/mpeg");
		// A two-item list starting at index 0 replaces the single item.
		app.initOnDemand(new ArrayList<OnDemandItem>(Arrays.asList(item, item2)), 0, false);
		// a pause and resume on the device keep the list
		app.pauseResumeOnDemand();
		assertTrue(AppHost.waitFor(() -> states.state == PlayerState.PAUSED, 20));
		app.pauseResumeOnDemand();
		assertTrue(AppHost.waitFor(() -> states.state == PlayerState.PLAYING, 20));
		app.nextOnDemand();
		// title() reads the title of the media now on the device, so this waits until the device
		// has switched to the second episode.
		assertTrue(AppHost.waitFor(() -> app.isOnDemandPlaying() && "Episode 2".equals(title()), 20));
		castService.onStartCommand(new Intent(action + "PREVIOUS"), 0, 0);
		assertTrue(AppHost.waitFor(() -> app.isOnDemandPlaying() && "Episode 1".equals(title()), 20));
		castService.onStartCommand(new Intent(action + "STOP"), 0, 0);
		// STOP from the cast notification leaves the listener at PAUSED, not STOPPED.
		assertTrue(AppHost.waitFor(() -> states.state == PlayerState.PAUSED, 20));
		assertFalse(app.isOnDemandPlaying());
	}

	private String title() throws Exception {
		return VideoCastManager.getInstance().getRemoteMediaInformation().getMetadata().getString(MediaMetadata.KEY_TITLE);
	}

	@Test
	public void castButtonJoinsTheMenu() {
		CastActivity activity = Robolectric.buildActivity(CastActivity.class).setup().get();
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The parent's menu setup replaces the plain item with the route button.
		assertTrue(menu.findItem(R.id.media_route_menu_item).getActionView() instanceof MediaRouteButton);
	}
}
