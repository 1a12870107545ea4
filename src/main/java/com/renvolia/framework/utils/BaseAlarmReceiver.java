/*
 * Handles the daily "Start" broadcast that AlarmEntry schedules. It reloads the stored alarms,
 * finds the one named by the AlarmId extra and, if today is one of its repeat days, opens the
 * app's launch activity with the alarm's id, station and snooze minutes.
 */
package com.renvolia.framework.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvolia.framework.model.Settings;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

public class BaseAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Settings alarmSettings = new Settings();
        alarmSettings.load(context, AlarmScheduler.ALARM_SETTINGS_NAME);
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(new Date());
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives 0 to 6,
        // the indexing repeatDays uses.
        int today = cal.get(Calendar.DAY_OF_WEEK) - 1;
        int alarmId = intent.getIntExtra("AlarmId", -1);
        Map<String, ?> alarmMap = alarmSettings.getAll();
        Iterator<? extends Map.Entry<String, ?>> it = alarmMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ?> entry = it.next();
            AlarmEntry alarm = new AlarmEntry((String)entry.getValue());
            // On a day not in repeatDays nothing happens and the daily system alarm stays booked;
            // a missing extra gives -1, which matches no id the scheduler assigns.
            if (alarmId == alarm.id && alarm.repeatDays[today]) {
                // One-off alarms are removed from settings once they have fired
                if (alarm.oneOff) {
                    alarmSettings.delete(String.valueOf(alarmId));
                    alarmSettings.save();
                }
                Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // NEW_TASK is needed to start an activity from a receiver's context.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.putExtra("AlarmId", alarm.id);
                if (alarm.stationId != null) {
                    startIntent.putExtra("StationId", alarm.stationId);
                }
                startIntent.putExtra("SnoozeMins", alarm.snoozeMins);
                context.startActivity(startIntent);
                break;
            }
        }
    }

}
