package com.renvolia.framework.analytics;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Utility class dealing with analytics helpers
 */
public class AnalyticsUtils {
	
	/** @return float the current volume: 0.0 (mute) - 1.0 (max) */
	@SuppressWarnings({"deprecation"})
	public static float getCurrentVolume(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The cast happens before the division, so this is a fraction rather than an integer; e.g.
		// 7/15 gives about 0.47.
		return ((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}
	
	/** @return carrierName * */
	public static String getCarrierName(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = telephonyManager.getNetworkOperatorName();
        // Turns a null from TelephonyManager into an empty string, so callers never get null.
        if(carrierName == null)
        	carrierName = "";
        return carrierName;
	}
	
	/** @return ISO country code of the SIM provider * */
	public static String getCarrierMobileCountryCode(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mobileCountryCode = telephonyManager.getSimCountryIso();
        if(mobileCountryCode == null)
        	mobileCountryCode = "";
        return mobileCountryCode;
	}
	
	/** @return MCC+MNC of the current network operator * */
	public static String getCarrierMobileNetworkCode(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String mobileNetworkCode = telephonyManager.getNetworkOperator();
        if(mobileNetworkCode == null)
        	mobileNetworkCode = "";
        return mobileNetworkCode;
	}
	
	/** @return ISO country code equivalent of the MCC * */
	public static String getCarrierISOCode(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String isoCode = telephonyManager.getNetworkCountryIso();
        if(isoCode == null)
        	isoCode = "";
        return isoCode;
	}

	/**
	 * Generate an event id as a uuid to uniquely identify an event
	 * @return uuid
     */
	public static String getEventId() {
		// A random UUID is used, so each call returns a new id.
		return UUID.randomUUID().toString();
	}

}
