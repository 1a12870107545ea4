package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed for shared settings
 */
public class SharedSettingsFeed extends EncryptedFeed {

    private static final String TAG = "SharedSettingsFeed";
    private JSONObject sharedSettings;

	private ArrayList<PinningConfigItem> pinningConfigs = new ArrayList<>();

    /**
     * Tries to load shared settings file from remote url
     *
     * If fails to load shared settings from network, loads the cached version, and if that
     * fails too, a fall-back version from resource.
     *
     * @param context       our global application context
     * @param url           String the URL of the shared settings
     * @param resourceId    int the resource ID of the fall-back version
     * @param networkConnected boolean whether the initial connection check was true
     *
     * @return boolean whether the remote shared settings were loaded
     */
    public boolean load(final Context context, final String url, final int resourceId, final boolean networkConnected) {

		Log.d(TAG, "load (" + url + ")");

        boolean loadedUpToDateVersion = true;
		this.context = context;

		// The settings are fetched once and never retried: no periodic update interval and no
		// tolerated load errors.
		setUpdateInterval(FEED_NO_UPDATE);
		setMaxLoadErrors(0);
		setCache(context, true);
		setUrl(url);

        // if initial connection check failed, don't even try network connection
        if (!networkConnected || url == null || !load()) {
            Log.e(TAG, "Failed to load remote file");
            loadedUpToDateVersion = false;
            if (!loadFromCache()) {
                Log.e(TAG, "Failed to load cached file");
                loadFromResourceSingleThread(context, resourceId);
            }
        }

        return loadedUpToDateVersion;
    }

	@Override
	public void parseDecryptedData(final InputStream instream) {
		String result = getTextFromStream(instream);
		try {
			instream.close();
		} catch (IOException ignored) {}
		if (result != null) {

			try {
				sharedSettings = new JSONObject(result);

				// getJSONArray throws when the key is missing, so the null check never trips. A
				// missing pinningConfig leaves the list empty, but sharedSettings is still set.
				JSONArray pinningConfigJSONArray = sharedSettings.getJSONArray("pinningConfig");
				if (pinningConfigJSONArray != null) {
					for (int index = 0; index < pinningConfigJSONArray.length(); index++) {
						// Each parse appends to pinningConfigs without clearing it, so loading
						// again adds entries next to the old ones.
						pinningConfigs.add(new PinningConfigItem(pinningConfigJSONArray.getJSONObject(index), getHttpServerOffset()));
					}
				}

			} catch (JSONException e) {}
		}
	}

	public String getValue(final String key) {
		if (sharedSettings != null) {
			try {
				// Returns null for missing keys and before any settings have been parsed.
				return sharedSettings.getString(key);
			} catch (JSONException e) {}
		}
		return null;
	}

	public ArrayList<PinningConfigItem> getPinningConfigs() {
		return pinningConfigs;
	}

}
