/*
 * Covers FileDownloadManager over Robolectric's DownloadManager shadow, and SlideItem's image
 * loading. The download tests queue a file, change the shadow request's status and watch
 * DownloadStatus reports reach observers, both from polling and from the completion broadcast. One
 * test installs a shadow that keeps every query cursor, to check that each ends closed. The slide
 * test serves a tiny PNG from a mock server, then checks decoding, the observer call, and the
 * error flag once the server is gone.
 */
package com.renvolia.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.renvolia.framework.utils.FileDownloadManager.DownloadStatus;
import com.renvolia.framework.utils.FileDownloadManager.DownloadStatus.StatusType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	@Test
	public void downloadIsQueuedAndItsStatusReported() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FileDownloadManager manager = FileDownloadManager.getInstance(app);
		final List<DownloadStatus> reports = new CopyOnWriteArrayList<DownloadStatus>();
		final CountDownLatch polled = new CountDownLatch(1);
		manager.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				reports.add((DownloadStatus) arg);
				// Only an IN_PROGRESS report releases the latch, so the await proves a poll saw
				// the running status set below.
				if (((DownloadStatus) arg).status == StatusType.IN_PROGRESS) polled.countDown();
			}
		});
		manager.addDownload("http://127.0.0.1/show.mp3", "show.mp3", false);
		DownloadManager dm = app.getSystemService(DownloadManager.class);
		assertEquals(1, shadowOf(dm).getRequestCount());
		Cursor queued = dm.query(new DownloadManager.Query());
		queued.moveToFirst();
		// The shadow's query returns the single queued request. Its id is the key for both the
		// shadow request and the completion broadcast.
		long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
		assertEquals("show.mp3", request.getTitle());
		request.setStatus(DownloadManager.STATUS_RUNNING);
		assertTrue(polled.await(5, TimeUnit.SECONDS));
		// Reports are keyed by the file name given to addDownload, not by the URL.
		assertEquals("show.mp3", reports.get(0).id);

		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// getStatus reads the current status directly, before any broadcast is sent.
		assertEquals(StatusType.COMPLETE_SUCCESS, manager.getStatus("show.mp3").status);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Idling the main looper delivers the queued broadcast before the last report is read.
		shadowOf(Looper.getMainLooper()).idle();
		DownloadStatus done = reports.get(reports.size() - 1);
		assertEquals(StatusType.COMPLETE_SUCCESS, done.status);
		// A successful completion reports progress of 100.
		assertEquals(100f, done.progress, 0f);

		// Deleting takes both URL and file name, reports DELETED, and forgets the download, so
		// getStatus then gives null.
		manager.deleteDownload("http://127.0.0.1/show.mp3", "show.mp3");
		assertEquals(StatusType.DELETED, reports.get(reports.size() - 1).status);
		assertNull(manager.getStatus("show.mp3"));
		manager.close();
	}

	/**
	 * Records every cursor that DownloadManager.query hands out, the test's own included, so the
	 * test can later check that all of them were closed.
	 */
	@Implements(DownloadManager.class)
	public static class KeptCursors extends ShadowDownloadManager {
		static final List<Cursor> opened = new CopyOnWriteArrayList<Cursor>();

		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			Cursor c = super.query(query);
			opened.add(c);
			return c;
		}
	}

	@Test
	@Config(shadows = KeptCursors.class)
	public void downloadAddedAgainStopsTheOldPollerAndPollsCloseTheirCursors() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FileDownloadManager manager = new FileDownloadManager(app);
		final List<StatusType> reports = new CopyOnWriteArrayList<StatusType>();
		manager.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				reports.add(((DownloadStatus) arg).status);
			}
		});
		manager.addDownload("http://127.0.0.1/show.mp3", "show.mp3", false);
		DownloadManager dm = app.getSystemService(DownloadManager.class);
		Cursor queued = dm.query(new DownloadManager.Query());
		queued.moveToFirst();
		long failed = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
		// Marking the first request failed should make a poll report COMPLETE_FAILED. The loop
		// waits up to five seconds for it, in 100 steps of 50 ms.
		shadowOf(shadowOf(dm).getRequest(failed)).setStatus(DownloadManager.STATUS_FAILED);
		queued.close();
		for (int i = 0; i < 100 && !reports.contains(StatusType.COMPLETE_FAILED); i++) Thread.sleep(50);
		manager.addDownload("http://127.0.0.1/show.mp3", "show.mp3", false);
		// Cleared after re-adding, so the counts below cover only reports from then on.
		reports.clear();
		// Waits up to ten seconds for three NOT_STARTED reports, which shows the new request has
		// been polled several times.
		for (int i = 0; i < 200 && Collections.frequency(reports, StatusType.NOT_STARTED) < 3; i++) Thread.sleep(50);
		// the failed download's poller reports at most once more
		assertTrue(Collections.frequency(reports, StatusType.COMPLETE_FAILED) <= 1);

		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, failed));
		shadowOf(Looper.getMainLooper()).idle();
		manager.deleteDownload("http://127.0.0.1/show.mp3", "show.mp3");
		manager.close();
		// Waits up to five seconds for pollers to close their last cursors after close.
		for (int i = 0; i < 100 && !allClosed(KeptCursors.opened); i++) Thread.sleep(50);
		// More than four cursors shows that polling queried repeatedly. Every one of them,
		// including the one the test opened and closed itself, must be closed.
		assertTrue(KeptCursors.opened.size() > 4 && allClosed(KeptCursors.opened));
	}

	/**
	 * True for an empty list as well.
	 */
	private static boolean allClosed(List<Cursor> cursors) {
		for (Cursor c : cursors) if (!c.isClosed()) return false;
		return true;
	}

	@Test
	public void slideImageIsFetchedDecodedAndObserved() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 3×2 PNG built in memory lets the width and height checks prove the served bytes were
		// decoded.
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
		server.start();
		final SlideItem slide = new SlideItem();
		slide.setImageUrl(server.url("/slide.png").toString());
		final CountDownLatch told = new CountDownLatch(1);
		slide.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				// The observer gets the slide itself as the Observable.
				assertSame(slide, o);
				told.countDown();
			}
		});
		// The latch lets the load finish on another thread, waiting up to five seconds.
		slide.loadImage();
		assertTrue(told.await(5, TimeUnit.SECONDS));
		assertEquals(3, slide.getBitmap().getWidth());
		assertEquals(2, slide.getBitmap().getHeight());
		assertFalse(slide.hasImageLoadError());
		server.shutdown();

		SlideItem broken = new SlideItem();
		// The server has been shut down, so this load fails. The loop polls the error flag for up
		// to five seconds, and no bitmap is kept afterwards.
		broken.setImageUrl(server.url("/gone.png").toString());
		broken.loadImage();
		for (int i = 0; i < 50 && !broken.hasImageLoadError(); i++) Thread.sleep(100);
		assertTrue(broken.hasImageLoadError());
		assertNull(broken.getBitmap());
	}
}
