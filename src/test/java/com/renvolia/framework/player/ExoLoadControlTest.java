/*
 * Checks ExoLoadControl's thresholds for starting playback and for going on loading, with buffered
 * durations in microseconds (S is one second), for its defaults and after initBuffer.
 */
package com.renvolia.framework.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExoLoadControlTest {

	private static final long S = 1000000;

	@Test
	public void playbackStartsAndLoadingGoesOnByTheThresholds() {
		ExoLoadControl control = new ExoLoadControl();
		// A first start needs more than 2 s and at most 3 s of buffer; after a rebuffer (second
		// argument true) it needs more than 3 s and at most 5 s.
		assertFalse(control.shouldStartPlayback(2 * S, false));
		assertTrue(control.shouldStartPlayback(3 * S, false));
		assertFalse(control.shouldStartPlayback(3 * S, true));
		assertTrue(control.shouldStartPlayback(5 * S, true));

		// loads from below the minimum until past the maximum, then waits until below the minimum
		assertTrue(control.shouldContinueLoading(0));
		assertTrue(control.shouldContinueLoading(20 * S));
		assertFalse(control.shouldContinueLoading(31 * S));
		assertFalse(control.shouldContinueLoading(20 * S));
		// The buffered duration last passed in, in ms: 20 s gives 20000.
		assertEquals(20000, control.getCurrentBufferMs());
		// Loading resumes at 14 s after failing to at 20 s, so the minimum lies above 14 s and at
		// most 20 s.
		assertTrue(control.shouldContinueLoading(14 * S));
	}

	@Test
	public void initBufferChangesTheThresholds() {
		ExoLoadControl control = new ExoLoadControl();
		// With these values half a second starts a first playback, and a rebuffer needs more than
		// that and at most 1 s. Once stopped at 3 s, loading does not resume at 1 s but does at
		// 0.5 s.
		control.initBuffer(1000, 2000, 500, 800);
		assertTrue(control.shouldStartPlayback(S / 2, false));
		assertFalse(control.shouldStartPlayback(S / 2, true));
		assertTrue(control.shouldStartPlayback(S, true));
		assertTrue(control.shouldContinueLoading(S / 2));
		assertFalse(control.shouldContinueLoading(3 * S));
		assertFalse(control.shouldContinueLoading(S));
		assertTrue(control.shouldContinueLoading(S / 2));
	}
}
