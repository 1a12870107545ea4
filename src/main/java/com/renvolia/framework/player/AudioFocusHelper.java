package com.renvolia.framework.player;

import android.content.Context;
import android.media.AudioManager;

/**
 * Convenience class to deal with audio focus. This class deals with everything
 * related to audio focus: it can request and abandon focus, and will intercept
 * focus change events and deliver them to a MusicFocusable interface.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	/** The music focusable. */
	MusicFocusable mFocusable;

	/**
	 * Android audio manager.
	 * */
	AudioManager mAM;

	/**
	 * Instantiates a new audio focus helper.
	 *
	 * @param ctx
	 *            the ctx
	 * @param focusable
	 *            the focusable
	 */
	public AudioFocusHelper(final Context ctx, final MusicFocusable focusable) {
		// Both fields are nulled by destroy(), after which requestFocus and abandonFocus would
		// throw.
		mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		mFocusable = focusable;
	}

	/** Requests audio focus. Returns whether request was successful or not.
	 * @return */
	public boolean requestFocus() {
		// Focus is requested for the music stream with permanent gain, and this object is
		// registered as the listener, so abandonFocus must pass the same instance.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM
				.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
	}

	/** Abandons audio focus. Returns whether request was successful or not.
	 * @return */
	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM
				.abandonAudioFocus(this);
	}

	/**
	 * If we have a focusable, this will be called when our focus gets taken or
	 * given.
	 * */
	@Override
	public void onAudioFocusChange(final int focusChange) {
		// After destroy() the focusable is null and late focus callbacks are ignored.
		if (mFocusable == null)
			return;
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			mFocusable.onGainedAudioFocus();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			// The flags passed on are (canDuck, transient): a full loss is neither.
			mFocusable.onLostAudioFocus(false, false);
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			mFocusable.onLostAudioFocus(false, true);
			break;
		// A duckable loss reports canDuck true and transient false, so the receiver cannot tell it
		// apart from a permanent loss by the second flag alone.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			mFocusable.onLostAudioFocus(true, false);
			break;
		// Other focus codes, such as the transient gain variants, are ignored.
		default:
			break;
		}
	}

	/**
	 * Destroy.
	 */
	public void destroy() {
		mFocusable = null;
		mAM = null;
	}

}
