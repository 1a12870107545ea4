/*
 * Checks that a started BackgroundThread exposes a Handler whose looper runs on that thread and is
 * not the main looper. It does this by posting a Runnable that records the thread and looper it
 * ran on.
 */
package com.renvolia.framework.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundThreadTest {

	@Test
	public void runsPostedWorkOnItsOwnLooper() throws Exception {
		BackgroundThread thread = new BackgroundThread("worker");
		thread.start();
		Handler handler = null;
		// getHandler can still be null just after start. The loop polls it up to 500 times, 10 ms
		// apart, for about five seconds in all.
		for (int i = 0; i < 500 && (handler = thread.getHandler()) == null; i++) {
			Thread.sleep(10);
		}
		final Thread[] ranOn = new Thread[1];
		final Looper[] looper = new Looper[1];
		final CountDownLatch done = new CountDownLatch(1);
		handler.post(new Runnable() {
			public void run() {
				ranOn[0] = Thread.currentThread();
				looper[0] = Looper.myLooper();
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertSame(thread, ranOn[0]);
		assertSame(handler.getLooper(), looper[0]);
		assertTrue(looper[0] != Looper.getMainLooper());
		// Quitting the looper lets the thread's loop end, so the thread does not outlive the test.
		handler.getLooper().quit();
	}
}
