/*
 * Opens AimAdvertActivity with an intent carrying an AimAdvert parsed from lenient JSON (bare
 * keys, single quotes). The tests check when the screen finishes for image, audio and video
 * adverts, what it releases on destroy, and which analytics calls it makes. AdvertTestApp.start
 * prepares the app, and its analyticsCalls list records those calls. Time is driven by idling the
 * main looper, so timers fire only when a test advances the clock.
 */
package com.renvolia.framework.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.okhttp3.AdvertTestApp;
import com.renvolia.framework.model.okhttp3.AimAdvert;
import com.zensario.predictor.AppHost;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AimAdvertActivityTest {

	private static AimAdvertActivity open(String json) throws Exception {
		return build(json).get();
	}

	private static ActivityController<AimAdvertActivity> build(String json) throws Exception {
		Intent intent = new Intent(MainApplication.getInstance(), AimAdvertActivity.class);
		// The advert travels as an intent extra under the key "ad".
		intent.putExtra("ad", new AimAdvert(new JSONObject(json)));
		return Robolectric.buildActivity(AimAdvertActivity.class, intent).setup();
	}

	private static void idleSeconds(int seconds) {
		// Advances the main looper's clock so that posted timers due within that span run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void imageAdvertPlaysItsAudioOpensItsLinkAndClosesWhenBothAreDone() throws Exception {
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64])));
		// Two 64-byte bodies, one for each of the advert's two downloads.
		server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64])));
		server.start();
		MainApplication app = AdvertTestApp.start();
		String audio = server.url("/advert.mp3").toString();
		// Gives the audio a 10000 ms duration and no preparation delay, so the shadow player can
		// prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(10000, 0));
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		// Collects every player the activity creates; the first one is the advert's audio.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		AimAdvertActivity activity = open("{id:img,imageUrl:'" + server.url("/advert.png") + "',audioUrl:'" + audio
				+ "',linkUrl:'https://sponsor.example/',displayTime:'5'}");
		ImageView image = (ImageView) activity.findViewById(R.id.imgAd);
		assertTrue(AppHost.waitFor(() -> image.getDrawable() != null && !players.isEmpty() && players.get(0).isReallyPlaying(), 10));
		assertEquals(View.VISIBLE, image.getVisibility());

		// the display time is over but the audio plays on
		idleSeconds(6);
		assertFalse(activity.isFinishing());
		((ViewGroup) image.getParent()).getChildAt(2).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://sponsor.example/", browser.getDataString());
		shadowOf(activity).receiveResult(browser, Activity.RESULT_OK, null);
		assertFalse(activity.isFinishing());
		// Eleven seconds in total is past the audio's end, so the screen now finishes.
		idleSeconds(5);
		assertTrue(activity.isFinishing());
		// One appear and one click, logged with -1 as the click's second value.
		assertEquals(Arrays.asList("appear img", "click img -1"), AdvertTestApp.analyticsCalls);

		// audio that fails to load leaves the image to its display time, and nothing crashes
		server.enqueue(new MockResponse().setResponseCode(404));
		// An empty imageUrl and audio that gets a 404.
		AimAdvertActivity silent = open("{id:silent,audioUrl:'" + server.url("/missing.mp3") + "',imageUrl:'',displayTime:'1'}");
		// No observers left on aimAdverts means the failed audio request has finished.
		assertTrue(AppHost.waitFor(() -> app.aimAdverts.countObservers() == 0, 10));
		// Expected false: no crash report is saved within the short wait.
		assertFalse(AppHost.waitFor(() -> app.settings.contains("CrashReportStackTrace"), 1));
		idleSeconds(1);
		// With the audio gone, the 1-second display time alone closes the screen.
		assertTrue(silent.isFinishing());
		server.shutdown();
	}

	@Test
	public void aDestroyedAdvertScreenReleasesItsAudioTimerAndAudioRequest() throws Exception {
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64])));
		// The second body is delayed 3 seconds so the second advert is destroyed while its audio
		// is still loading.
		server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64])).setBodyDelay(3, TimeUnit.SECONDS));
		server.start();
		MainApplication app = AdvertTestApp.start();
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ActivityController<AimAdvertActivity> playing = build("{id:a,imageUrl:'',audioUrl:'" + server.url("/a.mp3") + "',displayTime:'1'}");
		assertTrue(AppHost.waitFor(() -> !players.isEmpty() && players.get(0).isReallyPlaying(), 10));
		// Destroying the screen releases its player, which the shadow reports as END.
		playing.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		idleSeconds(2);
		// Two seconds passes the 1-second display time, so a timer left running would have
		// finished the destroyed screen.
		assertFalse(playing.get().isFinishing());

		// the audio's path is still on its way
		build("{id:b,imageUrl:'',audioUrl:'" + server.url("/b.mp3") + "'}").pause().stop().destroy();
		// Destroying before the audio arrives still removes the screen's observer.
		assertEquals(0, app.aimAdverts.countObservers());
		server.shutdown();
	}

	@Test
	public void videoAdvertClosesWhenTheVideoEndsAfterTheDisplayTime() throws Exception {
		AdvertTestApp.start();
		// A 2-second display time and a video address.
		AimAdvertActivity activity = open("{id:vid,videoUrl:'https://ads.example/advert.mp4',displayTime:'2'}");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lytVideoBackground).getVisibility());
		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.vidBackground));
		assertEquals("https://ads.example/advert.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Preparing the video starts the display-time countdown.
		video.getOnPreparedListener().onPrepared(null);
		idleSeconds(3);
		// Three seconds is past the display time, yet the screen waits for the video to end.
		assertFalse(activity.isFinishing());
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
		// Only the appear call is recorded; nothing was clicked.
		assertEquals(Arrays.asList("appear vid"), AdvertTestApp.analyticsCalls);
	}
}
