package com.renvolia.framework.player;

/**
 * Told by AudioFocusHelper when audio focus is gained or lost.
 */
public interface MusicFocusable {

	/** Audio focus was gained. */
	public void onGainedAudioFocus();

	/**
	 * Audio focus was lost.
	 *
	 * @param canDuck whether playback may go on at a lower volume
	 * @param restart whether the loss is transient, so playback may restart on the next gain
	 */
	public void onLostAudioFocus(boolean canDuck, boolean restart);
}
