// Stand-in for Crashlytics, the crash reporting kit, which no registry here serves: logException
// writes the exception to the log instead of reporting it.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable) {
		Log.w(TAG, "logException", throwable);
	}
}
