package com.renvolia.framework.player;

import android.content.Context;

/**
 * What the live streaming binder tells its application: state and error, and the stream's metadata
 * and buffer fill time.
 */
public interface StreamingServiceListener extends AudioServiceListener<Context> {

	public void setMetadata(String metadata);

	public void setTimeToFillBuffer(long time);
}
