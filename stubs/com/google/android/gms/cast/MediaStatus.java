// Stand-in for play-services-cast 8.4.0's MediaStatus, which no registry here serves: the player
// states that the cast receiver stand-in (VideoCastManager) reports.
package com.google.android.gms.cast;

public final class MediaStatus {

	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int PLAYER_STATE_BUFFERING = 4;

	private MediaStatus() {
	}
}
