package com.renvolia.framework.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Small helpers shared by the framework.
 */
public class Utils {

	/** The MD5 digest of the text as 32 lower-case hex digits. */
	public static String Md5(String text) {
		try {
			// A null text is hashed as the four letters "null".
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes("UTF-8"));
			// BigInteger drops leading zeros and %032x puts them back, so a digest starting 0x0f
			// still gives 32 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Null-safe equality. */
	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No manager or no active network gives null, which the callers read as not connected.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** True when the active network is Wi-Fi; false with no network. */
	public static boolean isNetworkWiFi(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static PackageInfo packageInfo(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	/** The app's versionName, whatever class is given. */
	public static String getVersionName(Context context, Class<?> cls) {
		try {
			return packageInfo(context).versionName;
		} catch (Exception e) {
			Log.e(e.getMessage());
			// Failures are logged and give "" (0 for the code), never an exception.
			return "";
		}
	}

	public static int getVersionCode(Context context, Class<?> cls) {
		try {
			return packageInfo(context).versionCode;
		} catch (Exception e) {
			Log.e(e.getMessage());
			return 0;
		}
	}

	/** The device's ANDROID_ID, or the installation id where the device has none. */
	public static String getUdid(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Some devices give no ANDROID_ID, and the installation id is used in its place.
		return id != null ? id : Installation.id(context);
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
}
