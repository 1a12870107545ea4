/*
 * Turns one advert unit of the JSON into its id, type and list of adverts. Each object in
 * "adverts" becomes an AimAdvert in feed order, so one malformed entry throws JSONException and no
 * unit is made at all.
 */
package com.renvolia.framework.model.okhttp3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One unit of the AIM adverts JSON, {"id", "type", "adverts": [...]}, with its adverts in feed
 * order.
 */
public class AimAdvertAdUnit {

	private final String id;
	private final String type;
	private final ArrayList<AimAdvert> adverts = new ArrayList<AimAdvert>();

	public AimAdvertAdUnit(JSONObject json) throws JSONException {
		id = json.optString("id", null);
		type = json.optString("type", null);
		// A unit with no "adverts" array keeps an empty list.
		JSONArray ads = json.optJSONArray("adverts");
		if (ads != null) {
			for (int idx = 0; idx < ads.length(); idx++) {
				adverts.add(new AimAdvert(ads.getJSONObject(idx)));
			}
		}
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public ArrayList<AimAdvert> getAdverts() {
		return adverts;
	}
}
