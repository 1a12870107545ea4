package com.renvolia.framework.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the activity that the user left by going back, while it is alive.
 */
public class ActivityHistory {

	/**
	 * Weak, so remembering does not keep a finished activity in memory. Once it is collected,
	 * hasPreviousActivity() is false.
	 */
	private WeakReference<Activity> previousActivity = new WeakReference<Activity>(null);

	public boolean hasPreviousActivity() {
		return previousActivity.get() != null;
	}

	public void setPreviousActivity(Activity activity) {
		previousActivity = new WeakReference<Activity>(activity);
	}
}
