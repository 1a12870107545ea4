package com.renvolia.framework.utils;

/**
 * The framework's log, over android.util.Log with one fixed tag. Messages may be null (many callers
 * pass a bare Exception.getMessage()).
 */
public class Log {

	public static final String TAG = "RenvoliaFramework";

	public static void d(String message) {
		// String.valueOf turns a null message into the text "null", so callers need not check.
		android.util.Log.d(TAG, String.valueOf(message));
	}

	public static void w(String message) {
		android.util.Log.w(TAG, String.valueOf(message));
	}

	public static void e(String message) {
		android.util.Log.e(TAG, String.valueOf(message));
	}

	public static void e(String message, Throwable throwable) {
		android.util.Log.e(TAG, String.valueOf(message), throwable);
	}
}
