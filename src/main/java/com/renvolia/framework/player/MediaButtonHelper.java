package com.renvolia.framework.player;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver of the media buttons with the AudioManager.
 */
public class MediaButtonHelper {

	/**
	 * Calls the AudioManager directly, with no API level check.
	 */
	public static void registerMediaButtonEventReceiverCompat(final AudioManager audioManager,
			final ComponentName receiver) {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
