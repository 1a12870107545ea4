/*
 * Checks what the app reports as on air. The first test plays a mock ICY stream, whose titles must
 * reach audio event listeners as their audio plays. The second serves XML playout and EPG feeds,
 * which PlayerActivity must show once the stream delay and buffer time are taken off. The last
 * test fills both PlayoutFeed classes, the okhttp3 one and the deprecated model one, with the same
 * songs and asserts they agree. Every test works through one LiveHost: it maps paths to mock
 * responses, is started with an audio library, and is shut down after each test.
 */
package com.renvolia.framework.player;

import static com.renvolia.framework.player.StreamingApplication.PlayerState.METADATA;
import static com.renvolia.framework.player.StreamingApplication.PlayerState.PLAYING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.renvolia.framework.model.EPGItem;
import com.renvolia.framework.model.PlayoutFeedItem;
import com.renvolia.framework.model.PlayoutItem;
import com.renvolia.framework.model.okhttp3.PlayoutFeed;
import com.zensario.predictor.AppHost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What is on air now: the stream's ICY titles, and the playout and EPG feeds on the app's screen. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

	/**
	 * JUnit builds a new instance for each test, so every test gets a fresh host.
	 */
	private final LiveHost host;

	public NowPlayingTest() throws Exception {
		host = new LiveHost();
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
	}

	/** 7 s of audio, titled "One" after 4 s and "Two" after 6 s, sent at twice the playing speed. */
	private static MockResponse icyStream() {
		Buffer body = new Buffer();
		for (int i = 0; i < 7; i++) {
			// Each pass writes 16000 bytes of audio and then one metadata block, matching the
			// icy-metaint header below.
			body.write(new byte[16000]);
			byte[] text = (i == 3 ? "StreamTitle='One';" : i == 5 ? "StreamTitle='Two';" : "").getBytes();
			// The length byte counts 16-byte units, rounded up: the 18-byte "StreamTitle='One';"
			// gives (18 + 15) / 16 = 2, so 32 bytes with 14 bytes of zero padding. An empty title
			// gives 0, a single zero byte.
			int length = (text.length + 15) / 16;
			body.writeByte(length).write(text).write(new byte[length * 16 - text.length]);
		}
		// The body is sent at 16000 bytes each half second, about one audio block per 500 ms,
		// metadata bytes included.
		return new MockResponse().setHeader("icy-metaint", "16000").setBody(body).throttleBody(16000, 500, TimeUnit.MILLISECONDS);
	}

	@Test
	public void icyTitlesReachTheAppWhenTheirBufferedAudioPlays() throws Exception {
		host.responses.put("/hq", icyStream());
		host.start(AudioService.AudioLibrary.EXO);
		final List<Long> times = new ArrayList<>();
		final List<String> titles = new ArrayList<>();
		host.app.addAudioEventListener(new AudioEventListener() {
			@Override
			public void audioEventReceived(AudioEvent event) {
				if (event.state == METADATA) {
					times.add(SystemClock.uptimeMillis());
					// Records both the event's own metadata and the app's getMetadata(), so
					// "One/One" shows that the two agree at delivery.
					titles.add(event.data.getString("metadata") + "/" + host.app.getMetadata());
				}
			}
		});
		host.app.initStream(host.app.stations.getStation(0), true, true);
		host.app.startStreaming();
		assertTrue(AppHost.waitFor(() -> host.app.getPlayerState() == PLAYING, 5));
		// it plays on 2.5 s of audio, then the titles come; the clock stands, so all the audio read is buffered
		LiveHost.until(() -> host.app.streamingServiceBinder.metaDataList.size() == 2);
		// This is the uptime once both titles are queued. "One" belongs to the end of the fourth
		// 16000-byte block and "Two" to the sixth, so the windows below expect them about 4 s and
		// 6 s later.
		long received = SystemClock.uptimeMillis();
		LiveHost.run(() -> times.size() == 2);
		assertEquals("[One/One, Two/Two]", titles.toString());
		assertTrue(times.get(0) - received >= 3500 && times.get(0) - received < 4100);
		assertTrue(times.get(1) - received >= 5500 && times.get(1) - received < 6100);
		// Waits until the host has observed "Two" before the stream is played a second time.
		LiveHost.until(() -> host.observed.contains("Two"));

		// played again, its titles still come when the service's listener is gone while they wait
		host.app.stopStreaming();
		host.app.startStreaming();
		LiveHost.until(() -> host.app.streamingServiceBinder.metaDataList.size() == 2);
		// The listener is cleared while both titles are still queued, yet both must still arrive,
		// bringing the total to four.
		host.app.streamingServiceBinder.setListener(null);
		LiveHost.run(() -> times.size() == 4);
	}

	private static String item(String tag, String name, long time, String duration) {
		// The pattern has no milliseconds and ends in a numeric zone offset. Locale.US keeps the
		// digits ASCII whatever the default locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		return "<" + tag + " name=\"" + name + "\" time=\"" + format.format(new Date(time)) + "\" duration=\"" + duration + "\"/>";
	}

	private static void start(PlayoutFeed feed, String url) {
		// Every setting is made before startFeed. The 5000 ms delay plus the 15000 ms buffer
		// leaves the feed 20 s behind the clock.
		feed.setStreamDelay(0, 5000);
		feed.setBufferTime(15000);
		feed.setUrl(url);
		feed.startFeed();
	}

	@Test
	public void playoutAndEpgFeedsShowTheItemsOnAirAfterTheStreamDelayAndBuffer() throws Exception {
		host.start(AudioService.AudioLibrary.NATIVE);
		PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		// one item ended 15 s ago, the next began 10 s ago: 20 s behind, the first is on air
		long now = System.currentTimeMillis() / 1000 * 1000;
		// Old runs from now-100 s for 85 s, to now-15 s, so it still covers the listening point of
		// now-20 s. New only starts at now-10 s.
		host.responses.put("/playout.xml", new MockResponse().setBody("<playout>" + item("playoutItem", "Old", now - 100000, "00:01:25")
				+ item("playoutItem", "New", now - 10000, "00:03:00") + "</playout>"));
		host.responses.put("/epg.xml", new MockResponse().setBody("<epg><epgData>" + item("epgItem", "Breakfast", now - 100000, "00:01:25")
				+ item("epgItem", "Lunch", now - 10000, "01:00:00") + "</epgData></epg>"));
		start(host.app.playoutFeed, host.url("/playout.xml"));
		// activity.shown gathers the items the activity displays, in order.
		LiveHost.until(() -> activity.shown.size() == 1);
		assertEquals("Old", ((PlayoutItem) activity.shown.get(0)).name);
		// one after the other: the feeds' items read their times with one shared SimpleDateFormat
		start(host.app.epgFeed, host.url("/epg.xml"));
		LiveHost.until(() -> activity.shown.size() == 2);
		assertEquals("Breakfast", ((EPGItem) activity.shown.get(1)).name);
	}

	private static PlayoutItem song(String name, long time) {
		PlayoutItem song = new PlayoutItem();
		song.name = name;
		song.time = time;
		// Each song lasts 3 minutes.
		song.duration = 180000;
		return song;
	}

	/** "Before" and "On" play now, 98 older songs ended long ago; "Next" comes when the list is full. */
	@Test
	public void theNewestSongOnAirHasNoNextAndAFullListDropsItsOldest() {
		long now = System.currentTimeMillis();
		PlayoutFeed feed = new PlayoutFeed(new Handler(Looper.getMainLooper()), 0);
		@SuppressWarnings("deprecation")
		com.renvolia.framework.model.PlayoutFeed old = new com.renvolia.framework.model.PlayoutFeed(new Handler(Looper.getMainLooper()), 0);
		// Both feed classes are given identical lists, and every assertion below is made on both.
		for (List<PlayoutFeedItem> list : Arrays.asList(feed.getPlayoutItems(), old.getPlayoutItems())) {
			list.add(song("Before", now - 100000));
			list.add(song("On", now - 10000));
			// Old2 to Old99 started 400 s to 19800 s ago and ended long ago. With Before and On,
			// that makes 100 items.
			for (int i = 2; i < 100; i++)
				list.add(song("Old" + i, now - i * 200000L));
		}
		// 60 s behind, "On" is still to come
		feed.setBufferTime(60000);
		old.setBufferTime(60000);
		feed.updateLists();
		old.updateLists();
		assertEquals("On", feed.getPlayoutNextItem().name);
		assertEquals("On", old.getPlayoutNextItem().name);
		// With no buffer, both Before and On cover now. On, the later start, becomes current, and
		// no item is next.
		feed.setBufferTime(0);
		old.setBufferTime(0);
		feed.updateLists();
		old.updateLists();
		assertEquals("On", feed.getCurrentPlayoutItem().name);
		assertNull(feed.getPlayoutNextItem());
		assertEquals("On", old.getCurrentPlayoutItem().name);
		assertNull(old.getPlayoutNextItem());

		// Next starts at now+170 s and is added to the full list of 100. The asserts then require
		// the current item at index 0 and Old98 still at index 98.
		feed.addItem(feed.getPlayoutItems(), song("Next", now + 170000));
		old.addItem(old.getPlayoutItems(), song("Next", now + 170000));
		assertSame(feed.getCurrentPlayoutItem(), feed.getPlayoutItems().get(0));
		assertEquals("Old98", feed.getPlayoutItems().get(98).name);
		assertSame(old.getCurrentPlayoutItem(), old.getPlayoutItems().get(0));
		assertEquals("Old98", old.getPlayoutItems().get(98).name);
	}
}
