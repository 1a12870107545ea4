/*
 * Runs TritonAdvertManager against a mock server. A VAST document from a test resource, its
 * tracking URLs pointed at the server, is fetched and given to the listener. The advert is hidden
 * after the requested duration on the main looper's clock. The tracking URLs of its 300x250
 * companion are then requested in order.
 */
package com.renvolia.framework.model.okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zensario.predictor.AppHost;

import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TritonAdvertManagerTest {

	@Test
	public void vastAdIsShownForItsDurationAndItsTrackingIsSent() throws Exception {
		MockWebServer server = new MockWebServer();
		server.start();
		// \A matches only at the start of input, so the single token read is the whole resource.
		String vast = new Scanner(getClass().getResourceAsStream("triton_vast.xml"), "UTF-8").useDelimiter("\\A").next();
		// Tracking URLs in the file are rewritten to this server, so the two "ok" answers below
		// serve them.
		server.enqueue(new MockResponse().setBody(vast.replace("https://track.example/", server.url("/").toString())));
		server.enqueue(new MockResponse().setBody("ok"));
		server.enqueue(new MockResponse().setBody("ok"));
		AdvertTestApp.start();
		final List<Object> shown = new CopyOnWriteArrayList<>();
		TritonAdvertManager manager = TritonAdvertManager.getInstance();
		manager.setListener(new TritonAdvertManager.TritonAdvertManagerListener() {
			public void onDisplayAd(TritonAdvert companionAds) {
				shown.add(companionAds);
			}

			public void onHideAd() {
				shown.add("hidden");
			}
		});

		// 5000 is the display time in ms: the advert is still shown after 4 s of clock and hidden
		// at 5 s.
		manager.requestAd(server.url("/vast").toString(), 5000);
		// The listener is called once the VAST is fetched and parsed.
		assertTrue(AppHost.waitFor(() -> shown.size() == 1, 10));
		TritonAdvert advert = (TritonAdvert) shown.get(0);
		assertEquals("tad-42", advert.getId());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(1, shown.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("hidden", shown.get(1));

		// The 300x250 companion chosen is the HTML one, whose two tracking URLs the server
		// receives in order.
		manager.sendTrackingEvents(advert.getCompanionAd(300, 250).getTrackingEvents());
		// The first request was the VAST itself.
		assertEquals("/vast", server.takeRequest().getPath());
		assertEquals("/300/html", server.takeRequest(5, TimeUnit.SECONDS).getPath());
		RecordedRequest last = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("/300/html2", last.getPath());
		// each answer is closed, so its connection serves the next
		assertTrue(last.getSequenceNumber() > 0);
		server.shutdown();
	}
}
