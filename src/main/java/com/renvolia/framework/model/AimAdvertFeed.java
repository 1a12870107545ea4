package com.renvolia.framework.model;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that loads the JSON advert feed and notifies observers with the
 * advert units, or with the cached audio path requested via requestAudio.
 * 
 * @see JSONFeed for caching etc
 */
@Deprecated
public class AimAdvertFeed extends JSONFeed implements Observer {

	/**
	 * One day in milliseconds; dividing epoch time by it gives a UTC day number used for the daily
	 * throttle.
	 */
	private static final int DAY_MS = 86400000;

	/**
	 * A gap of 0 seconds means an advert may be shown again straight away unless the advert sets
	 * minimumAdGap.
	 */
	private static final long DEFAULT_MINIMUM_AD_GAP = 0;
	private static final int DEFAULT_DAILY_THROTTLE = 100;

	private static final int AIM_ADVERT_CONNECTION_TIMEOUT_MS = 5000;
	private static final int AIM_ADVERT_READ_TIMEOUT_MS = 5000;
	private static final int AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS = 5000;
	private static final int AIM_ADVERT_AUDIO_READ_TIMEOUT_MS = 5000;
	private int advertCacheResourceId;

	/**
	 * Stays null until a document is parsed, so the lookup methods return null before then.
	 */
	private JSONArray adUnits = null;

	private AudioFeed audioFeed = new AudioFeed();

	private Settings adSettings = new Settings();

	public AimAdvertFeed() {
		setConnectTimeout(AIM_ADVERT_CONNECTION_TIMEOUT_MS);
		setReadTimeout(AIM_ADVERT_READ_TIMEOUT_MS);
	}

	public AimAdvertFeed(Context context) {
		this();
		adSettings.load(context, "AimAdvertSettings");
	}

	@Override
	public void parseData(JSONObject adverts) {
		try {
			adUnits = adverts.getJSONArray("adUnits");
			setChanged();
			notifyObservers(adUnits); // Sends notification to listeners that
										// there is a update
		} catch (JSONException e) {
			Log.e("AD", "JSONException: " + e.getMessage());
		}
	}

	@Override
	public void handleError(int errorCode) {
		// Any load error falls back to the bundled advert resource.
		loadFromResourceSingleThread(context, advertCacheResourceId);
	}

	/**
	 * Connects to the server and requests the JSON document of adverts
	 * 
	 * @param advertURL
	 *            The URL that the advert document is located at
	 */
	public boolean load(Context context, String advertURL,
			int advertCacheResourceId) {
		adSettings.load(context, "AimAdvertSettings");
		this.context = context;
		this.advertCacheResourceId = advertCacheResourceId;
		// -1 interval and zero allowed errors make this a single load attempt with no refresh.
		setUpdateInterval(FEED_NO_UPDATE);
		setMaxLoadErrors(0);
		setCache(context, true);
		setHostType("advertHost");
		setUrl(advertURL);

		// The method returns true even when it falls back to the resource.
		if (!load()) {
			loadFromResourceSingleThread(context, advertCacheResourceId);
		}

		return true;
	}

	/**
	 * Gets a JSONObject array of adverts by type
	 * 
	 * @param type
	 *            The type of advert you want. This will match one of the types
	 *            supplied in the advert document
	 * @return Returns the valid adverts of the first unit of the requested type
	 */
	public JSONArray getAdvertsByType(String type) {
		if (type != null && adUnits != null) {
			for (int idx = 0; idx < adUnits.length(); idx++) {
				try {
					if (adUnits.getJSONObject(idx).getString("type")
							.equals(type)) {
						return getValidAds(adUnits.getJSONObject(idx)
								.getJSONArray("adverts"));
					}
				} catch (JSONException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Gets a JSONObject advert by type
	 * 
	 * @param type
	 *            The type of advert you want. This will match one of the types
	 *            supplied in the advert document
	 * @return Returns a random valid advert of the requested type
	 */
	public JSONObject getRandomAdvertByType(String type) {
		if (type != null && adUnits != null) {
			for (int idx = 0; idx < adUnits.length(); idx++) {
				try {
					if (adUnits.getJSONObject(idx).getString("type")
							.equals(type)) {
						JSONArray ads = getValidAds(adUnits.getJSONObject(idx)
								.getJSONArray("adverts"));

						if (ads != null && ads.length() > 0) {
							if (ads.length() == 1) {
								return ads.getJSONObject(0);
							}
							// The single-advert case above skips creating a Random.
							Random r = new Random();
							return ads.getJSONObject((r
									.nextInt(ads.length())));
						}
					}
				} catch (JSONException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Gets a JSONObject array of adverts by id
	 * 
	 * @param id
	 *            The id of the advert unit you want. This will match one of the
	 *            ids supplied in the advert document
	 * @return Returns the valid adverts of the first unit with the requested id
	 */
	public JSONArray getAdvertsById(String id) {
		if (id != null && adUnits != null) {
			for (int idx = 0; idx < adUnits.length(); idx++) {
				try {
					if (adUnits.getJSONObject(idx).getString("id").equals(id)) {
						return getValidAds(adUnits.getJSONObject(idx)
								.getJSONArray("adverts"));
					}
				} catch (JSONException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Gets a JSONObject advert by id
	 * 
	 * @param id
	 *            The id of the advert unit you want. This will match one of the
	 *            ids supplied in the advert document
	 * @return Returns a random valid advert of the unit with the requested id
	 */
	public JSONObject getRandomAdvertById(String id) {
		if (id != null && adUnits != null) {
			for (int idx = 0; idx < adUnits.length(); idx++) {
				try {
					if (adUnits.getJSONObject(idx).getString("id").equals(id)) {
						JSONArray ads = getValidAds(adUnits.getJSONObject(idx)
								.getJSONArray("adverts"));

						if (ads != null && ads.length() > 0) {
							if (ads.length() == 1) {
								return ads.getJSONObject(0);
							}
							Random r = new Random();
							return ads.getJSONObject((r
									.nextInt(ads.length())));
						}
					}
				} catch (JSONException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Sets the advert display time for an advert for throttling
	 * 
	 * @param ad
	 *            The advert that has been displayed
	 */
	private void setAdvertDisplayTime(JSONObject ad) {
		if (ad != null) {
			try {
				String id = ad.getString("id");
				// Stored in seconds, matching the seconds comparison in the minimum gap check.
				adSettings.set(id + "LastDisplayTime",
						new Date().getTime() / 1000);
				adSettings.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Never returns null; a null or empty input gives an empty array. Checks do not mark adverts
	 * as displayed.
	 */
	public JSONArray getValidAds(JSONArray ads) {
		JSONArray validAds = new JSONArray();
		if (ads != null && ads.length() > 0) {
			for (int idx = 0; idx < ads.length(); idx++) {
				try {
					JSONObject ad = ads.getJSONObject(idx);
					if (isAdvertValid(ad, false)) {
						validAds.put(ad);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return validAds;
	}

	/**
	 * This form records the advert as displayed when it passes.
	 */
	public boolean isAdvertValid(JSONObject ad) {
		return isAdvertValid(ad, true);
	}

	/**
	 * Returns true if the advert is valid, so hasn't gone outside of its time
	 * to display or been throttled by minimum ad gap
	 * 
	 * @param ad
	 *            The advert to check validity against
	 */
	public boolean isAdvertValid(JSONObject ad, boolean setAsDisplayed) {
		boolean valid = true;
		if (ad != null) {
			try {
				Date now = new Date();

				String id = ad.getString("id");
				long noOfDisplaysToday = adSettings.getLong(id
						+ "NoOfDisplaysToday");
				// The day of the count is kept per advert id, like the count.
				long lastDisplayDay = adSettings.getLong(id + "LastDisplayDay");
				// UTC day number, e.g. 172800000 ms gives day 2.
				long today = now.getTime() / DAY_MS;

				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
				df.setTimeZone(TimeZone.getTimeZone("utc"));

				// Check dates
				try {
					String startDateText = ad.has("startDate") ? ad.getString("startDate") : null;
					String endDateText = ad.has("endDate") ? ad.getString("endDate") : null;

					if (startDateText != null) {
						Date startDate = df.parse(startDateText);
						if (now.before(startDate)) {
							valid = false;
						}
					}
					if (endDateText != null) {
						Date endDate = df.parse(endDateText);
						if (now.after(endDate)) {
							valid = false;
						}
					}
				} catch (JSONException e) {
				}

				// Check times
				try {
					JSONObject time = ad.getJSONObject("time");
					if (time != null) {
						// Check times
						if (!isTimeValid(time)) {
							valid = false;
						}
					}

				} catch (JSONException e) {
				}

				// Check days
				try {
					String days = ad.getString("days");
					if (days != null) {
						if (!isDayValid(days)) {
							valid = false;
						}
					}
				} catch (JSONException e) {
				}

				// Gap and throttle checks run only when the schedule checks passed, so an
				// out-of-schedule advert never counts as displayed.
				if (valid) {
					// Check minimum gap between plays
					long minimumAdGap = DEFAULT_MINIMUM_AD_GAP;
					try {
						if (ad.has("minimumAdGap")) {
							minimumAdGap = Long.valueOf(ad
									.getString("minimumAdGap"));
						}

						long lastDisplayTime = adSettings
								.getLong(id + "LastDisplayTime");
						// -1 means no recorded display, so the gap check is skipped.
						if (lastDisplayTime != -1) {

							long nowTime = now.getTime() / 1000;
							// Seconds: last shown at 1000 with a gap of 60 stays invalid until
							// 1060.
							if (nowTime < (lastDisplayTime + minimumAdGap)) {
								valid = false;
							}
						}
					} catch (Exception e) {

					}

					if (valid) {
						// Check the playout throttle
						int dailyThrottle = DEFAULT_DAILY_THROTTLE;
						try {
							if (ad.has("dailyThrottle")) {
								dailyThrottle = Integer.valueOf(ad
										.getString("dailyThrottle"));
							}

							// The count resets on a new day or when no count was stored yet.
							if (noOfDisplaysToday == -1
									|| lastDisplayDay == -1
									|| lastDisplayDay != today) {
								noOfDisplaysToday = 0;
							}

							// Counts the display being checked, so a throttle of 100 allows the
							// 100th and rejects the 101st.
							noOfDisplaysToday++;
							if (noOfDisplaysToday > dailyThrottle) {
								valid = false;
							}

						} catch (Exception e) {

						}
					}

					// Only the setAsDisplayed form stores the new count and day; otherwise the
					// increment is discarded.
					if (valid && setAsDisplayed) {
						// All tests passed, the ad has now been displayed!!
						setAdvertDisplayTime(ad);

						adSettings.set(id + "NoOfDisplaysToday",
								noOfDisplaysToday);
						adSettings.set(id + "LastDisplayDay", today);
						adSettings.save();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return valid;
	}

	private boolean isTimeValid(JSONObject time) {
		boolean valid = false;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.UK);
			// "09:30" becomes 930 so times compare as HHmm integers against the local clock.
			int start = Integer.valueOf(time.getString("start").replace(":", ""));
			int end = Integer.valueOf(time.getString("end").replace(":", ""));
			int now = Integer.valueOf(sdf.format(new Date()));

			// Both ends inclusive; a range crossing midnight, such as 2200 to 0200, never matches.
			if (now >= start && now <= end) {
				valid = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valid;
	}

	private boolean isDayValid(String days) {
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

		String today = null;
		switch (day) {
		case Calendar.SUNDAY:
			today = "sun";
			break;
		case Calendar.MONDAY:
			today = "mon";
			break;
		case Calendar.TUESDAY:
			today = "tue";
			break;
		case Calendar.WEDNESDAY:
			today = "wed";
			break;
		case Calendar.THURSDAY:
			today = "thu";
			break;
		case Calendar.FRIDAY:
			today = "fri";
			break;
		case Calendar.SATURDAY:
			today = "sat";
			break;
		}

		// Substring match, so a string like "mon,tue" passes on Monday or Tuesday.
		return days.contains(today);
	}

	/** Requests an audio feed */
	public void requestAudio(String url) {
		// Stops any previous request before reusing the same AudioFeed.
		audioFeed.stopFeed();
		audioFeed.setUrl(url);
		audioFeed.setMaxLoadErrors(0);
		audioFeed.setUpdateInterval(FEED_NO_UPDATE);
		audioFeed.setConnectTimeout(AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS);
		audioFeed.setReadTimeout(AIM_ADVERT_AUDIO_READ_TIMEOUT_MS);
		audioFeed.addObserver(this);
		audioFeed.setCache(context, true);
		audioFeed.startFeed();
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable == audioFeed) {
			// Observer is removed after one result, so each requestAudio gives one notification.
			audioFeed.deleteObserver(this);

			// Non-string data reaches observers as null, meaning no audio path.
			if (data.getClass() == String.class) {
				String path = (String) data;
				setChanged();
				notifyObservers(path);
			} else {
				Log.e("AD", "Failed to get audio path from cached file...");
				setChanged();
				notifyObservers(null);
			}
		}
	}
}
