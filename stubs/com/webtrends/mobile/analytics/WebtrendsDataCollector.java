// Stand-in for the Webtrends mobile analytics library's WebtrendsDataCollector, which no registry
// here serves: logs each event it is given, and refuses one with no name.
package com.webtrends.mobile.analytics;

import android.util.Log;

import java.util.Map;

public class WebtrendsDataCollector {

	private static final String TAG = "Webtrends";
	private static final WebtrendsDataCollector instance = new WebtrendsDataCollector();

	private WebtrendsDataCollector() {
	}

	public static WebtrendsDataCollector getInstance() {
		return instance;
	}

	private static void event(String what, String name, Map<String, String> customData) throws IllegalWebtrendsParameterValueException {
		if (name == null || name.length() == 0) {
			throw new IllegalWebtrendsParameterValueException(what + ": no name");
		}
		// This stub only logs the event, while the Webtrends library sends the events it collects
		// to its collection server.
		Log.d(TAG, what + "(" + name + ", " + customData + ")");
	}

	public void onApplicationStart(String applicationName, Map<String, String> customData) throws IllegalWebtrendsParameterValueException {
		event("onApplicationStart", applicationName, customData);
	}

	public void onActivityStart(String activityName, Map<String, String> customData) throws IllegalWebtrendsParameterValueException {
		event("onActivityStart", activityName, customData);
	}

	public void onActivityPause(String activityName, Map<String, String> customData) throws IllegalWebtrendsParameterValueException {
		event("onActivityPause", activityName, customData);
	}

	public void onActivityEnd(String activityName, Map<String, String> customData) throws IllegalWebtrendsParameterValueException {
		event("onActivityEnd", activityName, customData);
	}

	public void onScreenView(String eventPath, String eventDesc, String eventType, Map<String, String> customData, String contentGroup)
			throws IllegalWebtrendsParameterValueException {
		event("onScreenView", eventPath, customData);
		Log.d(TAG, "  " + eventDesc + ", " + eventType + ", " + contentGroup);
	}

	public void onMediaEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData, String contentGroup,
			String mediaName, String mediaType, String mediaEventType) throws IllegalWebtrendsParameterValueException {
		event("onMediaEvent", eventPath, customData);
		Log.d(TAG, "  " + eventDesc + ", " + eventType + ", " + contentGroup + ", " + mediaName + ", " + mediaType + ", " + mediaEventType);
	}
}
