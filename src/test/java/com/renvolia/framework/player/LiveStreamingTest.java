/*
 * Drives live radio through MainApplication and the bound StreamingService, once with the
 * MediaPlayer binder and once with the ExoPlayer one, against LiveHost's local server. Each test
 * puts the audio paths it needs into the host's response map before start. It then steps the
 * player through qualities, stops, failed streams and retries, pre-rolls, focus changes, calls,
 * the sleep timer, the notification and the player screen. States are read three ways:
 * getPlayerState, the audio events the host records and the values the monitor passes to its
 * observers. The host is shut down after each test, which resets the audio library to NATIVE and
 * stops the server.
 */
package com.renvolia.framework.player;

import static com.renvolia.framework.player.StreamingApplication.PlayerState.BUFFERING;
import static com.renvolia.framework.player.StreamingApplication.PlayerState.ERROR;
import static com.renvolia.framework.player.StreamingApplication.PlayerState.MUTE;
import static com.renvolia.framework.player.StreamingApplication.PlayerState.PLAYING;
import static com.renvolia.framework.player.StreamingApplication.PlayerState.PRE_ROLL_STARTED;
import static com.renvolia.framework.player.StreamingApplication.PlayerState.STOPPED;
import static com.renvolia.framework.player.StreamingApplication.PlayerState.UNMUTE;
import static com.renvolia.framework.player.StreamingApplication.PlayerState.UNMUTE_CALL_END;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvolia.framework.R;
import com.renvolia.framework.model.Station;
import com.zensario.predictor.AppHost;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

/** Live radio through the app and the bound StreamingService, with each of its binders. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LiveStreamingTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> binders() {
		// Each test runs once per audio library; the run's name shows which.
		return Arrays.asList(new Object[][] { { AudioService.AudioLibrary.NATIVE }, { AudioService.AudioLibrary.EXO } });
	}

	private final AudioService.AudioLibrary library;
	private final LiveHost host;

	public LiveStreamingTest(AudioService.AudioLibrary library) throws Exception {
		this.library = library;
		// A new host for each test instance, so each run has its own server and response map.
		host = new LiveHost();
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
	}

	/** The player notification's collapsed view, as the system would show it. */
	private ViewGroup notificationView() {
		// Running pending main-thread work first brings the foreground notification up to date.
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf(host.service).getLastForegroundNotification();
		// The RemoteViews are inflated into a throwaway parent so their views can be found by id.
		return (ViewGroup) notification.contentView.apply(host.app, new FrameLayout(host.app));
	}

	/** Starts the chosen stream and runs the player until it plays. */
	private void play() throws Exception {
		host.app.startStreaming();
		LiveHost.run(() -> host.app.getPlayerState() == PLAYING);
	}

	/** The paths of the requests the server had since the last call. */
	private List<String> paths() throws Exception {
		List<String> paths = new ArrayList<>();
		// A zero timeout returns null at once when no request is waiting, so this drains only the
		// requests already received.
		for (RecordedRequest request; (request = host.server.takeRequest(0, TimeUnit.SECONDS)) != null;) {
			paths.add(request.getPath());
		}
		return paths;
	}

	private String lastPath() throws Exception {
		List<String> paths = paths();
		// Throws when there was no request since the last call.
		return paths.get(paths.size() - 1);
	}

	/** The live player's output volume: the MediaPlayer's, or the ExoPlayer audio renderer's. */
	private float volume() throws Exception {
		StreamingServiceBinder binder = host.app.streamingServiceBinder;
		if (binder instanceof StreamingServiceBinderSimple) {
			return shadowOf(((StreamingServiceBinderSimple) binder).mediaPlayer).getLeftVolume();
		}
		// ExoPlayer's volume is read by reflection from the binder's audioRenderer field and that
		// object's volume field.
		Field renderer = StreamingServiceBinderExo.class.getDeclaredField("audioRenderer");
		renderer.setAccessible(true);
		Field volume = renderer.getType().getDeclaredField("volume");
		volume.setAccessible(true);
		return volume.getFloat(renderer.get(binder));
	}

	@Test
	public void loadsTheStationsAndPlaysTheChosenQuality() throws Exception {
		host.responses.put("/hq", LiveHost.audio());
		host.responses.put("/lq", LiveHost.audio());
		host.responses.put("/two", LiveHost.audio());
		host.start(library);
		// LiveHost's stations.xml lists two stations.
		assertEquals(2, host.app.stations.getTotalStations());
		Station one = host.app.stations.getStation("id", "s1");
		assertEquals("Station one", one.getValue("description"));
		// The second argument picks the quality: false plays /lq and true plays /hq.
		host.app.initStream(one, false, false);
		play();
		assertEquals("/lq", lastPath());
		host.app.stopStreaming();
		host.app.initStream(one, true, false);
		play();
		assertEquals("/hq", lastPath());
		host.app.stopStreaming();
		// Station two has a single streamUrl, which is used with high quality off.
		host.app.initStream(host.app.stations.getStation(1), false, false);
		play();
		assertEquals("/two", lastPath());
		host.app.stopStreaming();
		// a station with one stream chosen after one played in low quality
		host.app.initStream(one, false, false);
		// setSelectedStream replaces the stream initStream chose, so /two is fetched instead of
		// /lq.
		host.app.streamingServiceBinder.setSelectedStream(host.url("/two"), "Two", null);
		play();
		assertEquals("/two", lastPath());
		host.app.stopStreaming();

		// the server fails: the stations come from its cached copy
		host.responses.remove("/stations.xml");
		// The stations request still goes out and gets a 404 before the stored list is used.
		host.initFramework();
		assertEquals("/stations.xml", lastPath());
		assertEquals("Two", host.app.stations.getStation(1).getValue("name"));
	}

	@Test
	public void startsAndPlaysOnItsStationsAloneWithNoConfig() throws Exception {
		host.responses.put("/hq", LiveHost.audio());
		// With no config location, analytics stays null, but the stations still load and play.
		host.config = false;
		host.start(library);
		assertNull(host.app.analytics);
		host.app.initStream(host.app.stations.getStation(0), true, false);
		play();
		host.app.stopStreaming();
		assertEquals(STOPPED, host.app.getPlayerState());
	}

	@Test
	public void playsAStationThenItsNotificationStopButtonStopsIt() throws Exception {
		host.responses.put("/hq", LiveHost.audio());
		host.start(library);
		host.app.initStream(host.app.stations.getStation(0), true, false);
		host.app.startStreaming();
		// startStreaming sets BUFFERING at once; reaching PLAYING needs the main looper to run.
		assertEquals(BUFFERING, host.app.getPlayerState());
		// The monitor's observers get BUFFERING as well, waited for here without running the main
		// looper.
		LiveHost.until(() -> host.observed.contains(BUFFERING));
		LiveHost.run(() -> host.app.getPlayerState() == PLAYING && host.observed.contains(PLAYING));
		// The audio events are exactly these two so far.
		assertEquals(Arrays.asList(BUFFERING, PLAYING), host.events);
		assertTrue(host.app.isPlaying());

		ViewGroup view = notificationView();
		assertEquals("One", ((TextView) view.findViewById(R.id.txtVwTitle)).getText().toString());
		assertEquals("Station one", ((TextView) view.findViewById(R.id.txtVwText)).getText().toString());
		ViewGroup buttons = view.findViewById(R.id.lytButtons);
		// While playing, the notification has one button, the stop button.
		assertEquals(1, buttons.getChildCount());
		// Cleared so that the next started service is the one the click asks for.
		shadowOf(host.app).clearStartedServices();
		buttons.getChildAt(0).performClick();
		Intent stop = shadowOf(host.app).getNextStartedService();
		assertEquals("com.renvolia.framework.player.action.STOP", stop.getAction());
		// Robolectric records a started service intent without delivering it, so it is passed to
		// the service here.
		host.service.onStartCommand(stop, 0, 0);
		assertEquals(STOPPED, host.app.getPlayerState());
		assertTrue(AppHost.waitFor(() -> host.observed.contains(STOPPED), 5));
		assertTrue(host.events.contains(STOPPED));
		// Twenty seconds of clock show that nothing brings the player back after the stop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(STOPPED, host.app.getPlayerState());
		assertNull(shadowOf(host.service).getLastForegroundNotification());
	}

	@Test
	public void aStopWhileConnectingStaysStopped() throws Exception {
		// the ExoPlayer's audio comes late, so it stays buffering (the MediaPlayer prepares on the clock)
		host.responses.put("/hq", LiveHost.audio().setBodyDelay(library == AudioService.AudioLibrary.EXO ? 2 : 0, TimeUnit.SECONDS));
		host.start(library);
		// A short buffering timeout, which is left to run out below while the state must stay
		// STOPPED.
		host.app.streamingServiceBinder.bufferingTimeoutMs = 1500;
		host.app.initStream(host.app.stations.getStation(0), true, false);
		host.app.startStreaming();
		// the player has the stream and waits for its audio
		assertTrue(AppHost.waitFor(() -> host.app.streamingServiceBinder.bufferStartTime > 0, 5));
		host.app.stopStreaming();
		// Real time lets the delayed ExoPlayer body arrive; the clock then runs well past the 1.5
		// s timeout.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(STOPPED, host.app.getPlayerState());
		// /hq was requested once: the stop left no reconnect behind.
		assertEquals(Arrays.asList("/shared", "/config", "/stations.xml", "/hq"), paths());
		// the notification made while connecting is not shown after the stop
		assertNull(shadowOf(host.service).getLastForegroundNotification());
	}

	@Test
	public void aStreamThatCannotBeOpenedIsRetriedOnThePlaylistThenFails() throws Exception {
		// A playlist naming two streams that are not in the response map, so each is answered with
		// a 404.
		host.responses.put("/live.pls", new MockResponse().setBody("[playlist]\nFile1=" + host.url("/a.mp3") + "\nFile2=" + host.url("/b.mp3") + "\n"));
		host.start(library);
		// Two retries allow three attempts in all.
		host.app.setMaxRetryCount(2);
		host.app.initStream(new Station("Gone", "Off air", host.url("/live.pls"), null, null, null, null), true, false);
		host.app.startStreaming();
		// the monitor passes the error text on as an Exception
		LiveHost.run(() -> host.observed.stream().anyMatch(o -> o instanceof Exception && "Error".equals(((Exception) o).getMessage())));
		List<String> paths = paths();
		// subList(3) skips /shared, /config and /stations.xml. Each attempt fetches the playlist
		// again and takes its next file, wrapping back to the first.
		assertEquals(Arrays.asList("/live.pls", "/a.mp3", "/live.pls", "/b.mp3", "/live.pls", "/a.mp3"), paths.subList(3, paths.size()));
		assertEquals(STOPPED, host.app.getPlayerState());
		// The failure ends with STOPPED then ERROR as the last two events.
		assertEquals(Arrays.asList(STOPPED, ERROR), host.events.subList(host.events.size() - 2, host.events.size()));
		shadowOf(Looper.getMainLooper()).idle();
		// The notification left after the failure carries "Playback failed" as its ticker text.
		assertEquals("Playback failed", shadowOf(host.service).getLastForegroundNotification().tickerText.toString());

		// the binder alone, with no notification made, reports the failure too
		StreamingServiceBinder binder = library == AudioService.AudioLibrary.EXO ? new StreamingServiceBinderExo() : new StreamingServiceBinderSimple();
		binder.onCreate(host.service);
		// With no retries, the first failure reports ERROR.
		binder.setMaxRetryCount(0);
		binder.setSelectedStream(host.url("/gone.mp3"), "Gone", "Off air");
		List<StreamingApplication.PlayerState> states = new CopyOnWriteArrayList<>();
		binder.addAudioEventListener(event -> states.add(event.state));
		binder.startStreaming();
		LiveHost.run(() -> states.contains(ERROR));
		// and one that never played a pre-roll cleans up and stops its service
		StreamingServiceBinder plain = new StreamingServiceBinder();
		plain.onCreate(host.service);
		plain.clean();
		assertTrue(shadowOf(host.service).isStoppedBySelf());
	}

	@Test
	public void sleepTimerMuteAndAudioFocus() throws Exception {
		host.responses.put("/hq", LiveHost.audio());
		host.start(library);
		host.app.initStream(host.app.stations.getStation(0), true, false);
		play();
		// the monitor stopped and started again tells its observers the state once more
		LiveHost.until(() -> host.observed.contains(PLAYING));
		host.app.monitor.stopMonitor();
		// Stopping the monitor reports STOPPED to its observers while the player still plays, as
		// the PLAYING after the restart shows.
		LiveHost.until(() -> host.observed.get(host.observed.size() - 1) == STOPPED);
		host.app.monitor.startMonitor();
		LiveHost.until(() -> host.observed.get(host.observed.size() - 1) == PLAYING);
		host.app.mute();
		assertEquals(0, volume(), 0);
		host.app.unMute();
		assertEquals(1, volume(), 0);
		// Events 0 and 1 are BUFFERING and PLAYING, so mute and unmute come next.
		assertEquals(Arrays.asList(MUTE, UNMUTE), host.events.subList(2, 4));

		AudioManager.OnAudioFocusChangeListener focus = shadowOf(host.app.audioManager).getLastAudioFocusRequest().listener;
		// Ducking drops the volume to zero rather than stopping, and gaining focus restores it.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0, volume(), 0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1, volume(), 0);
		assertEquals(PLAYING, host.app.getPlayerState());
		// A transient loss stops playback, and regaining focus restarts it through BUFFERING.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(STOPPED, host.app.getPlayerState());
		// the focus is kept, so the system can give it back
		assertNull(shadowOf(host.app.audioManager).getLastAbandonedAudioFocusListener());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(BUFFERING, host.app.getPlayerState());
		LiveHost.run(() -> host.app.getPlayerState() == PLAYING);
		// a call mutes the music; the focus comes back before the call ends
		TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		// A ringing phone before the transient loss marks it as a call; the idle state afterwards
		// sends UNMUTE_CALL_END and leaves the music stream unmuted.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(host.events.contains(UNMUTE_CALL_END));
		assertFalse(host.app.audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
		// A lasting loss stops for good: the later gain does not restart playback.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(STOPPED, host.app.getPlayerState());

		play();
		// The timer is in ms: still playing at 900 ms and stopped at 1000 ms.
		host.app.setSleepTimer(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertEquals(PLAYING, host.app.getPlayerState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(STOPPED, host.app.getPlayerState());
	}

	@Test
	public void aPreRollThatFailsLetsTheStationPlayAndOneThatStopsItPlays() throws Exception {
		host.responses.put("/hq", LiveHost.audio());
		host.responses.put("/advert.mp3", LiveHost.audio());
		host.start(library);
		host.app.initStream(host.app.stations.getStation(0), true, false);
		// an advert that cannot be opened: the station plays, no longer muted for it
		host.app.setPreRollUrl(host.url("/gone.mp3"));
		play();
		assertFalse(host.app.isPreRollPlaying());
		assertEquals(1, volume(), 0);
		host.app.stopStreaming();
		// the same with the station stopped for the advert
		host.app.setStopStreamDuringPreRoll(true);
		host.app.setPreRollUrl(host.url("/gone.mp3"));
		// The station also plays when it is stopped for an advert that cannot be opened.
		play();
		host.app.stopStreaming();
		// an advert that plays with the station stopped
		host.app.setPreRollUrl(host.url("/advert.mp3"));
		// While the advert plays, PRE_ROLL_STARTED is sent and getPlayerState reports PLAYING.
		host.app.startStreaming();
		LiveHost.run(() -> host.events.contains(PRE_ROLL_STARTED));
		assertTrue(host.app.isPreRollPlaying());
		assertEquals(PLAYING, host.app.getPlayerState());
	}

	@Test
	public void theScreensPlayerControls() throws Exception {
		host.responses.put("/hq", LiveHost.audio());
		host.start(library);
		host.app.initStream(host.app.stations.getStation(0), true, false);
		// setup takes the activity through create, start and resume, so its views are bound to the
		// app's state.
		PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		View button = activity.findViewById(R.id.btnPlayerPlayStop);
		View spinner = activity.findViewById(R.id.prgBuffering);
		assertEquals(View.INVISIBLE, spinner.getVisibility());
		// A click starts buffering and shows the spinner. The spinner hides once playing, and the
		// button's icon switches to stop.
		button.performClick();
		assertEquals(BUFFERING, host.app.getPlayerState());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		LiveHost.run(() -> host.app.getPlayerState() == PLAYING && spinner.getVisibility() == View.INVISIBLE);
		assertEquals(R.drawable.stop_button, shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId());
		button.performClick();
		assertEquals(STOPPED, host.app.getPlayerState());
		assertEquals(R.drawable.play_button, shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId());

		SeekBar slider = (SeekBar) activity.findViewById(R.id.skVolume);
		// The listener is called directly; the volume is applied and saved when tracking stops.
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 5, true);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		assertEquals(5, host.app.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(5, host.app.settings.getInt("volume"));
		// a volume key: the system sets the volume, the screen keeps it
		host.app.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// The key-up event reads the system volume back into the slider and the saved setting.
		activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(3, slider.getProgress());
		assertEquals(3, host.app.settings.getInt("volume"));
	}
}
