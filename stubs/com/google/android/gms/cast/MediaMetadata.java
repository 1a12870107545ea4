// Stand-in for play-services-cast 8.4.0's MediaMetadata, which no registry here serves: the titles
// and images of a MediaInfo, with only the members the project calls.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaMetadata {

	public static final int MEDIA_TYPE_GENERIC = 0;
	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
	public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

	private final int mediaType;
	private final HashMap<String, String> strings = new HashMap<String, String>();
	private final ArrayList<WebImage> images = new ArrayList<WebImage>();

	public MediaMetadata(int mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * Takes any key; play-services throws for a non-string key.
	 */
	public void putString(String key, String value) {
		strings.put(key, value);
	}

	public String getString(String key) {
		return strings.get(key);
	}

	public void addImage(WebImage image) {
		images.add(image);
	}

	public List<WebImage> getImages() {
		return images;
	}
}
