package com.renvolia.framework.chromecast;

import com.renvolia.framework.player.AudioServiceListener;

/**
 * What AimChromecast tells of on-demand playback on the cast device: state, error and progress.
 * The player's OnDemandServiceListener is one.
 */
public interface ChromecastOnDemandListener extends AudioServiceListener {
	/**
	 * Progress of the item playing on the cast device, as a whole percentage.
	 */
	public void setProgressPercent(int percentComplete);
}
