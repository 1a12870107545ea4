package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.util.Log;

import com.renvolia.framework.model.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class AimAdvertFeed extends JSONFeed implements Observer {
	private final static String TAG = AimAdvertFeed.class.getSimpleName();

	private final static int DAY_MS = 60 * 60 * 24 * 1000;
	private final static int DEFAULT_DAILY_THROTTLE = 100; // per day
	private final static long DEFAULT_MINIMUM_AD_GAP = 0; // seconds

	private JSONArray adUnitsJSON = null;
	private ArrayList<AimAdvertAdUnit> adUnits = new ArrayList<AimAdvertAdUnit>();

	private AudioFeed audioFeed = new AudioFeed();
	private int advertCacheResourceId;

	// Default connection parameters
	private final static int AIM_ADVERT_CONNECTION_TIMEOUT_MS = 3000;
	private final static int AIM_ADVERT_READ_TIMEOUT_MS = 3000;
	private final static int AIM_ADVERT_LOAD_TIMEOUT_MS = 3000;
	private final static int AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS = 5000;
	private final static int AIM_ADVERT_AUDIO_READ_TIMEOUT_MS = 5000;
	private final static int AIM_ADVERT_AUDIO_LOAD_TIMEOUT_MS = 5000;

	// Audio timeouts, can be overridden through the setters
	private int aimAdvertAudioConnectTimeout = AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS;
	private int aimAdvertAudioReadTimeout = AIM_ADVERT_AUDIO_READ_TIMEOUT_MS;
	private int aimAdvertAudioLoadTimeout = AIM_ADVERT_AUDIO_LOAD_TIMEOUT_MS;

	// Advert settings
	public Settings adSettings = new Settings();

	public AimAdvertFeed() {
		super();

		// Set default connection parameters
		setConnectTimeout(AIM_ADVERT_CONNECTION_TIMEOUT_MS);
		setReadTimeout(AIM_ADVERT_READ_TIMEOUT_MS);
		setLoadTimeout(AIM_ADVERT_LOAD_TIMEOUT_MS);
	}

	public AimAdvertFeed(Context context) {
		this();
		// Init ad settings
		adSettings.load(context, "AimAdvertSettings");
	}

	public void setAimAdvertAudioConnectTimeout(int ms) {
		this.aimAdvertAudioConnectTimeout = ms;
	}

	public void setAimAdvertAudioReadTimeout(int ms) {
		this.aimAdvertAudioReadTimeout = ms;
	}

	public void setAimAdvertAudioLoadTimeout(int ms) {
		this.aimAdvertAudioLoadTimeout = ms;
	}

	@Override
	public void parseData(JSONObject adverts) {
		try {
			// Set raw adunit json
			adUnitsJSON = adverts.getJSONArray("adUnits");

			// Parse all the adunits
			parseAdUnits(adverts);

			// Notify observers with new adunit json
			setChanged();
			notifyObservers(adUnitsJSON);
		} catch (JSONException e) {
			Log.e("AD", "JSONException: " + e.getMessage());
		}
	}

	/**
	 * Every load error falls back to the bundled advert resource.
	 */
	@Override
	public void handleError(int errorType) {
		// Load from cache
		loadFromResourceSingleThread(context, advertCacheResourceId);
	}

	/**
	 * Always returns true. The bundled resource is loaded when the remote load cannot start, and
	 * again through handleError when a load fails.
	 */
	public boolean load(Context context, String advertURL, int advertCacheResourceId) {
		adSettings.load(context, "AimAdvertSettings");

		// Set parameters
		this.context = context;
		this.advertCacheResourceId = advertCacheResourceId;
		// An interval of -1 and zero allowed load errors make this a single fetch that falls back
		// to the bundled resource on its first failure.
		setUpdateInterval(FEED_NO_UPDATE);

		setMaxLoadErrors(0);
		setCache(context, true);
		setHostType("advertHost");
		setUrl(advertURL);

		if (!load()) {
			loadFromResourceSingleThread(context, advertCacheResourceId);
		}
		return true;
	}

	/**
	 * Parse temp json to adunit object
	 */
	private void parseAdUnits(JSONObject adverts) {
		try {
			JSONArray adUnitsArray = adverts.getJSONArray("adUnits");
			// The list is cleared before the loop, so a malformed unit leaves only the units
			// parsed before it.
			adUnits.clear();

			// Loop though adUnits
			for (int idx = 0; idx < adUnitsArray.length(); idx++) {
				// Add all the adunits
				adUnits.add(new AimAdvertAdUnit(adUnitsArray.getJSONObject(idx)));
			}
		} catch (Exception ex) {
			Log.d(TAG, "Exception: " + ex.getMessage());
		}
	}

	public ArrayList<AimAdvertAdUnit> getAdUnits() {
		return adUnits;
	}

	@Deprecated
	public JSONArray getAdvertsByType(String type) {
		// Check valid type
		if ((type != null) && (adUnitsJSON != null)) {
			// Loops through advert units
			for (int idx = 0; idx < adUnitsJSON.length(); idx++) {
				// Try to get advert unit
				try {
					if (adUnitsJSON.getJSONObject(idx).getString("type").equals(type)) {
						return getValidAds(adUnitsJSON.getJSONObject(idx).getJSONArray("adverts"));
					}
				} catch (JSONException e) {
				}
			}
		}
		return null;
	}

	@Deprecated
	public JSONObject getRandomAdvertByType(String type) {
		// Check valid type
		if ((type != null) && (adUnitsJSON != null)) {
			// Loops through advert units
			for (int idx = 0; idx < adUnitsJSON.length(); idx++) {
				// Try to get advert unit
				try {
					if (adUnitsJSON.getJSONObject(idx).getString("type").equals(type)) {
						JSONArray ads = getValidAds(adUnitsJSON.getJSONObject(idx).getJSONArray("adverts"));
						if ((ads != null) && (ads.length() > 0)) {
							if (ads.length() == 1) {
								return ads.getJSONObject(0);
							} else {
								// A random advert is picked evenly from the valid ones. These
								// checks do not record a display.
								Random r = new Random();
								return ads.getJSONObject(r.nextInt(ads.length()));
							}
						}
					}
				} catch (JSONException e) {
				}
			}
		}
		return null;
	}

	@Deprecated
	public JSONArray getAdvertsById(String id) {
		// Check valid id
		if ((id != null) && (adUnitsJSON != null)) {
			// Loops through advert units
			for (int idx = 0; idx < adUnitsJSON.length(); idx++) {
				// Try to get advert unit
				try {
					if (adUnitsJSON.getJSONObject(idx).getString("id").equals(id)) {
						return getValidAds(adUnitsJSON.getJSONObject(idx).getJSONArray("adverts"));
					}
				} catch (JSONException e) {
				}
			}
		}
		return null;
	}

	@Deprecated
	public JSONObject getRandomAdvertById(String id) {
		// Check valid id
		if ((id != null) && (adUnitsJSON != null)) {
			// Loops through advert units
			for (int idx = 0; idx < adUnitsJSON.length(); idx++) {
				// Try to get advert unit
				try {
					if (adUnitsJSON.getJSONObject(idx).getString("id").equals(id)) {
						JSONArray ads = getValidAds(adUnitsJSON.getJSONObject(idx).getJSONArray("adverts"));
						if ((ads != null) && (ads.length() > 0)) {
							if (ads.length() == 1) {
								return ads.getJSONObject(0);
							} else {
								Random r = new Random();
								return ads.getJSONObject(r.nextInt(ads.length()));
							}
						}
					}
				} catch (JSONException e) {
				}
			}
		}
		return null;
	}

	@Deprecated
	public JSONArray getValidAds(JSONArray ads) {
		JSONArray validAds = new JSONArray();
		if ((ads != null) && (ads.length() > 0)) {
			// Loops through ads
			for (int idx = 0; idx < ads.length(); idx++) {
				// Try to get ad and check its valid, if so add it to return json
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
	 * Sets the advert's display time in the settings
	 * 
	 * @param ad
	 */
	private void setAdvertDisplayTime(JSONObject ad) {
		try {
			if (ad != null) {
				String id = ad.getString("id");
				adSettings.set(id + "LastDisplayTime", new Date().getTime() / 1000);
				adSettings.save();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public boolean isAdvertValid(JSONObject ad) {
		return isAdvertValid(ad, true);
	}

	/**
	 * Returns true for a null advert. The checks are start and end dates, time of day, days of the
	 * week, the minimum gap since the last display, and the daily throttle, in that order.
	 */
	public boolean isAdvertValid(JSONObject ad, boolean setAsDisplayed) {
		boolean valid = true;

		if (ad != null) {
			try {
				// Current time
				Date now = new Date();

				// Get advert id
				String id = ad.getString("id");

				// Get daily throttle data from settings
				long noOfDisplaysToday = adSettings.getLong(id + "NoOfDisplaysToday");
				// The day of the count is kept per advert id, like the count.
				long lastDisplayDay = adSettings.getLong(id + "LastDisplayDay");
				// Day index counts whole UTC days since the epoch, e.g. 172800000 ms / 86400000 =
				// day 2, so the daily count resets at UTC midnight, not at local midnight.
				long today = now.getTime() / DAY_MS;

				// UTC normalized default formatter.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
				df.setTimeZone(TimeZone.getTimeZone("utc"));

				// Check start/end dates
				try {
					// Start
					String startDateText = ad.has("startDate") ? ad.getString("startDate") : null;
					// End
					String endDateText = ad.has("endDate") ? ad.getString("endDate") : null;

					// Check start date
					if (startDateText != null) {
						Date startDate = df.parse(startDateText);
						if (now.before(startDate)) {
							valid = false;
						}
					}

					// Check end date
					if (endDateText != null) {
						Date endDate = df.parse(endDateText);
						if (now.after(endDate)) {
							valid = false;
						}
					}
				} catch (JSONException e) {
				}

				// Check time
				try {
					JSONObject time = ad.getJSONObject("time");
					if (time != null) {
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

				// Check minimum ad gap and daily throttle
				if (valid) {
					long minimumAdGap = DEFAULT_MINIMUM_AD_GAP;
					try {
						// Check for minimum ad gap in json
						if (ad.has("minimumAdGap")) {
							minimumAdGap = Long.valueOf(ad.getString("minimumAdGap"));
						}

						long lastDisplayTime = adSettings.getLong(id + "LastDisplayTime");
						if (lastDisplayTime != -1) {
							long nowTime = now.getTime() / 1000;
							// The gap is in seconds, matching the seconds stored by
							// setAdvertDisplayTime. With a gap of 60 and a last display at 1000,
							// the advert is rejected until 1060.
							if (nowTime < lastDisplayTime + minimumAdGap) {
								valid = false;
							}
						}
					} catch (Exception e) {
					}

					if (valid) {
						// Parse daily throttle
						int dailyThrottle = DEFAULT_DAILY_THROTTLE;

						try {
							// Check for daily throttle in json
							if (ad.has("dailyThrottle")) {
								dailyThrottle = Integer.valueOf(ad.getString("dailyThrottle"));
							}

							// Reset to 0 if unset in settings or on a new day
							if ((noOfDisplaysToday == -1) || (lastDisplayDay == -1) || (lastDisplayDay != today)) {
								noOfDisplaysToday = 0;
							}

							// Add display
							noOfDisplaysToday++;

							// Check displays haven't exceeded throttle
							if (noOfDisplaysToday > dailyThrottle) {
								valid = false;
							}
						} catch (Exception e) {
						}
					}

					// Counts and times are only written back when setAsDisplayed is true. Checks
					// made through getValidAds pass false, so they never use up the throttle.
					if (valid) {
						if (setAsDisplayed) {
							// Set display time
							setAdvertDisplayTime(ad);

							// Commit to settings
							adSettings.set(id + "NoOfDisplaysToday", noOfDisplaysToday);
							adSettings.set(id + "LastDisplayDay", today);
							adSettings.save();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Return
		return valid;
	}

	/**
	 * Times compare as HHmm integers in the device time zone, so "09:30" becomes 930. A window
	 * that crosses midnight, such as 2200 to 0200, never matches. Any parse failure makes the time
	 * invalid.
	 */
	private boolean isTimeValid(JSONObject time) {
		boolean valid = false;

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.UK);
			int start = Integer.valueOf(time.getString("start").replace(":", ""));
			int end = Integer.valueOf(time.getString("end").replace(":", ""));
			int now = Integer.valueOf(sdf.format(new Date()));
			if ((now >= start) && (now <= end)) {
				valid = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return valid;
	}

	/**
	 * Uses a plain substring match on three-letter lowercase day names, so "mon,tue" allows Monday
	 * and Tuesday.
	 */
	private boolean isDayValid(String days) {
		String today = null;

		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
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

		return days.contains(today);
	}

	/**
	 * Request audio file
	 * 
	 * @param url
	 */
	public void requestAudio(String url) {
		Log.d(TAG, "requestAudio(" + url + ")");
		// Stop any current feed load
		audioFeed.stopFeed();
		// Set parameters
		audioFeed.setUrl(url);
		audioFeed.setMaxLoadErrors(0);
		audioFeed.setUpdateInterval(FEED_NO_UPDATE);
		audioFeed.setConnectTimeout(aimAdvertAudioConnectTimeout);
		audioFeed.setReadTimeout(aimAdvertAudioReadTimeout);
		audioFeed.setLoadTimeout(aimAdvertAudioLoadTimeout);
		// Add observer
		audioFeed.addObserver(this);
		// Set as cache
		audioFeed.setCache(context, true);
		// Start feed
		audioFeed.startFeed();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Check audio feed
		if (observable == audioFeed) {
			Log.d(TAG, "observable == audioFeed");

			// Remove from observable
			audioFeed.deleteObserver(this);

			// The audio feed publishes the cached file path
			if (data != null && data.getClass() == String.class) {
				String path = (String) data;
				setChanged();
				notifyObservers(path);
			} else {
				Log.e(TAG, "Failed to get audio path from cached file...");

				// Audio file is null
				setChanged();
				notifyObservers(null);
			}

		}
	}

}
