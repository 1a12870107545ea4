/*
 * Checks that OnDemandInfoManager stores, per item id, the last position, the duration and the
 * furthest position reached. Reset must empty it, after which an id starts over.
 */
package com.renvolia.framework.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnDemandInfoManagerTest {

	private OnDemandInfoManager manager;

	/** Updates run on a thread of their own: waits until the position is stored. */
	private OnDemandInfo update(String id, int position) throws InterruptedException {
		manager.updateOnDemandInfo(id, position, 600);
		// Polls up to 500 times at 10 ms, about 5 s. It matches on position, since the furthest
		// position may differ.
		for (int i = 0; i < 500; i++) {
			OnDemandInfo info = manager.getOnDemandInfo(id);
			if (info != null && info.position == position) {
				return info;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("position " + position + " of " + id + " not stored");
	}

	@Test
	public void keepsTheFurthestPositionPerItemUntilReset() throws Exception {
		manager = new OnDemandInfoManager(RuntimeEnvironment.getApplication());
		manager.openDb();
		assertEquals(120, update("episode-1", 120).furthestPosition);
		// A lower position is stored, but the furthest position stays at 120.
		OnDemandInfo info = update("episode-1", 90);
		assertEquals(600, info.duration);
		assertEquals(120, info.furthestPosition);
		assertEquals(150, update("episode-1", 150).furthestPosition);
		assertEquals(30, update("episode-2", 30).furthestPosition);
		assertEquals(150, manager.getOnDemandInfo("episode-1").furthestPosition);
		assertEquals(2, manager.getOnDemandInfo().length);

		manager.reset();
		assertNull(manager.getOnDemandInfo("episode-1"));
		assertEquals(0, manager.getOnDemandInfo().length);
		// After reset the furthest position starts over at 10 rather than keeping 150.
		assertEquals(10, update("episode-1", 10).furthestPosition);
		manager.closeDb();
	}
}
