package com.renvolia.framework.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvolia.framework.R;

import java.util.Date;

/**
 * Re-registers stored alarms after boot, because the system drops scheduled alarms on reboot.
 */
abstract public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Received BOOT_COMPLETED signal
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            // The string resource app_name is used as the log tag.
            android.util.Log.d(context.getString(R.string.app_name), "BOOT_COMPLETE_RECEIVED");
            initialiseAlarms(context);
        }
    }

    /**
     * Initialise the alarms
     *
     * @param context
     */
    private void initialiseAlarms(Context context) {

        // A fresh scheduler built from the context supplies the stored alarms to re-register.
        AlarmScheduler alarmScheduler = new AlarmScheduler(context);

        // Re-assign the alarms
        reAssignAlarms(context, alarmScheduler);

    }

    /**
     * Re-schedules the stored alarms, disabling one-off alarms that were missed.
     *
     * @param context
     * @param alarmScheduler
     */
    public void reAssignAlarms(Context context, AlarmScheduler alarmScheduler) {

        if (alarmScheduler != null && alarmScheduler.getAlarms() != null) {

            Log.d("Re-Assign Alarms");

            AlarmEntry[] alarms = alarmScheduler.getAlarms();

            for (int index = 0; index < alarms.length; index++) {

                AlarmEntry alarm = alarms[index];

                Log.d(alarm.toString());

                // Check if alarm was missed
                Date currentTime = new Date();

                boolean lastAlarmMissed = false;

                // Any alarm due less than 30 seconds from now counts as missed, including ones
                // slightly in the future.
                if (alarm.alarmTime < (currentTime.getTime() + 30000L)) {
                    Log.d("Missed last alarm");
                    lastAlarmMissed = true;
                }

                // Check where the alarm is one off
                // And it was missed, therefore just mark it as disabled
                if (alarm.oneOff && lastAlarmMissed) {
                    Log.d("Alarm is one off");
                    // Only one-off alarms are switched off; missed repeating alarms stay enabled
                    // and are re-registered.
                    alarm.enabled = false;
                }

                // Re-enable the alarm
                if (alarm.enabled) {
                    Log.d("Alarm re-enabled");
                    // Every stored alarm is either enabled or disabled explicitly, so the system
                    // state matches the stored flag.
                    alarmScheduler.enableAlarm(getAlarmReceiverClass(), context, alarm.id);
                }
                else {
                    Log.d("Alarm disabled");
                    // Make sure that any alarm set to be disabled is disabled correctly
                    alarmScheduler.disableAlarm(getAlarmReceiverClass(), context, alarm.id);
                }

            }

        }

    }

    /**
     * Must return the class of the BroadcastReceiver that is responsible for receiving the alarm triggers
     */
    public abstract Class getAlarmReceiverClass();

}
