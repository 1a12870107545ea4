package com.renvolia.framework.player;

import android.content.Context;

/**
 * Class to represent Audio Service Binding Listener
 * 
 * @param <K>
 *            the key type
 */
public interface AudioServiceListener<K extends Context> {
	/**
	 * Sets the Audio Service state.
	 * 
	 * @param state
	 *            the new state
	 */
	public void setState(StreamingApplication.PlayerState state);

	/**
	 * Sets the Audio Service error.
	 * 
	 * @param error
	 *            the new error
	 */
	public void setError(String error);
}
