package com.renvolia.framework.player;

/**
 * The binders' high-level play modes.
 */
public enum PlayMode {
	IDLE, // the player is idle, not playing anything
	BUFFERING, // the player is preparing to play
	PLAYING, // playback active (player ready)
	ERROR
}
