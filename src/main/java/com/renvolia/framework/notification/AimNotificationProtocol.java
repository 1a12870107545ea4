package com.renvolia.framework.notification;

/**
 * A notification that can be shown and cancelled.
 */
public interface AimNotificationProtocol {

	public void showNotification();

	/**
	 * Removes the notification shown under that id.
	 */
	public void cancel(int id);
}
