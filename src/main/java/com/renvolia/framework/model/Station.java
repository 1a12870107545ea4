package com.renvolia.framework.model;

import java.util.Hashtable;

/**
 * One station: its attributes by name (name, description, highQualityStreamUrl, lowQualityStreamUrl,
 * imageUrl, id, ... as the stations feed gives them).
 */
public class Station {

	private final Hashtable<String, String> values;

	/**
	 * The table is kept, not copied, so later changes to it show through.
	 */
	public Station(Hashtable<String, String> values) {
		this.values = values;
	}

	public Station(String name, String description, String hqStreamUrl, String lqStreamUrl, String imageUrl,
			String mimeTypeHq, String mimeTypeLq) {
		values = new Hashtable<String, String>();
		put("name", name);
		put("description", description);
		put("highQualityStreamUrl", hqStreamUrl);
		put("lowQualityStreamUrl", lqStreamUrl);
		put("imageUrl", imageUrl);
		put("mimeTypeHq", mimeTypeHq);
		put("mimeTypeLq", mimeTypeLq);
	}

	/**
	 * Null values are skipped: Hashtable rejects null, and hasValue then reports the key as
	 * absent.
	 */
	private void put(String key, String value) {
		if (value != null) {
			values.put(key, value);
		}
	}

	/** The attribute's value, or null when the station has none. */
	public String getValue(String key) {
		return values.get(key);
	}

	public boolean hasValue(String key) {
		return values.containsKey(key);
	}
}
