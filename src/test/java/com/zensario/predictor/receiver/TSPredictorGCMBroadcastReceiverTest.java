/*
 * Robolectric test of the push receiver: receive() sends a RECEIVE broadcast with a message type
 * and key/value extras, then runs the main looper so the receiver's work completes. Error and
 * deleted-message types post nothing. Each plain message replaces one notification whose tap opens
 * the splash with the message.
 */
package com.zensario.predictor.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zensario.predictor.R;
import com.zensario.predictor.controller.activity.TSPredictorIntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class TSPredictorGCMBroadcastReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));

	/**
	 * Extras come as key, value pairs; an odd count would index past the end.
	 */
	private void receive(String messageType, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		intent.putExtra("message_type", messageType);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// Ordered, with no permission, and idled so the notification is posted before the
		// assertions.
		app.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(Notification notification, int id) {
		// The RemoteViews are inflated into a FrameLayout parent to read back the texts they set.
		View view = notification.contentView.apply(app, new FrameLayout(app));
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void messagePostsOneNotificationOpeningTheLauncherWithItsExtras() {
		receive("send_error", "message", "lost");
		receive("deleted_messages", "total_deleted", "3");
		assertEquals(0, notifications.size());

		receive(null, "contentTitle", "Goal!", "message", "2-1", "matchId", "m7");
		receive(null, "message", "Full time");
		// Both messages post under id 1234, so the second replaces the first and only one remains.
		assertEquals(1, notifications.size());
		Notification notification = notifications.getNotification(1234);
		// The title comes from the resource string, not the contentTitle extra.
		assertEquals(app.getString(R.string.alerts_notification_title_text), text(notification, R.id.notification_title));
		assertEquals("Full time", text(notification, R.id.notification_text));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TSPredictorIntroActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("Full time", tap.getStringExtra("message"));
		assertEquals(app.getString(R.string.alerts_notification_title_text), tap.getStringExtra("title"));
	}
}
