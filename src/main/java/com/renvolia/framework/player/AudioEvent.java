/*
 * An event object that pairs a player state with a live or on-demand audio type, plus an optional
 * Bundle of extra data.
 */
package com.renvolia.framework.player;

import android.os.Bundle;

import java.util.EventObject;

public class AudioEvent extends EventObject {

	private static final long serialVersionUID = 8150519933437177373L;

	public static enum AudioType {
		LIVE, ON_DEMAND
	};

	/**
	 * Leaves data null, so listeners must check it before reading.
	 */
	public AudioEvent(Object source, StreamingApplication.PlayerState state, AudioType type) {
		super(source);
		this.state = state;
		this.type = type;
	}

	public AudioEvent(final Object source, final StreamingApplication.PlayerState state,
			final AudioType type, final Bundle data) {
		super(source);
		this.state = state;
		this.type = type;
		this.data = data;
	}

	public StreamingApplication.PlayerState state;
	public AudioType type;
	public Bundle data;
}
