/*
 * Holds one daily alarm: its time, repeat days, one-off flag, optional station, snooze minutes and
 * name, and the epoch time in milliseconds it was scheduled for. The set methods and the
 * scheduling constructors store the fields and then call enable, which books a daily repeating
 * broadcast with AlarmManager; disable cancels it by rebuilding the same PendingIntent.
 * getDescriptionText flattens an alarm into a dash-separated string and the String constructor
 * parses it back, which is how alarms are stored in settings and read again by the receiver.
 */
package com.renvolia.framework.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AlarmEntry {

    /**
     * Serves as both the PendingIntent request code and the AlarmId extra, so each scheduled alarm
     * needs its own id for enable and disable to reach the right system alarm.
     */
    public int id = 0;

    // The hour to switch on, 0 - 23
    public int hour;

    // The minute to switch on, 0 - 59
    public int minute;

    // If oneOff is false, then the repeatSet is applied. Otherwise this alarm is disabled once it has fired.
    public boolean oneOff;

    // Boolean array of whether the alarm repeats on SUN, MON, TUE, ... Where element 0 is SUN and element 6 is SAT.
    public boolean[] repeatDays;

    /**
     * Station, snooze minutes and name travel together: getDescriptionText writes all three only
     * when stationId and name are non-null, and the parser reads them only from 15 or more fields.
     */
    public String stationId;
    public int snoozeMins = -1;
    public String name = null;
    public boolean enabled;
    public long alarmTime;

    public AlarmEntry(Class alarmReceiver, Context context, int id, boolean[] repeatDays, boolean oneOff, int hour, int minute) {
        set(alarmReceiver, context, id, repeatDays, oneOff, hour, minute);
    }

    public AlarmEntry(Class alarmReceiver, Context context, int id, boolean[] repeatDays, boolean oneOff, int hour, int minute, String stationId, int snoozeMins, String name) {
        set(alarmReceiver, context, id, repeatDays, oneOff, hour, minute, stationId, snoozeMins, name);
    }

    /**
     * Parses the form written by getDescriptionText: id, seven repeat flags, oneOff, hour, minute
     * and enabled, then either alarmTime alone (13 fields) or stationId, snoozeMins, name and
     * alarmTime (16 fields). Because '-' is the separator, stationId and name must not contain it.
     */
    public AlarmEntry(String alarmDescription) {
        String[] alarmInfo = alarmDescription.split("-");
        id = Integer.parseInt(alarmInfo[0]);
        repeatDays = new boolean[7];
        for (int idx = 1; idx < 8; idx ++) {
            repeatDays[idx - 1] = Boolean.parseBoolean(alarmInfo[idx]);
        }
        oneOff = Boolean.parseBoolean(alarmInfo[8]);
        hour = Integer.parseInt(alarmInfo[9]);
        minute = Integer.parseInt(alarmInfo[10]);
        enabled = Boolean.parseBoolean(alarmInfo[11]);
        // With exactly 15 fields the station part is read but alarmTime stays 0; only 16 fields
        // carry it.
        if (alarmInfo.length >= 15) {
            stationId = alarmInfo[12];
            snoozeMins = Integer.parseInt(alarmInfo[13]);
            name = alarmInfo[14];
            if (alarmInfo.length == 16) {
                alarmTime = Long.parseLong(alarmInfo[15]);
            }
        } else if (alarmInfo.length == 13) {
            alarmTime = Long.parseLong(alarmInfo[12]);
        }
    }

    @Override
    public String toString() {
        return "AlarmEntry{" +
                "id=" + id +
                ", hour=" + hour +
                ", minute=" + minute +
                ", oneOff=" + oneOff +
                ", repeatDays=" + Arrays.toString(repeatDays) +
                ", stationId='" + stationId + '\'' +
                ", snoozeMins=" + snoozeMins +
                ", name='" + name + '\'' +
                ", enabled=" + enabled +
                ", alarmTime=" + alarmTime +
                '}';
    }

    /**
     * Leaves stationId, snoozeMins and name as they already were on this object.
     */
    public void set(Class alarmReceiver, Context context, int id, boolean[] repeatDays, boolean oneOff, int hour, int minute) {
        this.id = id;
        this.repeatDays = repeatDays;
        this.oneOff = oneOff;
        this.hour = hour;
        this.minute = minute;
        alarmTime = enable(alarmReceiver, context);
    }

    public void set(Class alarmReceiver, Context context, int id, boolean[] repeatDays, boolean oneOff, int hour, int minute, String stationId, int snoozeMins, String name) {
        this.id = id;
        this.repeatDays = repeatDays;
        this.oneOff = oneOff;
        this.hour = hour;
        this.minute = minute;
        this.stationId = stationId;
        this.snoozeMins = snoozeMins;
        this.name = name;
        alarmTime = enable(alarmReceiver, context);
    }

    /**
     * Finds the next time at hour:minute:00 in the default time zone, registers it, sets enabled
     * and returns its epoch milliseconds. For example, at 22:15 an alarm for 07:30 first lands on
     * today's 07:30, which is past, so it moves to tomorrow's 07:30.
     */
    public long enable(Class alarmReceiver, Context context) {
        // Work out this alarms hour in terms of the current default timezone.
        Date currentTime = new Date();
        Calendar cal = new GregorianCalendar();
        cal.setTime(currentTime);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        Date time = cal.getTime();

        // If the alarm time is before now, move it on by a day.
        long alarmTimeMs = time.getTime();
        long currentTimeMs = currentTime.getTime();
        if (alarmTimeMs < currentTimeMs) {
            cal.add(Calendar.HOUR_OF_DAY, 24);
            Date alarmDate = cal.getTime();
            alarmTimeMs = alarmDate.getTime();
        }

        // Enable the alarm.
        enabled = true;
        Intent intent = new Intent(context, alarmReceiver);
        intent.setAction("Start");
        intent.putExtra("AlarmId", id);
        final PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires every day; repeatDays and oneOff are checked by the receiver when it
        // fires, not here. Registering a PendingIntent equal to an existing one replaces that
        // alarm, so calling enable again reschedules instead of adding a second alarm.
        am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTimeMs, AlarmManager.INTERVAL_DAY, sender);

        return alarmTimeMs;
    }

    public void disable(Class alarmReceiver, Context context) {
        enabled = false;
        Intent intent = new Intent(context, alarmReceiver);
        intent.setAction("Start");
        intent.putExtra("AlarmId", id);
        // Action, receiver class and request code match those from enable, so the system treats
        // this as the same PendingIntent and cancel removes that alarm; the extra takes no part in
        // the match.
        final PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    public String getDescriptionText() {
        StringBuilder alarmDescriptionBuilder = new StringBuilder();
        alarmDescriptionBuilder.append(id);
        alarmDescriptionBuilder.append("-");
        // Repeat flags are written only when repeatDays is non-null.
        if (repeatDays != null) {
            for (int idx = 0; idx < repeatDays.length; idx++) {
                alarmDescriptionBuilder.append(repeatDays[idx]);
                alarmDescriptionBuilder.append("-");
            }
        }
        alarmDescriptionBuilder.append(oneOff);
        alarmDescriptionBuilder.append("-");
        alarmDescriptionBuilder.append(hour);
        alarmDescriptionBuilder.append("-");
        alarmDescriptionBuilder.append(minute);
        alarmDescriptionBuilder.append("-");
        alarmDescriptionBuilder.append(enabled);
        // If either stationId or name is null, snoozeMins is not written and reads back as -1.
        if (stationId != null && name != null) {
            alarmDescriptionBuilder.append("-");
            alarmDescriptionBuilder.append(stationId);
            alarmDescriptionBuilder.append("-");
            alarmDescriptionBuilder.append(snoozeMins);
            alarmDescriptionBuilder.append("-");
            alarmDescriptionBuilder.append(name);
            alarmDescriptionBuilder.append("-");
            alarmDescriptionBuilder.append(alarmTime);
        } else {
            alarmDescriptionBuilder.append("-");
            alarmDescriptionBuilder.append(alarmTime);
        }
        return alarmDescriptionBuilder.toString();
    }

}
