/*
 * Exercises AlarmScheduler against Robolectric's AlarmManager shadow. Alarms and reminders are
 * added through the scheduler and armed as pending intents for a given receiver class. They are
 * then read back through fresh AlarmScheduler instances to show they were stored, not just held in
 * memory. Receivers are invoked directly with the saved intents to check what firing does, and a
 * boot broadcast checks re-arming from hand-written settings.
 */
package com.renvolia.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.renvolia.framework.R;
import com.renvolia.framework.model.Settings;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

	/**
	 * Gives addReminder a concrete receiver class that can also be instantiated. It only sets
	 * introClass to Activity.
	 */
	public static class Reminders extends BaseReminderReceiver {
		public Reminders() { introClass = Activity.class; }
	}

	/**
	 * A boot receiver that re-arms through BaseAlarmReceiver, the same receiver the alarm tests
	 * arm.
	 */
	public static class Boot extends DeviceBootReceiver {
		@Override public Class getAlarmReceiverClass() { return BaseAlarmReceiver.class; }
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	/**
	 * One flag per weekday, all set. new boolean[7] gives an alarm with no day set.
	 */
	private final boolean[] everyDay = { true, true, true, true, true, true, true };

	/**
	 * Returns the intent wrapped by the i-th scheduled PendingIntent, in scheduling order. This is
	 * the intent a receiver gets when that alarm fires.
	 */
	private Intent armed(int i) {
		return shadowOf(alarms.getScheduledAlarms().get(i).operation).getSavedIntent();
	}

	@Test
	public void alarmsAreStoredAndArmedForTheGivenReceiver() {
		AlarmScheduler scheduler = new AlarmScheduler(app);
		// The long overload also stores a station id, a snooze of 10 and a label. The next call
		// uses the short overload with no days and the one-off flag true.
		scheduler.addAlarm(BaseAlarmReceiver.class, app, everyDay, false, 7, 30, "st1", 10, "Wake");
		scheduler.addAlarm(BaseAlarmReceiver.class, app, new boolean[7], true, 8, 0);
		// Both alarms are armed, including the one with no weekday set.
		assertEquals(2, alarms.getScheduledAlarms().size());
		ScheduledAlarm first = alarms.getScheduledAlarms().get(0);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(first.triggerAtTime);
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		// The trigger must be an upcoming 07:30, not one already passed.
		assertTrue(first.triggerAtTime > System.currentTimeMillis());
		// A repeating alarm (one-off flag false) is armed with a daily interval.
		assertEquals(AlarmManager.INTERVAL_DAY, first.interval);
		assertEquals(BaseAlarmReceiver.class.getName(), armed(0).getComponent().getClassName());

		// Disabling unarms alarm 1 but keeps its entry, stored with enabled false, as the fresh
		// scheduler shows.
		scheduler.disableAlarm(BaseAlarmReceiver.class, app, 1);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertFalse(new AlarmScheduler(app).getAlarm(1).enabled);
		// Re-enabling and updating arm alarm 1 again, now every day, one-off, at 09:15.
		scheduler.enableAlarm(BaseAlarmReceiver.class, app, 1);
		scheduler.updateAlarm(BaseAlarmReceiver.class, app, 1, everyDay, true, 9, 15);
		assertEquals(2, alarms.getScheduledAlarms().size());
		AlarmEntry reloaded = new AlarmScheduler(app).getAlarm(1);
		assertTrue(reloaded.enabled && reloaded.oneOff);
		assertEquals(9, reloaded.hour);
		// Alarm 0's stored station id survives the update of alarm 1.
		assertEquals("st1", new AlarmScheduler(app).getAlarm(0).stationId);

		// Cancelling removes alarm 0 both from AlarmManager and from storage, so only the 09:15
		// entry is left.
		scheduler.cancelAlarm(BaseAlarmReceiver.class, app, 0);
		assertEquals(1, alarms.getScheduledAlarms().size());
		AlarmEntry[] left = new AlarmScheduler(app).getAlarms();
		assertEquals(1, left.length);
		assertEquals(9, left[0].hour);
		scheduler.addAlarm(BaseAlarmReceiver.class, app, everyDay, false, 6, 0);
		assertEquals(2, alarms.getScheduledAlarms().size());
		// The new alarm gets id 2, not the freed 0 or the count 1. getAlarm(1) returns it, so
		// getAlarm looks up by position in the stored list.
		assertEquals(2, new AlarmScheduler(app).getAlarm(1).id);
	}

	@Test
	public void alarmOpensTheLaunchActivityOnItsDaysOnly() {
		AlarmScheduler scheduler = new AlarmScheduler(app);
		scheduler.addAlarm(BaseAlarmReceiver.class, app, everyDay, true, 7, 30, "st1", 10, "Wake");
		scheduler.addAlarm(BaseAlarmReceiver.class, app, new boolean[7], false, 8, 0);
		// Alarm 1 has no weekday set, so its receiver runs but starts no activity.
		new BaseAlarmReceiver().onReceive(app, armed(1));
		assertNull(shadowOf(app).getNextStartedActivity());
		new BaseAlarmReceiver().onReceive(app, armed(0));
		Intent started = shadowOf(app).getNextStartedActivity();
		// The started activity is the app's launcher activity from the package manager. It carries
		// the alarm id, station id and snooze minutes as extras.
		assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), started.getComponent());
		assertEquals(0, started.getIntExtra("AlarmId", -1));
		assertEquals("st1", started.getStringExtra("StationId"));
		assertEquals(10, started.getIntExtra("SnoozeMins", 0));
		// a one-off alarm is dropped once it has fired
		assertEquals(1, new AlarmScheduler(app).getAlarms().length);
	}

	@Test
	public void remindersAreArmedCancelledAndNotified() {
		AlarmScheduler scheduler = new AlarmScheduler(app);
		// Two reminders an hour ahead, one minute apart. A reminder is identified by its title
		// together with its start date.
		Date news = new Date(System.currentTimeMillis() + 3600000L), sport = new Date(news.getTime() + 60000L);
		scheduler.addReminder(Reminders.class, app, "News", "10:00", news);
		scheduler.addReminder(Reminders.class, app, "Sport", "10:01", sport);
		assertEquals(2, alarms.getScheduledAlarms().size());
		scheduler.cancelReminder(Reminders.class, app, "Sport", sport);
		assertEquals(1, alarms.getScheduledAlarms().size());
		// The remaining alarm triggers exactly at the reminder's start time, with no lead time.
		assertEquals(news.getTime(), alarms.getScheduledAlarms().get(0).triggerAtTime);
		assertFalse(new AlarmScheduler(app).containsReminder("Sport", sport));
		assertTrue(new AlarmScheduler(app).containsReminder("News", news));

		// Firing posts one notification with "<title> is starting now..." and the status icon,
		// then removes the stored reminder.
		new Reminders().onReceive(app, armed(0));
		List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("News is starting now...", shadowOf(posted.get(0)).getContentText());
		assertEquals(R.drawable.status, posted.get(0).getSmallIcon().getResId());
		assertFalse(new AlarmScheduler(app).containsReminder("News", news));
	}

	@Test
	public void bootReArmsEnabledAlarmsAndDropsMissedOneOffs() {
		long past = System.currentTimeMillis() - 3600000L;
		Settings stored = new Settings();
		stored.load(app, AlarmScheduler.ALARM_SETTINGS_NAME);
		// Each stored entry holds these dash-separated fields: the id, seven weekday flags, the
		// one-off flag, hour, minute, the enabled flag and the last trigger time. All three times
		// here lie an hour in the past.
		stored.set("0", "0-true-true-true-true-true-true-true-false-7-30-true-" + past);
		stored.set("1", "1-true-true-true-true-true-true-true-true-8-0-true-" + past);
		stored.set("2", "2-true-true-true-true-true-true-true-false-9-0-false-" + past);
		stored.save();
		// Only alarm 0, enabled and repeating, is re-armed, at a new future time. One-off alarm 1
		// is missed and gets disabled, and alarm 2 was already disabled.
		new Boot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(0, armed(0).getIntExtra("AlarmId", -1));
		AlarmEntry[] after = new AlarmScheduler(app).getAlarms();
		assertTrue(after[0].enabled && after[0].alarmTime > System.currentTimeMillis());
		// Missed one-offs stay stored as disabled entries, since the list still holds all three.
		assertFalse(after[1].enabled || after[2].enabled);
	}
}
