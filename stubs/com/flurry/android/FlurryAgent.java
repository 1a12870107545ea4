// Stand-in for the Flurry analytics agent's FlurryAgent (the version with init(Context, String),
// onPageView and setCaptureUncaughtExceptions; the served 12.x lacks them): logs what it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void init(Context context, String apiKey) {
		Log.d(TAG, "init(" + apiKey + ")");
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		Log.d(TAG, "setCaptureUncaughtExceptions(" + capture + ")");
	}

	public static void setUserId(String userId) {
		Log.d(TAG, "setUserId(" + userId + ")");
	}

	/**
	 * No session is started or timed here, unlike the Flurry agent, which opens a session on this
	 * call.
	 */
	public static void onStartSession(Context context) {
		Log.d(TAG, "onStartSession(" + context.getClass().getSimpleName() + ")");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "onEndSession(" + context.getClass().getSimpleName() + ")");
	}

	public static void onPageView() {
		Log.d(TAG, "onPageView()");
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "logEvent(" + eventId + ")");
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, "logEvent(" + eventId + ", " + parameters + ")");
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.d(TAG, "logEvent(" + eventId + ", " + parameters + ", timed " + timed + ")");
	}
}
