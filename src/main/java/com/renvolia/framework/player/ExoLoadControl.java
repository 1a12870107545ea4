package com.renvolia.framework.player;

import com.google.android.exoplayer2.LoadControl;

/**
 * The players' load control. Playback starts once bufferForPlaybackMs of media is buffered
 * (bufferForPlaybackAfterRebufferMs after the buffer ran out); loading starts while less than
 * minBufferMs is buffered and goes on until more than maxBufferMs is. The buffered length last seen is
 * kept: the live binder delays stream titles by it.
 */
public class ExoLoadControl implements LoadControl {

	/**
	 * Defaults in microseconds: 15 s minimum, 30 s maximum, 2.5 s to start, and 5 s after a
	 * rebuffer.
	 */
	private long minBufferUs = 15000 * 1000L;
	private long maxBufferUs = 30000 * 1000L;
	private long bufferForPlaybackUs = 2500 * 1000L;
	private long bufferForPlaybackAfterRebufferUs = 5000 * 1000L;

	private boolean loading;
	private volatile long currentBufferMs;

	public synchronized void initBuffer(final int minBufferMs, final int maxBufferMs, final long bufferForPlaybackMs,
			final long bufferForPlaybackAfterRebufferMs) {
		// Taken in ms and kept in microseconds, the unit the player reports in: 2500 ms becomes
		// 2,500,000.
		minBufferUs = minBufferMs * 1000L;
		maxBufferUs = maxBufferMs * 1000L;
		bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
		bufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
	}

	/** The buffered length in ms that the player last reported. */
	public long getCurrentBufferMs() {
		return currentBufferMs;
	}

	@Override
	public synchronized boolean shouldStartPlayback(final long bufferedDurationUs, final boolean rebuffering) {
		// Recorded on every query so that getCurrentBufferMs follows the player's buffer.
		currentBufferMs = bufferedDurationUs / 1000;
		long neededUs = rebuffering ? bufferForPlaybackAfterRebufferUs : bufferForPlaybackUs;
		// A threshold of zero or less starts playback with nothing buffered.
		return neededUs <= 0 || bufferedDurationUs >= neededUs;
	}

	@Override
	public synchronized boolean shouldContinueLoading(final long bufferedDurationUs) {
		currentBufferMs = bufferedDurationUs / 1000;
		// Between min and max the previous decision stands. Loading runs from below min until
		// above max, then pauses until the buffer falls below min again.
		if (bufferedDurationUs < minBufferUs) {
			loading = true;
		} else if (bufferedDurationUs > maxBufferUs) {
			loading = false;
		}
		return loading;
	}
}
