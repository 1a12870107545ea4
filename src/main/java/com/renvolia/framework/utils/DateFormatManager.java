/*
 * Holds shared static SimpleDateFormat instances for the app's timestamp, alert, duration and RSS
 * date strings.
 */
package com.renvolia.framework.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateFormatManager {

    /**
     * The unquoted Z handles a numeric zone offset such as +0100, in the default time zone.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * The Z is a quoted literal marking UTC, so the format reads and writes UTC times.
     */
    public static SimpleDateFormat alertTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        alertTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static SimpleDateFormat durationFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Fixed to US English so day and month names parse the same on any device locale.
     */
    public static SimpleDateFormat rssTimeFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US);

    /**
     * Replaces the shared instance, so all later uses of timeFormat follow the new pattern.
     */
    public static void setTimeFormat(String timeFormatString) {
        timeFormat = new SimpleDateFormat(timeFormatString);
    }

}
