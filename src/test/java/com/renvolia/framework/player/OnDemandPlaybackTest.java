/*
 * Plays podcast lists through MainApplication and the bound OnDemandService, with both MediaPlayer
 * and ExoPlayer, against a MockWebServer that serves zero-filled audio sized by its path.
 * Robolectric's MediaPlayer is given each item's duration by refetching the URLs that item()
 * registers. start() binds the services, waits for the framework and records listener callbacks
 * into the lists. play() then moves the main looper on in steps, so timing checks depend on looper
 * time. Further tests cover resume positions, notification buttons, headphone unplugging, a
 * failing pre-roll and parcelling.
 */
package com.renvolia.framework.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.AudioService.AudioLibrary;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.BitmapCacheManager;
import com.zensario.predictor.AppHost;
import com.zensario.predictor.controller.activity.TSPredictorIntroActivity;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Podcasts played through MainApplication and the bound OnDemandService, from a local server. */
@RunWith(RobolectricTestRunner.class)
public class OnDemandPlaybackTest {

	/** 128 kbit/s, as the Exo stand-in counts it. */
	private static final int BYTES_PER_SECOND = 16000;

	private MockWebServer server;
	private MainApplication app;
	private OnDemandService service;
	/**
	 * Callbacks add to these lists while the test reads them, so copy-on-write lists are used.
	 */
	private final List<String> urls = new CopyOnWriteArrayList<>();
	/**
	 * States come from the service listener set in start(); events come from the audio event
	 * listener.
	 */
	private final List<PlayerState> states = new CopyOnWriteArrayList<>();
	private final List<PlayerState> events = new CopyOnWriteArrayList<>();
	private final List<Integer> percents = new CopyOnWriteArrayList<>();
	private final List<Integer> indexes = new CopyOnWriteArrayList<>();

	@Before
	public void serve() throws Exception {
		server = new MockWebServer();
		// "/<seconds>/<name>.mp3" is that many seconds of audio
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// "/20/a.mp3" splits into "", "20" and "a.mp3", so index 1 is the seconds. Twenty
				// seconds give 320000 bytes.
				int seconds = Integer.parseInt(request.getPath().split("/")[1]);
				return new MockResponse().setBody(new Buffer().write(new byte[seconds * BYTES_PER_SECOND]));
			}
		});
		// Port 0 lets the system choose a free port.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
		// Robolectric's MediaPlayer takes an item's duration from the bytes served for it
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Only URLs made by item() get media info; any other source returns null.
			for (String url : urls) {
				if (DataSource.toDataSource(url).equals(source)) {
					try {
						int bytes = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes().length;
						// Example: 320000 bytes * 1000 / 16000 = 20000 ms. The int product
						// overflows past about 2.1 million bytes, roughly 134 s of audio.
						return new ShadowMediaPlayer.MediaInfo(bytes * 1000 / BYTES_PER_SECOND, 0);
					} catch (java.io.IOException e) {
						throw new AssertionError(e);
					}
				}
			}
			return null;
		});
	}

	@After
	public void shutDown() throws Exception {
		// The service is null when a test never calls start(), as in the parcel test.
		if (service != null) {
			service.onDestroy();
		}
		// The audio library is static, so it is reset for the next test.
		OnDemandService.setAudioLibrary(AudioLibrary.NATIVE);
		server.shutdown();
	}

	private OnDemandItem item(String name, int seconds) {
		String url = server.url("/" + seconds + "/" + name + ".mp3").toString();
		urls.add(url);
		OnDemandItem item = new OnDemandItem(name, name + " episode", url, null, null);
		// The id is the key later passed to getOnDemandInfo.
		item.id = name;
		return item;
	}

	/** Starts the app with the chosen player and listens to it. */
	private void start(AudioLibrary library) throws Exception {
		OnDemandService.setAudioLibrary(library);
		AppHost.bind(StreamingService.class);
		service = AppHost.bind(OnDemandService.class);
		Robolectric.buildActivity(TSPredictorIntroActivity.class).setup();
		app = (MainApplication) RuntimeEnvironment.getApplication();
		// Listeners are only set once the framework is initialised and the binder exists.
		assertTrue(AppHost.waitFor(() -> app.frameworkInitialised && app.onDemandServiceBinder != null, 60));
		app.setOnDemandServiceListener(new OnDemandServiceListener() {
			public void setState(PlayerState state) { states.add(state); }
			public void setError(String error) { }
			public void setProgressPercent(int percent) { percents.add(percent); }
			public void setBufferPercent(int percent) { }
			public void setPlaylistIdx(int idx) { indexes.add(idx); }
		});
		app.addAudioEventListener(e -> events.add(e.state));
	}

	/** Moves the clock on in small steps, so that the players' loading threads keep up. */
	private void play(int ms) throws Exception {
		for (int t = 0; t < ms; t += 100) {
			// Each 100 ms of looper time costs 10 ms of real time, so play(2000) takes 20 steps.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Plays on until the condition holds. */
	private void playUntil(Callable<Boolean> condition) throws Exception {
		for (int t = 0; !condition.call(); t += 100) {
			// Gives up after 30 s of looper time, 300 steps.
			assertTrue(t < 30000);
			play(100);
		}
	}

	/** Waits for the player to play and gives its playlist index. */
	private int awaitPlaying() throws Exception {
		assertTrue(AppHost.waitFor(() -> app.getOnDemandState() == PlayerState.PLAYING, 10));
		return app.getOnDemandPlaylistIdx();
	}

	private void assertPosition(int ms) {
		// Positions may be off by up to 300 ms.
		assertEquals(ms, app.getOnDemandPosition(), 300);
	}

	private void playsAList(AudioLibrary library) throws Exception {
		start(library);
		OnDemandItem[] items = { item("a", 5), item("b", 5), item("c", 5) };
		app.initOnDemand(items, 0, false);
		app.startOnDemand();
		assertEquals(0, awaitPlaying());
		play(2000);
		assertEquals(Arrays.asList(PlayerState.BUFFERING, PlayerState.PLAYING), events);
		assertTrue(states.contains(PlayerState.BUFFERING));
		assertEquals(0, (int) percents.get(0));
		// After 2 s of a 5 s item, the progress would be near 40%. At least 20 is required.
		assertTrue(percents.get(percents.size() - 1) >= 20);
		// A second index means the player has moved on to "b".
		playUntil(() -> indexes.size() == 2);
		assertEquals(1, awaitPlaying());
		assertTrue(events.containsAll(Arrays.asList(PlayerState.NEXT, PlayerState.STOPPED)));
		app.nextOnDemand();
		assertEquals(2, awaitPlaying());
		playUntil(() -> app.getOnDemandState() == PlayerState.STOPPED);
		assertEquals(Arrays.asList(0, 1, 2), indexes);
		// the device may sleep once the list has ended
		assertFalse(OnDemandServiceBinder.wakeLock.isHeld() || OnDemandServiceBinder.wifiLock.isHeld());

		// looping on from the last item, past "a" (heard past 70%) to "b" (hardly heard)
		app.initOnDemand(items, 2, true);
		app.setOnDemandIgnorePlayed(true, 70);
		// Starts "c" at 4000 ms, leaving 1 s. Indexes reaches 5 with 2 for "c" and then 1, so "a",
		// heard fully in the first pass, never gets an index.
		app.startOnDemand(4000);
		assertEquals(2, awaitPlaying());
		playUntil(() -> indexes.size() == 5);
		assertEquals(1, awaitPlaying());

		// shuffled, the end of the last item still moves on, and previous goes back
		app.stopOnDemand();
		app.initOnDemand(items, 2, false);
		app.setOnDemandShuffle(true);
		app.startOnDemand(4000);
		assertEquals(2, awaitPlaying());
		// Shuffled, the next index is not fixed, so only playing is awaited.
		playUntil(() -> indexes.size() == 7);
		awaitPlaying();
		app.previousOnDemand();
		// Previous goes back to "c", the item played before.
		assertEquals(2, awaitPlaying());
	}

	@Test
	public void playsAListWithMediaPlayer() throws Exception {
		playsAList(AudioLibrary.NATIVE);
	}

	@Test
	public void playsAListWithExoPlayer() throws Exception {
		playsAList(AudioLibrary.EXO);
	}

	private void controls(AudioLibrary library) throws Exception {
		start(library);
		app.initOnDemand(new OnDemandItem[] { item("a", 20), item("b", 20) }, 0, false);
		app.startOnDemand();
		assertEquals(0, awaitPlaying());
		// Pausing after 3 s and letting 2 s pass must leave the position at 3000. One more second
		// after resuming gives 4000.
		play(3000);
		app.pauseResumeOnDemand();
		play(2000);
		assertEquals(PlayerState.PAUSED, app.getOnDemandState());
		assertTrue(app.isOnDemandPaused());
		assertPosition(3000);
		app.pauseResumeOnDemand();
		play(1000);
		assertEquals(PlayerState.PLAYING, app.getOnDemandState());
		assertPosition(4000);
		// A seek to 12000 ms plus 1 s of play gives 13000.
		app.seekOnDemand(12000);
		play(1000);
		assertPosition(13000);
		app.nextOnDemand();
		assertEquals(1, awaitPlaying());
		app.previousOnDemand();
		assertEquals(0, awaitPlaying());
		assertEquals(Arrays.asList(0, 1, 0), indexes);
	}

	@Test
	public void pausesSeeksAndChangesItemWithMediaPlayer() throws Exception {
		controls(AudioLibrary.NATIVE);
	}

	@Test
	public void pausesSeeksAndChangesItemWithExoPlayer() throws Exception {
		controls(AudioLibrary.EXO);
	}

	@Test
	public void keepsResumePositionsPerItem() throws Exception {
		start(AudioLibrary.NATIVE);
		app.initOnDemand(new OnDemandItem[] { item("a", 20), item("b", 20) }, 1, false);
		app.startOnDemand();
		assertEquals(1, awaitPlaying());
		play(3000);
		app.stopOnDemand();
		// Stopping stores the position for "b" after about 3 s of play. "a" was never played, so
		// it has none.
		assertTrue(AppHost.waitFor(() -> app.getOnDemandInfo("b") != null && app.getOnDemandInfo("b").position >= 2000, 5));
		// The duration is the 20000 ms the media info provider computed from the bytes served.
		assertEquals(20000, app.getOnDemandInfo("b").duration);
		assertNull(app.getOnDemandInfo("a"));
		int saved = app.getOnDemandInfo("b").position;
		// Restarting from the saved position must resume there.
		app.startOnDemand(saved);
		assertEquals(1, awaitPlaying());
		assertPosition(saved);
		app.stopOnDemand();

		// one item after a list started further on
		app.initOnDemand(item("c", 20));
		app.startOnDemand();
		assertEquals(0, awaitPlaying());
		play(2000);
		assertTrue(AppHost.waitFor(() -> app.getOnDemandInfo("c") != null && app.getOnDemandInfo("c").position >= 1000, 5));
		app.stopOnDemand();
		// positions are written on background threads: one still running may land after a clear
		assertTrue(AppHost.waitFor(() -> {
			// The clear is repeated on each poll, so a late write is cleared again.
			app.clearOnDemandInfo();
			return app.getOnDemandInfo("b") == null && app.getOnDemandInfo("c") == null;
		}, 5));
	}

	/** The latest player notification, laid out. */
	private View notification() {
		// Inflates the big content view of the last foreground notification, using the app as
		// context.
		return shadowOf(service).getLastForegroundNotification().bigContentView.apply(app, new FrameLayout(app));
	}

	/** What each button of the notification sends to the service, by action. */
	private Map<String, Intent> buttons() {
		// Drains earlier service starts, so each click below is matched to its own intent.
		while (shadowOf(app).getNextStartedService() != null) {
			// earlier starts
		}
		Map<String, Intent> intents = new HashMap<>();
		ViewGroup buttons = notification().findViewById(R.id.lytButtons);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			buttons.getChildAt(i).performClick();
			Intent intent = shadowOf(app).getNextStartedService();
			// Keys drop the package-name prefix of the action, so they compare with AudioService's
			// ACTION_ constants.
			intents.put(intent.getAction().substring(OnDemandService.class.getPackage().getName().length()), intent);
		}
		return intents;
	}

	private void press(Intent button) throws Exception {
		// Delivers the intent straight to the service rather than through startService.
		service.onStartCommand(button, 0, 0);
		play(100);
	}

	@Test
	public void notificationButtonsControlThePlayer() throws Exception {
		start(AudioLibrary.NATIVE);
		MediaButtonConfig config = new MediaButtonConfig();
		for (String action : new String[] { AudioService.ACTION_PLAY, AudioService.ACTION_PAUSE, AudioService.ACTION_PLAY_PAUSE, AudioService.ACTION_STOP,
				AudioService.ACTION_NEXT, AudioService.ACTION_PREVIOUS, AudioService.ACTION_FORWARD, AudioService.ACTION_REWIND }) {
			// All eight actions are configured. While the player plays, seven buttons appear,
			// without PLAY.
			config.addButton(action, action, R.drawable.play_button);
		}
		app.onDemandServiceBinder.setMediaButtons(config);
		app.onDemandServiceBinder.setForwardSeekDuration(5000);
		app.onDemandServiceBinder.setRewindSeekDuration(3000);
		app.initOnDemand(new OnDemandItem[] { item("a", 20), item("b", 20) }, 0, false);
		app.startOnDemand();
		assertEquals(0, awaitPlaying());
		play(8000);
		assertEquals("a", ((TextView) notification().findViewById(R.id.txtVwTitle)).getText().toString());
		Map<String, Intent> buttons = buttons();
		assertEquals(7, buttons.size());
		assertFalse(buttons.containsKey(AudioService.ACTION_PLAY));

		press(buttons.get(AudioService.ACTION_FORWARD));
		// About 8000 ms played, plus the 100 ms of press, plus 5000 forward: roughly 13200.
		assertPosition(13200);
		press(buttons.get(AudioService.ACTION_REWIND));
		// 13200 + 100 - 3000 = 10300.
		assertPosition(10300);
		press(buttons.get(AudioService.ACTION_NEXT));
		assertEquals(1, awaitPlaying());
		assertEquals("b", ((TextView) notification().findViewById(R.id.txtVwTitle)).getText().toString());
		// a new title with an image already fetched
		BitmapCacheManager.getInstance().addBitmapToMemoryCache(server.url("/b.png").toString(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		app.updateOnDemandNotification(-1, server.url("/b.png").toString(), "Part two", "b episode");
		play(100);
		assertEquals("Part two", ((TextView) notification().findViewById(R.id.txtVwTitle)).getText().toString());
		press(buttons.get(AudioService.ACTION_PREVIOUS));
		assertEquals(0, awaitPlaying());
		press(buttons.get(AudioService.ACTION_PAUSE));
		assertEquals(PlayerState.PAUSED, app.getOnDemandState());
		// PLAY only appears while paused, so its intent is captured now.
		Intent play = buttons().get(AudioService.ACTION_PLAY);
		press(buttons.get(AudioService.ACTION_PLAY_PAUSE));
		assertEquals(PlayerState.PLAYING, app.getOnDemandState());
		press(buttons.get(AudioService.ACTION_PLAY_PAUSE));
		assertEquals(PlayerState.PAUSED, app.getOnDemandState());
		int paused = app.getOnDemandPosition();
		press(play);
		assertEquals(0, awaitPlaying());
		// Resuming adds the 100 ms that press() plays.
		assertPosition(paused + 100);
		press(buttons.get(AudioService.ACTION_STOP));
		assertEquals(PlayerState.STOPPED, app.getOnDemandState());
		assertFalse(app.isOnDemandPlaying());
	}

	@Test
	public void unpluggingHeadphonesStopsPlayback() throws Exception {
		start(AudioLibrary.EXO);
		app.initOnDemand(item("a", 20));
		app.startOnDemand();
		assertEquals(0, awaitPlaying());
		// the locks taken again while held stay held
		app.onDemandServiceBinder.lock(true);
		app.onDemandServiceBinder.lock(true);
		assertTrue(OnDemandServiceBinder.wakeLock.isHeld() && OnDemandServiceBinder.wifiLock.isHeld());
		// The noisy broadcast must stop playback and release the wake lock taken twice above.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		play(100);
		assertEquals(PlayerState.STOPPED, app.getOnDemandState());
		assertFalse(app.isOnDemandPlaying());
		assertFalse(OnDemandServiceBinder.wakeLock.isHeld());
	}

	@Test
	public void playsWithNoNotificationOrAfterAPreRollThatFailsWithExoPlayer() throws Exception {
		start(AudioLibrary.EXO);
		OnDemandItem[] items = { item("a", 20), item("b", 20) };
		// the binder alone, with no notification made
		app.onDemandServiceBinder.setSelectedStreamList(items, 1, false);
		app.onDemandServiceBinder.startStreaming();
		assertEquals(1, awaitPlaying());
		app.stopOnDemand();
		play(100);
		assertEquals(PlayerState.STOPPED, app.getOnDemandState());
		// an advert that cannot be opened: the item plays without it
		app.initOnDemand(items, 1, false);
		// This URL is not registered through item().
		app.setPreRollOnDemandUrl(server.url("/1/gone.mp3").toString());
		app.startOnDemand();
		assertEquals(1, awaitPlaying());
		assertFalse(app.isPreRollOnDemandPlaying());
	}

	@Test
	public void anItemKeepsItsImageThroughAParcel() {
		Parcel parcel = Parcel.obtain();
		new OnDemandItem("a", "a episode", "http://example.com/a.mp3", "http://example.com/a.png", null).writeToParcel(parcel, 0);
		// Rewinds the parcel to its start before reading back what was written.
		parcel.setDataPosition(0);
		OnDemandItem item = OnDemandItem.CREATOR.createFromParcel(parcel);
		assertEquals("http://example.com/a.png", item.imageUrl);
	}
}
