package com.renvolia.framework.player;

/**
 * Told how far a pre-roll advert has played, as a whole percentage.
 */
public interface PreRollListener {
	public void setProgressPercent(int percentComplete);
}
