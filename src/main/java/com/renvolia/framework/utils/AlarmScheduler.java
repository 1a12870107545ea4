/*
 * Keeps the app's alarms and reminders in two lists mirrored to two Settings stores, one keyed by
 * alarm id and one by reminder name plus trigger time. The constructor rebuilds both lists from
 * settings. Each add, update, enable, disable or cancel changes the in-memory entry, schedules or
 * cancels its system alarm through AlarmEntry or ReminderEntry, then writes and saves the matching
 * settings entry. The receivers open the same stores by these names, so the keys and description
 * format must stay in step with them.
 */
package com.renvolia.framework.utils;

import android.content.Context;

import com.renvolia.framework.model.Settings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class AlarmScheduler {

    public static final String ALARM_SETTINGS_NAME = "Alarms";
    public static final String REMINDER_SETTINGS_NAME = "Reminders";

    /**
     * Loaded once in the constructor and held for the object's life, so every save goes through
     * the same instance.
     */
    private Settings alarmSettings;
    private Settings reminderSettings;
    private ArrayList<AlarmEntry> alarms;
    private ArrayList<ReminderEntry> reminders;

    public AlarmScheduler(Context context) {
        alarmSettings = new Settings();
        alarmSettings.load(context, ALARM_SETTINGS_NAME);
        Map<String, ?> alarmMap = alarmSettings.getAll();
        // The loop below fills this list in ascending id order, which addAlarm relies on when it
        // takes the last entry's id.
        alarms = new ArrayList<AlarmEntry>();
        // Alarms are stored under their ids "0", "1", ... and read in id order until all are found;
        // cancelled or fired one-off alarms leave gaps.
        for (int idx = 0; alarms.size() < alarmMap.size(); idx ++) {
            if (alarmSettings.getString(String.valueOf(idx)) != null) {
                AlarmEntry alarm = new AlarmEntry(alarmSettings.getString(String.valueOf(idx)));
                alarms.add(alarm);
            }
        }
        reminderSettings = new Settings();
        reminderSettings.load(context, REMINDER_SETTINGS_NAME);
        Map<String, ?> reminderMap = reminderSettings.getAll();
        reminders = new ArrayList<ReminderEntry>();
        // Reminders come back in the map's iteration order, not sorted by time.
        Iterator it = reminderMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry)it.next();
            ReminderEntry reminder = new ReminderEntry((String)pairs.getValue());
            reminders.add(reminder);
            it.remove();
        }
    }

    /**
     * The AlarmEntry constructor schedules the system alarm; the entry is then stored under its id
     * string and appended, keeping the list in id order. For example, ids 0, 1 and 4 give the new
     * alarm id 5.
     */
    public void addAlarm(Class alarmReceiver, Context context, boolean[] repeatDays, boolean oneOff, int hour, int minute) {
        // The id follows the last (highest) id, so it stays unique after alarms are removed.
        int id = alarms.isEmpty() ? 0 : alarms.get(alarms.size() - 1).id + 1;
        AlarmEntry alarm = new AlarmEntry(alarmReceiver, context, id, repeatDays, oneOff, hour, minute);
        alarmSettings.set(String.valueOf(id), alarm.getDescriptionText());
        alarmSettings.save();
        alarms.add(alarm);
    }

    /**
     * Changes the matching entry in place and calls enable, which replaces the existing system
     * alarm for that id and sets enabled; an unknown id changes nothing.
     */
    public void updateAlarm(Class alarmReceiver, Context context, int id, boolean[] repeatDays, boolean oneOff, int hour, int minute) {
        for (AlarmEntry alarm : alarms) {
            if (alarm.id == id) {
                alarm.repeatDays = repeatDays;
                alarm.oneOff = oneOff;
                alarm.hour = hour;
                alarm.minute = minute;
                alarm.alarmTime = alarm.enable(alarmReceiver, context);
                alarmSettings.set(String.valueOf(id), alarm.getDescriptionText());
                alarmSettings.save();
                break;
            }
        }
    }

    /**
     * Same id rule as the shorter overload; when stationId and name are both non-null, the stored
     * description carries the station, snooze and name fields.
     */
    public void addAlarm(Class alarmReceiver, Context context, boolean[] repeatDays, boolean oneOff, int hour, int minute, String stationId, int snoozeMins, String name) {
        int id = alarms.isEmpty() ? 0 : alarms.get(alarms.size() - 1).id + 1;
        AlarmEntry alarm = new AlarmEntry(alarmReceiver, context, id, repeatDays, oneOff, hour, minute, stationId, snoozeMins, name);
        alarmSettings.set(String.valueOf(id), alarm.getDescriptionText());
        alarmSettings.save();
        alarms.add(alarm);
    }

    /**
     * Like the shorter updateAlarm, but also replaces station, snooze and name before
     * rescheduling.
     */
    public void updateAlarm(Class alarmReceiver, Context context, int id, boolean[] repeatDays, boolean oneOff, int hour, int minute, String stationId, int snoozeMins, String name) {
        for (AlarmEntry alarm : alarms) {
            if (alarm.id == id) {
                alarm.repeatDays = repeatDays;
                alarm.oneOff = oneOff;
                alarm.hour = hour;
                alarm.minute = minute;
                alarm.stationId = stationId;
                alarm.snoozeMins = snoozeMins;
                alarm.name = name;
                alarm.alarmTime = alarm.enable(alarmReceiver, context);
                alarmSettings.set(String.valueOf(id), alarm.getDescriptionText());
                alarmSettings.save();
                break;
            }
        }
    }

    public boolean containsAlarm(int id) {
        boolean found = false;
        for (AlarmEntry alarm : alarms) {
            if (alarm.id == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Takes a list position, not an id. The remaining alarms keep their ids and keys.
     */
    public void cancelAlarm(Class alarmReceiver, Context context, int position) {
        // The position is turned into an id and the id is searched again, so cancelIdx ends at
        // that position as long as ids are unique; a position out of range throws from get.
        int cancelIdx = 0;
        boolean foundAlarm = false;
        int id = alarms.get(position).id;
        for (AlarmEntry alarm : alarms) {
            if (alarm.id == id) {
                alarm.disable(alarmReceiver, context);
                alarmSettings.delete(String.valueOf(id));
                alarmSettings.save();
                foundAlarm = true;
                break;
            }
            cancelIdx++;
        }
        if (foundAlarm) {
            // Removal waits until after the loop, since removing inside the for-each would break
            // its iterator.
            alarms.remove(cancelIdx);
        }
    }

    /**
     * Reschedules from the current time and persists enabled=true with the new alarmTime.
     */
    public void enableAlarm(Class alarmReceiver, Context context, int id) {
        for (AlarmEntry alarm : alarms) {
            if (alarm.id == id) {
                alarm.alarmTime = alarm.enable(alarmReceiver, context);
                alarmSettings.set(String.valueOf(id), alarm.getDescriptionText());
                alarmSettings.save();
                break;
            }
        }
    }

    /**
     * Keeps the entry in the list and in settings with enabled=false; only the system alarm is
     * cancelled.
     */
    public void disableAlarm(Class alarmReceiver, Context context, int id) {
        for (AlarmEntry alarm : alarms) {
            if (alarm.id == id) {
                alarm.disable(alarmReceiver, context);
                alarmSettings.set(String.valueOf(id), alarm.getDescriptionText());
                alarmSettings.save();
                break;
            }
        }
    }

    /**
     * Takes a list position, the same kind of index cancelAlarm takes.
     */
    public AlarmEntry getAlarm(int idx) {
        return alarms.get(idx);
    }

    public AlarmEntry[] getAlarms() {
        AlarmEntry[] alarmsArray = new AlarmEntry[alarms.size()];
        alarms.toArray(alarmsArray);
        return alarmsArray;
    }

    public void addReminder(Class reminderReceiver, Context context, String name, String timeText, Date time) {
        ReminderEntry reminder = new ReminderEntry(reminderReceiver, context, name, timeText, time);
        // The key is the name followed by the epoch milliseconds, e.g. "News" at 1000 ms gives
        // "News1000"; a second reminder with the same name and time overwrites the stored entry.
        reminderSettings.set(name + time.getTime(), reminder.getDescriptionText());
        reminderSettings.save();
        reminders.add(reminder);
    }

    /**
     * Checks the stored settings rather than the in-memory list.
     */
    public boolean containsReminder(String name, Date time) {
        return reminderSettings.contains(name + time.getTime());
    }

    public void cancelReminder(Class reminderReceiver, Context context, String name, Date time) {
        int cancelIdx = 0;
        boolean foundReminder = false;
        String reminderId = name + time.getTime();
        for (ReminderEntry reminder : reminders) {
            // The list match ignores case, but the settings delete uses reminderId exactly as
            // built from the arguments.
            if ((reminder.name + reminder.time.getTime()).equalsIgnoreCase(reminderId)) {
                reminder.disable(reminderReceiver, context);
                reminderSettings.delete(reminderId);
                reminderSettings.save();
                foundReminder = true;
                break;
            }
            cancelIdx++;
        }
        if (foundReminder) {
            reminders.remove(cancelIdx);
        }
    }

    public ReminderEntry getReminder(int idx) {
        return reminders.get(idx);
    }

    public ReminderEntry[] getReminders() {
        ReminderEntry[] remindersArray = new ReminderEntry[reminders.size()];
        reminders.toArray(remindersArray);
        return remindersArray;
    }

}
