/*
 * Parses date-time text by trying a set of SimpleDateFormat patterns, and formats dates and second
 * counts for display. Input patterns live in a TreeMap and output patterns in a HashMap, both
 * built with one locale in the constructors. The time zone setters retune only the formats that
 * exist when they are called. parseDateTime walks the input patterns and formatDateTime looks up
 * the output patterns. The duration methods convert between seconds and "h:mm:ss"-style text
 * without touching either map.
 */
package com.renvolia.framework.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class DateTimeManager {

    public enum DURATION_FORMAT {
        HH_MM,
        HH_MM_SS,
        HOURS_MINUTES
    }

    public static final String DAY_FORMAT = "EEEE";
    public static final String TIME_12H_FORMAT = "h:mma";
    public static final String TIME_24H_FORMAT = "H:mm";

    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "EEE, dd MMM yy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss Z"
    };

    /**
     * Keyed by pattern text, so parseDateTime tries patterns in ascending string order, not
     * insertion order; for the built-ins, the two "EEE, ..." patterns come before the
     * "yyyy-MM-dd..." one.
     */
    private TreeMap<String, SimpleDateFormat> inputFormats = new TreeMap<String, SimpleDateFormat>();
    private HashMap<String, SimpleDateFormat> outputFormats = new HashMap<String, SimpleDateFormat>();
    /**
     * Locale used for formats added later and for one-off output patterns.
     */
    private Locale locale = null;

    public DateTimeManager() {
        locale = Locale.getDefault();
        for (String dateFormat : DATE_FORMATS) {
            inputFormats.put(dateFormat, new SimpleDateFormat(dateFormat, locale));
        }
        outputFormats.put(DAY_FORMAT, new SimpleDateFormat(DAY_FORMAT, locale));
        outputFormats.put(TIME_12H_FORMAT, new SimpleDateFormat(TIME_12H_FORMAT, locale));
        outputFormats.put(TIME_24H_FORMAT, new SimpleDateFormat(TIME_24H_FORMAT, locale));
    }

    public DateTimeManager(Locale l) {
        // A null locale falls back to the device default, as the no-argument constructor does.
        if (l == null) l = Locale.getDefault();
        locale = l;

        for (String dateFormat : DATE_FORMATS) {
            inputFormats.put(dateFormat, new SimpleDateFormat(dateFormat, l));
        }
        outputFormats.put(DAY_FORMAT, new SimpleDateFormat(DAY_FORMAT, l));
        outputFormats.put(TIME_12H_FORMAT, new SimpleDateFormat(TIME_12H_FORMAT, l));
        outputFormats.put(TIME_24H_FORMAT, new SimpleDateFormat(TIME_24H_FORMAT, l));
    }

    public DateTimeManager(Locale l, TimeZone inputTz, TimeZone outputTz) {
        if (l == null) l = Locale.getDefault();
        locale = l;

        for (String dateFormat : DATE_FORMATS) {
            inputFormats.put(dateFormat, new SimpleDateFormat(dateFormat, l));
        }
        outputFormats.put(DAY_FORMAT, new SimpleDateFormat(DAY_FORMAT, l));
        outputFormats.put(TIME_12H_FORMAT, new SimpleDateFormat(TIME_12H_FORMAT, l));
        outputFormats.put(TIME_24H_FORMAT, new SimpleDateFormat(TIME_24H_FORMAT, l));
        // Zones are applied after the maps are filled, so formats added later keep the default
        // time zone.
        setInputTimeZone(inputTz);
        setOutputTimeZone(outputTz);
    }

    public void setInputTimeZone(TimeZone tz) {
        // A null zone leaves every format unchanged.
        if (tz != null) {
            for (Map.Entry<String, SimpleDateFormat> entry : inputFormats.entrySet()) {
                SimpleDateFormat format = entry.getValue();
                try {
                    format.setTimeZone(tz);
                }
                catch (Exception e) {
                }
            }
        }
    }

    public void setOutputTimeZone(TimeZone tz) {
        if (tz != null) {

            for (Map.Entry<String, SimpleDateFormat> entry : outputFormats.entrySet()) {
                SimpleDateFormat format = entry.getValue();
                try {
                    format.setTimeZone(tz);
                }
                catch (Exception e) {
                }
            }
        }
    }

    public void addDateTimeInputFormat(String format) {
        try {
            // An existing pattern is kept, so re-adding it does not reset a time zone already set
            // on it. An invalid or null pattern ends in the catch and nothing is stored.
            if (!inputFormats.containsKey(format)) {
                inputFormats.put(format, new SimpleDateFormat(format, locale));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addDateTimeOutputFormat(String format) {
        try {
            if (!outputFormats.containsKey(format)) {
                outputFormats.put(format, new SimpleDateFormat(format, locale));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Date parseDateTime(String dateTimeText) {
        Date date = null;

        if (dateTimeText != null) {
            // The first pattern that parses wins; if every pattern fails, or the text is null, the
            // result is null.
            for (Map.Entry<String, SimpleDateFormat> entry : inputFormats.entrySet()) {
                SimpleDateFormat format = entry.getValue();
                try {
                    date = format.parse(dateTimeText);
                    break;
                } catch (ParseException e) {}
            }
        }

        return date;
    }

    public String formatDateTime(Date date, String format) {
        if (date != null && format != null) {
            try {
                // A pattern not registered as an output format is built for this call only, with
                // the locale but without any zone set by setOutputTimeZone. A null date or
                // pattern, or a failure, returns an empty string.
                SimpleDateFormat sdf = outputFormats.get(format);
                if (sdf == null ) {
                    sdf = new SimpleDateFormat(format, locale);
                }

                return sdf.format(date);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public int parseDuration(String durationText) {
        int duration = 0;

        try {
            // Whole-number text is taken as seconds as it stands; anything else falls through to
            // the colon forms.
            duration = Integer.parseInt(durationText);
        }
        catch (Exception ne) {
            try {
                String[] parts = durationText.split(":");
                // "1:30" gives 3600 + 1800 = 5400, and "1:02:03" gives 3723. Parts beyond the
                // third are ignored, and a single non-numeric part leaves 0, as does null input.
                if (parts.length == 2) {
                    int hours = Integer.valueOf(parts[0]);
                    int mins = Integer.valueOf(parts[1]);
                    duration = (hours * 3600) + (mins * 60);
                }
                else if (parts.length >= 3) {
                    int hours = Integer.valueOf(parts[0]);
                    int mins = Integer.valueOf(parts[1]);
                    int secs = Integer.valueOf(parts[2]);
                    duration = (hours * 3600) + (mins * 60) + secs;
                }
            }
            catch (Exception e) {
                ne.printStackTrace();
            }
        }

        return duration;
    }

    public String formatDuration(int durationSecs, DURATION_FORMAT format) {
        StringBuilder duration = new StringBuilder();

        // For 3725 seconds: hours 1, minutes 2, seconds 5.
        int hours = durationSecs / 3600;
        int minutes = (durationSecs % 3600) / 60;
        int seconds = durationSecs % 60;

        switch (format) {
            // Minutes and seconds are zero-padded and the hour is left off when zero: 3725 gives
            // "1:02:05" and 125 gives "02:05".
            case HH_MM_SS: {
                if (hours > 0) {
                    duration.append(hours);
                }
                if (duration.length() > 0) duration.append(":");
                duration.append((minutes < 10 ? "0" + minutes : minutes));

                if (duration.length() > 0) duration.append(":");
                duration.append((seconds < 10 ? "0" + seconds : seconds));
            }
            break;
            // No padding, and zero parts are dropped: 3725 gives "1:2", 3600 gives "1", and under
            // a minute gives an empty string.
            case HH_MM: {
                if (hours > 0) {
                    duration.append(hours);
                }
                if (minutes > 0) {
                    if (duration.length() > 0) duration.append(":");
                    duration.append(minutes);
                }
            }
            break;
            // Minutes are always written: 3660 gives "1 hour 1 minute" and 0 gives "0 minutes".
            case HOURS_MINUTES: {
                if (hours > 0) {
                    duration.append(hours);
                    duration.append(hours == 1 ? " hour" : " hours");
                }

                if (duration.length() > 0) duration.append(" ");
                duration.append(minutes);
                duration.append(minutes == 1 ? " minute" : " minutes");
            }
            break;
        }

        return duration.toString();
    }

}
