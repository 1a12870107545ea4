package com.renvolia.framework.model;

import java.io.InputStream;

import org.apache.http.HttpRequest;

/**
 * Feed that requests audio content and notifies Observers with the path of
 * the cached file, or the URL if no cached file is available.
 * 
 * @see AimAdvertFeed for a user of this class
 */
@Deprecated
public class AudioFeed extends Feed {

	public AudioFeed() {
	}

	@Override
	protected void setContentType(HttpRequest request) {
		// Asks the server for audio content of any type.
		request.setHeader("Accept", "audio/*");
	}

	@Override
	public void parseData(InputStream instream) {
		// Falls back to the remote URL when nothing was cached.
		String path = getPathFromCache();
		if (path == null)
			path = url;
		setChanged();
		notifyObservers(path);
	}
}
