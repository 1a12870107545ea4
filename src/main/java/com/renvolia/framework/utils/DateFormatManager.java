package com.renvolia.framework.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public class DateFormatManager {

    /**
     * Shared static formatters; SimpleDateFormat is not thread-safe, so concurrent use needs
     * outside locking.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * The Z is a quoted literal here, so no zone offset is parsed or applied.
     */
    public static SimpleDateFormat alertTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public static SimpleDateFormat durationFormat = new SimpleDateFormat("HH:mm:ss");

    public static SimpleDateFormat rssTimeFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz");

    public static void setTimeFormat(String timeFormatString) {
        timeFormat = new SimpleDateFormat(timeFormatString);
    }

}
