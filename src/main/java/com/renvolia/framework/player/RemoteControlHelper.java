package com.renvolia.framework.player;

import android.media.AudioManager;

/**
 * Registers remote control clients with the AudioManager.
 */
public class RemoteControlHelper {

	/** Registers the client, where the device has one (API 14 and up). */
	public static void registerRemoteControlClient(final AudioManager audioManager,
			final RemoteControlClientCompat remoteControlClient) {
		// Below API 14 there is no client, and the AudioManager is not called at all.
		if (remoteControlClient.actualRemoteControlClient != null) {
			audioManager.registerRemoteControlClient(remoteControlClient.actualRemoteControlClient);
		}
	}
}
