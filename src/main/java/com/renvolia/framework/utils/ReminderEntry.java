/*
 * Holds a named reminder and schedules it with AlarmManager as a daily repeating broadcast to a
 * given receiver class. Entries are saved as "name~timeText~millis" text by getDescriptionText and
 * rebuilt from it by the string constructor, which schedules nothing. enable and disable must be
 * given the same receiver class to address the same alarm.
 */
package com.renvolia.framework.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class ReminderEntry {

    public String name;
    public String timeText;
    public Date time;

    public ReminderEntry(Class reminderReceiver, Context context, String name, String timeText, Date time) {
        set(reminderReceiver, context, name, timeText, time);
    }

    public void set(Class reminderReceiver, Context context, String name, String timeText, Date time) {
        this.name = name;
        this.timeText = timeText;
        this.time = time;

        enable(reminderReceiver, context);
    }

    /**
     * Expects at least three "~"-separated parts, the third being epoch milliseconds, so name and
     * timeText must not contain "~".
     */
    public ReminderEntry(String reminderDescription) {
        String[] reminderInfo = reminderDescription.split("~");
        name = reminderInfo[0];
        timeText = reminderInfo[1];
        time = new Date();
        time.setTime(Long.parseLong(reminderInfo[2]));
    }

    public void enable(Class reminderReceiver, Context context) {
        Date currentTime = new Date();
        long reminderTimeMs = time.getTime();
        long currentTimeMs = currentTime.getTime();
        // Past or current times are not scheduled.
        if (reminderTimeMs > currentTimeMs) {
            // The reminder's minute since the epoch; this ID must match the one computed in disable.
            int reminderId = (int) (reminderTimeMs / 60000);

            Intent intent = new Intent(context, reminderReceiver);
            intent.setAction("Start");
            intent.putExtra("Id", name + time.getTime());
            intent.putExtra("Title", "Program Reminder");
            intent.putExtra("Message", name + " is starting now...");

            // The request code is the minute ID: 125,000 ms gives 2, and reminders whose times
            // fall in the same minute share it.
            PendingIntent sender = PendingIntent.getBroadcast(context, reminderId, intent, 0);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Fires at the reminder time, then once a day after that.
            am.setRepeating(AlarmManager.RTC_WAKEUP, reminderTimeMs, AlarmManager.INTERVAL_DAY, sender);
        }
    }

    public void disable(Class reminderReceiver, Context context) {
        long reminderTimeMs = time.getTime();

        int reminderId = (int) (reminderTimeMs / 60000);

        Intent intent = new Intent(context, reminderReceiver);
        intent.setAction("Start");

        // Matching uses the receiver, action and request code; extras such as Id are not compared,
        // so this finds the alarm set by enable without rebuilding them.
        PendingIntent sender = PendingIntent.getBroadcast(context, reminderId, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    public String getDescriptionText() {
        return name + "~" + timeText + "~" + time.getTime();
    }
}
