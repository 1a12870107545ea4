/*
 * Tests AimAdvertManager's pre-roll against a MockWebServer. The app is started through
 * AdvertTestApp. The dispatcher records every requested path, and a listener records each start
 * and stop. playPreRoll moves the main looper's clock past the 10-second advert, then waits for
 * the stop and the expected tracking requests. The tests cover live radio with each audio binder,
 * a failing feed or advert audio, a podcast, and filling the feed URL's placeholders.
 */
package com.renvolia.framework.model.okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.AudioService;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.StreamingService;
import com.zensario.predictor.AppHost;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AimAdvertManagerTest {

	/**
	 * Each '$' becomes the server's base URL, which ends in '/', so '$t/q1' is fetched as "/t/q1".
	 * The live unit is a preroll with full tracking and a companion. The broken unit is a podcast
	 * whose audio is at a path that returns 404.
	 */
	private static final String ADS = "{adUnits:[{id:live,type:preroll,adverts:[{id:ad-1,audioUrl:'$advert.mp3',"
			+ "trackingEvents:[{type:impression,url:'$t/impression'},{type:impression.start,url:'$t/start'},"
			+ "{type:impression.firstQuartile,url:'$t/q1'},{type:impression.midpoint,url:'$t/mid'},"
			+ "{type:impression.thirdQuartile,url:'$t/q3'},{type:impression.complete,url:'$t/complete'}],"
			+ "companion:{id:c,trackingEvents:[{type:impression,url:'$t/companion'}]}}]},"
			+ "{id:broken,type:podcast,adverts:[{id:ad-2,audioUrl:'$missing.mp3'}]}]}";

	private final MockWebServer server = new MockWebServer();
	/**
	 * The server thread writes while waitFor reads, so a copy-on-write list is used.
	 */
	private final List<String> paths = new CopyOnWriteArrayList<>();
	private final List<String> told = new CopyOnWriteArrayList<>();
	private MainApplication app;
	private AimAdvertManager manager;

	@Before
	public void setUp() throws Exception {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				paths.add(request.getPath());
				if (request.getPath().startsWith("/ads")) {
					// Paths are matched by prefix, so "/ads?units=live" and "/ads" both get the
					// advert feed.
					return new MockResponse().setBody(ADS.replace("$", server.url("/").toString()));
				}
				if (request.getPath().startsWith("/missing")) {
					return new MockResponse().setResponseCode(404);
				}
				// a live stream lasts a minute at the player's 128 kbit/s
				return new MockResponse().setBody(new Buffer().write(new byte[request.getPath().startsWith("/stream") ? 1 << 20 : 1024]));
			}
		});
		server.start();
		// Tells the shadow media player that the advert URL lasts 10 seconds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/advert.mp3").toString()), new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	@After
	public void tearDown() throws Exception {
		// The audio library is static state. Resetting it keeps the EXO test from carrying over
		// into later tests.
		StreamingService.setAudioLibrary(AudioService.AudioLibrary.NATIVE);
		server.shutdown();
	}

	private void startApp(boolean live) throws Exception {
		app = AdvertTestApp.start();
		manager = AimAdvertManager.getInstance();
		manager.setListener(new AimAdvertManager.AimAdvertManagerListener() {
			public void onPreRollStarted(AimAdvert advert) {
				told.add("started " + advert.getId());
			}

			public void onPreRollStopped(AimAdvert advert) {
				told.add("stopped " + advert.getId());
			}
		});
		// #AD_UNIT_IDS# is filled with "live", so the feed is requested as "/ads?units=live".
		manager.setAdvertFeedUrl(server.url("/ads?units=#AD_UNIT_IDS#").toString(), "live");
		if (live) {
			// Only live tests set up a station stream; the podcast tests start with nothing to
			// play.
			app.initStream("Station", "Live", server.url("/stream.mp3").toString(), null, true, false);
		}
	}

	/** Runs the pre-roll that start begins to its end, a second at a time. */
	private void playPreRoll(Runnable start, String... tracked) throws Exception {
		start.run();
		assertTrue(AppHost.waitFor(() -> told.contains("started ad-1"), 10));
		// Eleven one-second steps take the clock past the advert's 10 seconds, so it reaches its
		// end.
		for (int second = 0; second < 11; second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		List<String> tracking = Arrays.asList(tracked);
		assertTrue(AppHost.waitFor(() -> told.contains("stopped ad-1") && paths.containsAll(tracking), 10));
		// One show gives exactly one appear call, and no click is sent.
		assertEquals(Arrays.asList("appear ad-1"), AdvertTestApp.analyticsCalls);
	}

	@Test
	public void preRollPlaysBeforeLiveRadioWithTheMediaPlayerBinder() throws Exception {
		startApp(true);
		// Loads the feed from the server, with the bundled aim_adverts resource as fallback.
		app.aimAdverts.load(app, manager.getAdvertFeedUrl(), R.raw.aim_adverts);
		playPreRoll(() -> manager.startStreamingWithPreRollId("live"),
				"/advert.mp3", "/t/impression", "/t/start", "/t/q1", "/t/mid", "/t/q3", "/t/complete", "/t/companion");
		assertTrue(AppHost.waitFor(() -> app.isPlaying(), 5));
		// the advert's audio is fetched once, and its player is handed the cached copy
		assertEquals(1, Collections.frequency(paths, "/advert.mp3"));
		assertEquals(1, AdvertTestApp.filesPlayed.size());
		assertEquals(1024, AdvertTestApp.filesPlayed.get(0).length());
	}

	@Test
	public void preRollPlaysBeforeLiveRadioWithTheExoPlayerBinder() throws Exception {
		StreamingService.setAudioLibrary(AudioService.AudioLibrary.EXO);
		startApp(true);
		manager.setPreRollAdType("preroll");
		// Chosen by type, not unit id. Only some tracking paths are listed, and the check only
		// needs these among those requested.
		playPreRoll(() -> manager.startStreamingWithPreRoll(), "/t/impression", "/t/start", "/t/q1", "/t/complete");
		assertTrue(AppHost.waitFor(() -> app.isPlaying() && paths.contains("/stream.mp3"), 5));
	}

	@Test
	public void withNoAdvertOrAFailingFeedOrAudioTheStationPlaysWithout() throws Exception {
		startApp(true);
		// the feed fails: the bundled adverts stand in
		manager.setAdvertFeedUrl(server.url("/missing-ads").toString(), null);
		app.aimAdverts.load(app, manager.getAdvertFeedUrl(), R.raw.aim_adverts);
		assertEquals("advert-1", manager.getAdvertByType("preroll").getId());
		// that show counted, so within its gap there is no advert to play
		manager.startStreamingWithPreRollType("preroll");
		assertTrue(AppHost.waitFor(() -> app.isPlaying(), 5));
		app.stopStreaming();

		// the advert's audio is missing
		manager.setAdvertFeedUrl(server.url("/ads").toString(), null);
		app.aimAdverts.load(app, manager.getAdvertFeedUrl(), R.raw.aim_adverts);
		manager.startStreamingWithPreRollType("podcast");
		assertTrue(AppHost.waitFor(() -> app.isPlaying() && paths.contains("/missing.mp3"), 10));
		// Neither case started a pre-roll, so the listener never heard anything.
		assertTrue(told.isEmpty());
	}

	@Test
	public void preRollPlaysBeforeAPodcast() throws Exception {
		startApp(false);
		app.aimAdverts.load(app, manager.getAdvertFeedUrl(), R.raw.aim_adverts);
		// An on-demand item served by the same dispatcher, so it gets the 1024-byte body.
		app.initOnDemand(new OnDemandItem("Podcast", "Episode", server.url("/episode.mp3").toString(), "", null));
		// no advert of that unit: the podcast plays at once
		manager.startOnDemandWithPreRollId("none");
		assertTrue(app.isOnDemandPlaying());

		playPreRoll(() -> manager.startOnDemandWithPreRollType("preroll"),
				"/advert.mp3", "/t/impression", "/t/start", "/t/q1", "/t/mid", "/t/q3", "/t/complete", "/t/companion");
		assertTrue(AppHost.waitFor(() -> app.isOnDemandPlaying(), 5));
	}

	@Test
	public void feedUrlPlaceholdersAreFilled() throws Exception {
		startApp(false);
		// #AD_UNIT_IDS# takes the given "a,b", #COUNTRY# and #BUNDLE_ID# are filled in, and the
		// two AAID placeholders come back unchanged here.
		manager.setAdvertFeedUrl("https://ads.example/?u=#AD_UNIT_IDS#&c=#COUNTRY#&b=#BUNDLE_ID#&id=#AAID#&lim=#AAID_LIMIT_TRACKING#", "a,b");
		assertEquals("https://ads.example/?u=a,b&c=us&b=com.zensario.predictor&id=#AAID#&lim=#AAID_LIMIT_TRACKING#", manager.getAdvertFeedUrl());
	}
}
