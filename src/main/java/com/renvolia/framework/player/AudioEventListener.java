package com.renvolia.framework.player;

/**
 * Receives the players' audio events (state changes, metadata, errors, ...).
 */
public interface AudioEventListener {
	public void audioEventReceived(AudioEvent audioEvent);
}
