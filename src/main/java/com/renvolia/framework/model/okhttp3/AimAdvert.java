package com.renvolia.framework.model.okhttp3;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvolia.framework.model.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One advert of an AIM advert unit. Its JSON keys are named after the getters: "id", "imageUrl",
 * "audioUrl", "videoUrl", "linkUrl", "displayTime" (whole seconds), "trackingEvents" (an array of
 * {"type", "url"}) and "companion" (the advert shown beside it, in the same form); the scheduling
 * keys ("startDate", "endDate", "time", "days", "minimumAdGap", "dailyThrottle") are read by the
 * feed's isAdvertValid rules.
 */
public class AimAdvert implements Parcelable {

	/**
	 * The advert's JSON as received. The getters read from it, and it alone is parcelled.
	 */
	private final JSONObject json;
	private final ArrayList<AimAdvertTrackingEvent> trackingEvents = new ArrayList<AimAdvertTrackingEvent>();
	private final AimAdvert companion;

	public AimAdvert(JSONObject json) throws JSONException {
		this.json = json;
		// A missing trackingEvents leaves the list empty. An element that is not an object throws
		// JSONException.
		JSONArray events = json.optJSONArray("trackingEvents");
		if (events != null) {
			for (int idx = 0; idx < events.length(); idx++) {
				trackingEvents.add(new AimAdvertTrackingEvent(events.getJSONObject(idx)));
			}
		}
		JSONObject companionJson = json.optJSONObject("companion");
		// A companion is parsed the same way, so it may carry its own companion and events.
		companion = companionJson != null ? new AimAdvert(companionJson) : null;
	}

	private String get(String key) {
		// A missing key or JSON null gives null. Other values come back as text, so a displayTime
		// of 5 gives "5".
		return json.isNull(key) ? null : json.optString(key);
	}

	public String getId() {
		return get("id");
	}

	public String getImageUrl() {
		return get("imageUrl");
	}

	public String getAudioUrl() {
		return get("audioUrl");
	}

	public String getVideoUrl() {
		return get("videoUrl");
	}

	public String getLinkUrl() {
		return get("linkUrl");
	}

	public String getDisplayTime() {
		return get("displayTime");
	}

	public boolean hasImage() {
		return getImageUrl() != null;
	}

	public boolean hasAudio() {
		return getAudioUrl() != null;
	}

	public boolean hasVideo() {
		return getVideoUrl() != null;
	}

	public ArrayList<AimAdvertTrackingEvent> getTrackingEvents() {
		return trackingEvents;
	}

	public AimAdvert getCompanion() {
		return companion;
	}

	/**
	 * The feed's rules (AimAdvertFeed.isAdvertValid), run on this advert with the display records
	 * kept in the given settings.
	 */
	public boolean isValid(Settings settings, boolean setAsDisplayed) {
		// This feed exists only to run its rules. It reads and records displays in the given
		// settings, and setAsDisplayed is passed through.
		AimAdvertFeed rules = new AimAdvertFeed();
		rules.adSettings = settings;
		return rules.isAdvertValid(json, setAsDisplayed);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the JSON is written. Tracking events and the companion are rebuilt from it when
		// read back.
		dest.writeString(json.toString());
	}

	public static final Parcelable.Creator<AimAdvert> CREATOR = new Parcelable.Creator<AimAdvert>() {
		@Override
		public AimAdvert createFromParcel(Parcel source) {
			try {
				return new AimAdvert(new JSONObject(source.readString()));
			} catch (JSONException e) {
				// The text came from writeToParcel. A parse failure is rethrown unchecked because
				// createFromParcel cannot throw JSONException.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AimAdvert[] newArray(int size) {
			return new AimAdvert[size];
		}
	};
}
