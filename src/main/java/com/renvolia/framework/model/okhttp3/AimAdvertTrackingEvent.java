package com.renvolia.framework.model.okhttp3;

import org.json.JSONObject;

/**
 * One tracking pixel of an AIM advert, from its "trackingEvents" array: {"type", "url"}, where type
 * is one of AimAdvertManager's TRACKING_*_TYPE values.
 */
public class AimAdvertTrackingEvent {

	private final String type;
	private final String url;

	public AimAdvertTrackingEvent(JSONObject json) {
		// A missing type or url gives null rather than an empty string.
		type = json.optString("type", null);
		url = json.optString("url", null);
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
}
