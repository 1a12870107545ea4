/*
 * Declares what a player notification offers beyond AimNotificationProtocol: setters for on-demand
 * mode, media buttons and ticker text, a query for whether it is showing, and create and update
 * overloads that differ by subtitle text and an ongoing flag.
 */
package com.renvolia.framework.notification;

import android.graphics.Bitmap;

import com.renvolia.framework.player.MediaButtonConfig;

public interface AimPlayerNotificationProtocol extends AimNotificationProtocol {

	public void setOnDemand(boolean onDemand);

	public void setMediaButtons(MediaButtonConfig config);

	public boolean isShowing();

	public void setTickerText(String tickerText);

	public void updateNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1, String line2, String subText,
			boolean isPlaying, boolean isPaused);
	
	public void updateNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1, String line2, String subText,
			boolean isPlaying, boolean isPaused, boolean isOnGoing);

	public void updateNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1, String line2, boolean isPlaying,
			boolean isPaused);
	
	public void updateNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1, String line2, boolean isPlaying,
			boolean isPaused, boolean isOnGoing);

	public void createNotification(int id, int smallIconResourceId, Bitmap largeImage, String tickerText, String line1, String line2, boolean isPlaying,
			boolean isPaused);

	/**
	 * The overload with isOnGoing; AimPlayerNotification routes every other create and update call
	 * through it.
	 */
	void createNotification(int id, int icon, Bitmap largeImage, String tickerText, String messageTitle, String messageText, boolean isPlaying, boolean isPaused, boolean isOnGoing);

}
