/*
 * Turns a reminder broadcast into a status-bar notification built from the Title and Message
 * extras, with fallback text, then deletes the settings entry named by the Id extra so the fired
 * reminder is no longer stored. Tapping the notification opens introClass.
 */
package com.renvolia.framework.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.renvolia.framework.model.Settings;

public class BaseReminderReceiver extends BroadcastReceiver {

    /**
     * A single fixed id, so each new reminder notification replaces the previous one.
     */
    public static final int NOTIFICATION_ID = 1;

    public NotificationManager notificationManager;

    /**
     * Passed to the Intent that the notification opens; onReceive uses whatever value the field
     * holds at that moment.
     */
    protected Class introClass;

    @Override
    public void onReceive(Context context, Intent intent) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Settings reminderSettings = new Settings();
        reminderSettings.load(context, AlarmScheduler.REMINDER_SETTINGS_NAME);
        Bundle bundle = intent.getExtras();
        String id = bundle.getString("Id");
        String title = bundle.getString("Title");
        String message = bundle.getString("Message");
        // Launch the intro class when the notification is clicked
        Intent notificationIntent = new Intent(context, introClass);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(com.renvolia.framework.R.drawable.status)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(contentIntent);
        message = message != null ? message : "Programme starting soon...";
        builder = builder.setContentText(message);
        title = title != null ? title : "Programme reminder";
        builder = builder.setContentTitle(title);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        // Remove the reminder entry from settings
        reminderSettings.delete(id);
        reminderSettings.save();
    }

}
