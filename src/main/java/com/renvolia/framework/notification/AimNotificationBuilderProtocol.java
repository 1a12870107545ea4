package com.renvolia.framework.notification;

import android.content.Context;

/**
 * Builds a notification from the layouts of its collapsed and expanded views.
 */
public interface AimNotificationBuilderProtocol {

	/**
	 * Takes a layout resource id and returns the builder so that calls can chain.
	 */
	public AimNotificationBuilderProtocol setContentViewCollapsed(int contentViewCollapsed);

	public AimNotificationBuilderProtocol setContentViewExpanded(int contentViewExpanded);

	public AimNotificationProtocol build(Context context, Class<?> className);
}
