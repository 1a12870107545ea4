/*
 * Builds and shows a media-player notification from a foreground service, using custom collapsed
 * and expanded RemoteViews layouts with artwork, two text lines and a row of play, pause or stop
 * buttons. Each create and update overload stores its values in fields and then reaches the
 * nine-argument createNotification. That method rebuilds both views from scratch and posts
 * startForeground to the main thread. The on-demand flag and the MediaButtonConfig, set
 * separately, decide which buttons appear on the next build. cancel ends the foreground state and
 * drops any startForeground still queued, and the nested Builder collects constructor arguments
 * with default layouts.
 */
package com.renvolia.framework.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.NotificationCompat;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.MediaButtonItem;

public class AimPlayerNotification implements AimPlayerNotificationProtocol {

	// stream player notification
	protected String line1, line2, subText, tickerText;

	/**
	 * The id last passed to a create or update call; showNotification reuses it, along with the
	 * other stored fields, to rebuild the same notification.
	 */
	protected int notificationId, smallIconResourceId;
	protected Bitmap largeImage;
	/**
	 * Bound to the main looper, so startForeground runs on the UI thread whichever thread calls
	 * createNotification; cancel clears its queue.
	 */
	protected final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
	protected final Intent notificationIntent;
	/**
	 * Built once in the constructor and attached to every rebuilt notification, so tapping any
	 * version opens the same activity.
	 */
	protected final PendingIntent contentIntent;

	/**
	 * Last built notification; the queued startForeground reads this field when it runs, and
	 * cancel only checks it for null.
	 */
	protected Notification notification;

	protected NotificationManager notificationManager;

	protected final Service theService;
	protected final Context context;
	/**
	 * Layout resource ids, not views: fresh RemoteViews are inflated from them on every build.
	 */
	protected final int contentViewCollapsed, contentViewExpanded; 
	/**
	 * When null, one default button is chosen from the playback state; otherwise the configured
	 * buttons are filtered by their action suffix.
	 */
	protected MediaButtonConfig mediaButtonConfig;

	/**
	 * When true, notifications are only built while MainApplication reports the app in the
	 * background.
	 */
	public boolean newNotificationBehaviour;
	/**
	 * Static, so turning it off suppresses builds for every instance in the process.
	 */
	public static boolean enabled = true;

	/**
	 * onDemand picks the pause/play button set over the live play/stop set; isShowing is true from
	 * a build until cancel.
	 */
	protected boolean onDemand, isPlaying, isPaused, isShowing;

	public AimPlayerNotification(final Context context, final Class<?> className, final Service theService, final String line1, final String line2,
			final String tickerText, final int contentViewCollapsed, final int contentViewExpanded, final int smallIconResourceId, final Bitmap largeImage,
			final MediaButtonConfig mediaButtonConfig, final boolean newNotificationBehaviour) {

		// Cancels every notification this app has posted, not just one id, and prepares the
		// content intent; nothing is shown until a create or update call.
		this.context = context;
		this.theService = theService;

		this.line1 = line1;
		this.line2 = line2;
		this.tickerText = tickerText;
		this.contentViewCollapsed = contentViewCollapsed;
		this.contentViewExpanded = contentViewExpanded;
		this.smallIconResourceId = smallIconResourceId;
		this.largeImage = largeImage;
		this.mediaButtonConfig = mediaButtonConfig;
		this.newNotificationBehaviour = newNotificationBehaviour;

		// get notification manager
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// remove any previous notification
		notificationManager.cancelAll();

		// create an intent to launch the new activity
		notificationIntent = new Intent(context, className);
		// create a pending intent, so the application is executed when the
		// notification is pressed
		contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

	}

	@Override
	public void showNotification() {
		// Always rebuilds as ongoing, from whatever a create or update call last stored.
		createNotification(notificationId, smallIconResourceId, largeImage, tickerText, line1, line2, isPlaying, isPaused, true);
	}

	@Override
	public void cancel(final int id) {
		// When a service exists, stopForeground(true) removes the foreground notification and the
		// id is ignored. Without a service, the id is cancelled only if a notification was built.
		// A startForeground still waiting on the UI thread is dropped, so it cannot show it again.
		uiThreadHandler.removeCallbacksAndMessages(null);
		if (theService != null)
			theService.stopForeground(true);
		else if (notification != null)
			notificationManager.cancel(id);
		// Cleared even when neither branch ran, such as with no service and no built notification.
		isShowing = false;
	}

	@Override
	public void setOnDemand(final boolean onDemand) {
		// Takes effect only on the next build; the visible notification keeps its buttons until
		// then.
		this.onDemand = onDemand;
	}

	@Override
	public void setMediaButtons(final MediaButtonConfig config) {
		// Null restores the default single-button behaviour on the next build.
		mediaButtonConfig = config;
	}

	@Override
	public void createNotification(final int id, final int icon, final Bitmap largeImage, final String tickerText, final String messageTitle,
			final String messageText, final boolean isPlaying, final boolean isPaused) {
		// Stores the state so a later showNotification can rebuild it, then builds as ongoing;
		// subText is left as it was.
		notificationId = id;
		this.smallIconResourceId = icon;
		this.largeImage = largeImage;
		this.tickerText = tickerText;
		this.line1 = messageTitle;
		this.line2 = messageText;
		this.isPlaying = isPlaying;
		this.isPaused = isPaused;
		showNotification();
	}
	
	/**
	 * Each call re-inflates both views and empties their button rows before adding buttons, so
	 * nothing from a previous state carries over. If the gate below fails, nothing is built or
	 * posted and isShowing keeps its old value.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void createNotification(final int id, final int icon, final Bitmap largeImage, final String tickerText, final String messageTitle,
			final String messageText, final boolean isPlaying, final boolean isPaused, final boolean isOnGoing) {
		
		// dont create a notification if it has been disabled or if we want a
		// cancellable notification and the app is in the foreground
		if (enabled && (MainApplication.isBackground() || !newNotificationBehaviour)) {

			// Timestamp shown on the notification, taken fresh on every rebuild.
			final long when = System.currentTimeMillis();

			smallIconResourceId = icon;

			// remove any previous notification
			notificationManager.cancel(id);

			// get image size
			final Resources resources = theService.getResources();
			// 72 dp converted to pixels for the current density; at density 2.0 this is 144,
			// truncated to int for a 144x144 icon.
			final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, resources.getDisplayMetrics());
			Bitmap lIcon;
			if (largeImage == null) {
				// With no artwork the small icon resource is decoded and scaled instead; if
				// decoding gives null, scaleImage returns null too and the views fall back to the
				// launcher drawable.
				lIcon = scaleImage(getBitmapFromRes(icon), (int) px, (int) px);
			} else {
				lIcon = scaleImage(largeImage, (int) px, (int) px);
			}

			// media style comes from the android support v7 library
			NotificationCompat.MediaStyle mediaStyle = new NotificationCompat.MediaStyle();

			final NotificationCompat.Builder builder = new NotificationCompat.Builder(theService);

			// Ongoing decides whether the user can swipe it away; auto-cancel is off so a tap does
			// not dismiss it.
			builder.setContentIntent(contentIntent).setTicker(tickerText).setSmallIcon(icon).setPriority(Notification.PRIORITY_HIGH).setAutoCancel(false)
					.setOngoing(isOnGoing).setLocalOnly(true).setStyle(mediaStyle).setWhen(when);

			RemoteViews contentView = new RemoteViews(theService.getPackageName(), contentViewCollapsed);
			// The button row is emptied so only the buttons added below appear.
			contentView.removeAllViews(R.id.lytButtons);
			RemoteViews contentViewExpanded = new RemoteViews(theService.getPackageName(), this.contentViewExpanded);
			contentViewExpanded.removeAllViews(R.id.lytButtons);

			// according to if it's on demand or live, update the views we need
			if (onDemand) {
				// Both views get the same artwork and text; only their button rows differ.
				if (lIcon != null) {
					contentView.setImageViewBitmap(R.id.imgVwArt, lIcon);
				} else {
					contentView.setImageViewResource(R.id.imgVwArt, R.drawable.launcher);
				}
				contentView.setTextViewText(R.id.txtVwTitle, messageTitle);
				contentView.setTextViewText(R.id.txtVwText, messageText);

				if (lIcon != null) {
					contentViewExpanded.setImageViewBitmap(R.id.imgVwArt, lIcon);
				} else {
					contentViewExpanded.setImageViewResource(R.id.imgVwArt, R.drawable.launcher);
				}
				contentViewExpanded.setTextViewText(R.id.txtVwTitle, messageTitle);
				contentViewExpanded.setTextViewText(R.id.txtVwText, messageText);

				if (mediaButtonConfig == null) {
					// Without a config, on-demand shows one toggle: pause while not paused, play
					// while paused.
					if (!isPaused) {
						final RemoteViews newButtonView = new RemoteViews(context.getPackageName(), R.layout.media_button_pause);
						newButtonView.setInt(R.id.imgVw, "setImageResource", R.drawable.pause_button);
						// The action is the service's package name plus a suffix, e.g. a service
						// in package a.b gets a.b.action.PAUSE_ONDEMAND, sent to the service class
						// itself. Every button uses request code 123, so the action string is what
						// tells their PendingIntents apart.
						newButtonView.setOnClickPendingIntent(R.id.imgVw, PendingIntent.getService(theService, 123,
								new Intent(theService.getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND", null, theService, theService.getClass()),
								0));
						// The same button RemoteViews is added to both the collapsed and the
						// expanded row.
						contentView.addView(R.id.lytButtons, newButtonView);
						contentViewExpanded.addView(R.id.lytButtons, newButtonView);
					} else {
						final RemoteViews newButtonView = new RemoteViews(context.getPackageName(), R.layout.media_button_play);
						newButtonView.setInt(R.id.imgVw, "setImageResource", R.drawable.play_button);
						newButtonView.setOnClickPendingIntent(R.id.imgVw, PendingIntent.getService(theService, 123, new Intent(theService.getClass()
								.getPackage().getName()
								+ ".action.PLAY", null, theService, theService.getClass()), 0));
						contentView.addView(R.id.lytButtons, newButtonView);
						contentViewExpanded.addView(R.id.lytButtons, newButtonView);
					}
				} else {
					// Buttons keep config order; pause and play entries are filtered by isPaused
					// so only one shows, e.g. with isPaused true a PAUSE_ONDEMAND entry is skipped
					// and PLAY is added.
					for (final MediaButtonItem button : mediaButtonConfig.getButtons()) {
						final RemoteViews newButtonView = new RemoteViews(context.getPackageName(), button.getLayoutId());
						newButtonView.setInt(R.id.imgVw, "setImageResource", button.getImageResourceId());
						if (button.getAction().equals(".action.PAUSE_ONDEMAND")) {
							if (!isPaused) {
								newButtonView.setOnClickPendingIntent(R.id.imgVw, PendingIntent.getService(theService, 123,
										new Intent(theService.getClass().getPackage().getName() + button.getAction(), null, theService, theService.getClass()), 0));
								contentView.addView(R.id.lytButtons, newButtonView);
								contentViewExpanded.addView(R.id.lytButtons, newButtonView);
							}
						} else if (button.getAction().equals(".action.PLAY")) {
							if (isPaused) {
								newButtonView.setOnClickPendingIntent(R.id.imgVw, PendingIntent.getService(theService, 123,
										new Intent(theService.getClass().getPackage().getName() + button.getAction(), null, theService, theService.getClass()), 0));
								contentView.addView(R.id.lytButtons, newButtonView);
								contentViewExpanded.addView(R.id.lytButtons, newButtonView);
							}
						} else {
							// Any other action is always wired, but only placed in the expanded
							// view, so the collapsed row holds just the toggle.
							newButtonView.setOnClickPendingIntent(R.id.imgVw, PendingIntent.getService(theService, 123,
									new Intent(theService.getClass().getPackage().getName() + button.getAction(), null, theService, theService.getClass()), 0));
							contentViewExpanded.addView(R.id.lytButtons, newButtonView);
						}
					}
				}
			} else {
				if (lIcon != null) {
					contentView.setImageViewBitmap(R.id.imgVwArt, lIcon);
				} else {
					contentView.setImageViewResource(R.id.imgVwArt, R.drawable.launcher);
				}
				contentView.setTextViewText(R.id.txtVwTitle, messageTitle);
				contentView.setTextViewText(R.id.txtVwText, messageText);

				if (lIcon != null) {
					contentViewExpanded.setImageViewBitmap(R.id.imgVwArt, lIcon);
				} else {
					contentViewExpanded.setImageViewResource(R.id.imgVwArt, R.drawable.launcher);
				}
				contentViewExpanded.setTextViewText(R.id.txtVwTitle, messageTitle);
				contentViewExpanded.setTextViewText(R.id.txtVwText, messageText);

				if (mediaButtonConfig == null) {
					// Live mode has no pause: play while not playing, stop while playing.
					if (!isPlaying) {
						final RemoteViews newButtonView = new RemoteViews(context.getPackageName(), R.layout.media_button_play);
						newButtonView.setInt(R.id.imgVw, "setImageResource", R.drawable.play_button);
						newButtonView.setOnClickPendingIntent(R.id.imgVw, PendingIntent.getService(theService, 123, new Intent(theService.getClass()
								.getPackage().getName()
								+ ".action.PLAY", null, theService, theService.getClass()), 0));
						contentView.addView(R.id.lytButtons, newButtonView);
						contentViewExpanded.addView(R.id.lytButtons, newButtonView);
					} else {
						final RemoteViews newButtonView = new RemoteViews(context.getPackageName(), R.layout.media_button_stop);
						newButtonView.setInt(R.id.imgVw, "setImageResource", R.drawable.stop_button);
						newButtonView.setOnClickPendingIntent(R.id.imgVw, PendingIntent.getService(theService, 123, new Intent(theService.getClass()
								.getPackage().getName()
								+ ".action.STOP", null, theService, theService.getClass()), 0));
						contentView.addView(R.id.lytButtons, newButtonView);
						contentViewExpanded.addView(R.id.lytButtons, newButtonView);
					}
				} else {
					// Same filtering keyed on isPlaying: STOP only while playing, PLAY only while
					// not, anything else in the expanded view only.
					for (final MediaButtonItem button : mediaButtonConfig.getButtons()) {
						final RemoteViews newButtonView = new RemoteViews(context.getPackageName(), button.getLayoutId());
						newButtonView.setInt(R.id.imgVw, "setImageResource", button.getImageResourceId());
						if (button.getAction().equals(".action.STOP")) {
							if (isPlaying) {
								newButtonView.setOnClickPendingIntent(R.id.imgVw, PendingIntent.getService(theService, 123,
										new Intent(theService.getClass().getPackage().getName() + button.getAction(), null, theService, theService.getClass()), 0));
								contentView.addView(R.id.lytButtons, newButtonView);
								contentViewExpanded.addView(R.id.lytButtons, newButtonView);
							}
						} else if (button.getAction().equals(".action.PLAY")) {
							if (!isPlaying) {
								newButtonView.setOnClickPendingIntent(R.id.imgVw, PendingIntent.getService(theService, 123,
										new Intent(theService.getClass().getPackage().getName() + button.getAction(), null, theService, theService.getClass()), 0));
								contentView.addView(R.id.lytButtons, newButtonView);
								contentViewExpanded.addView(R.id.lytButtons, newButtonView);
							}
						} else {
							newButtonView.setOnClickPendingIntent(R.id.imgVw, PendingIntent.getService(theService, 123,
									new Intent(theService.getClass().getPackage().getName() + button.getAction(), null, theService, theService.getClass()), 0));
							contentViewExpanded.addView(R.id.lytButtons, newButtonView);
						}
					}
				}
			}

			// Built first, then contentView is overwritten, so the custom layouts replace what the
			// builder would render.
			notification = builder.build();

			notification.contentView = contentView;

			// if Android 4.1 or newer, add this
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// bigContentView exists from API 16; older devices only get the collapsed view.
				notification.bigContentView = contentViewExpanded;
			}

			// run using startForeground on the UI thread
			uiThreadHandler.post(new Runnable() {

				@Override
				public void run() {
					// The id is captured when posted, but the notification field is read when this
					// runs, so a later build that lands first is what gets shown under this id.
					theService.startForeground(id, notification);
				}
			});
			// Set as soon as the post is queued, before startForeground has actually run.
			isShowing = true;
		}

	}

	/**
	 * Fits the image to the target width keeping its aspect ratio and centres it vertically on a
	 * transparent ARGB canvas; taller images are cropped top and bottom, shorter ones leave
	 * transparent bands. Any exception, including a null image, yields null.
	 */
	protected Bitmap scaleImage(final Bitmap originalImage, final int width, final int height) {
		Bitmap background = null;
		try {
			background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			final float originalWidth = originalImage.getWidth();
			final float originalHeight = originalImage.getHeight();
			final Canvas canvas = new Canvas(background);
			final float scale = width / originalWidth;
			float xTranslation = 0.0f;
			// Example: 200x100 into 144x144 gives scale 0.72, drawn height 72, and yTranslation
			// (144 - 72) / 2 = 36.
			final float yTranslation = (height - originalHeight * scale) / 2.0f;
			final Matrix transformation = new Matrix();
			transformation.postTranslate(xTranslation, yTranslation);
			// preScale puts the scale before the translation, so the offset is in target pixels
			// rather than source pixels.
			transformation.preScale(scale, scale);
			final Paint paint = new Paint();
			paint.setFilterBitmap(true);
			canvas.drawBitmap(originalImage, transformation, paint);
		} catch (final Exception e) {
			background = null;
		}
		return background;
	}

	/**
	 * Decodes at full size in RGB_565 with no alpha; returns null when decoding throws, and
	 * callers must handle null.
	 */
	protected Bitmap getBitmapFromRes(final int resId) {
		final BitmapFactory.Options bfOption = new BitmapFactory.Options();
		bfOption.inPreferredConfig = Bitmap.Config.RGB_565;
		bfOption.inPurgeable = true;
		bfOption.inSampleSize = 1;
		Bitmap stationLogo;
		try {
			stationLogo = BitmapFactory.decodeResource(context.getResources(), resId, bfOption);
		} catch (final Exception e) {
			e.printStackTrace();
			stationLogo = null;
		}
		return stationLogo;
	}

	@Override
	public void updateNotification(final int id, final int smallIconResourceId, final Bitmap largeImage, final String tickerText, final String line1,
			final String line2, final String subText, final boolean isPlaying, final boolean isPaused) {
		// Like createNotification but also stores subText, then builds as ongoing.
		notificationId = id;
		this.smallIconResourceId = smallIconResourceId;
		this.largeImage = largeImage;
		this.tickerText = tickerText;
		this.line1 = line1;
		this.line2 = line2;
		this.subText = subText;
		this.isPlaying = isPlaying;
		this.isPaused = isPaused;
		createNotification(id, smallIconResourceId, largeImage, tickerText, line1, line2, isPlaying, isPaused, true);
	}

	@Override
	public void updateNotification(final int id, final int smallIconResourceId, final Bitmap largeImage, final String tickerText, final String line1,
			final String line2, final boolean isPlaying, final boolean isPaused) {
		notificationId = id;
		this.smallIconResourceId = smallIconResourceId;
		this.largeImage = largeImage;
		this.tickerText = tickerText;
		this.line1 = line1;
		this.line2 = line2;
		this.isPlaying = isPlaying;
		this.isPaused = isPaused;
		createNotification(id, smallIconResourceId, largeImage, tickerText, line1, line2, isPlaying, isPaused, true);
	}
	
	

	@Override
	public void updateNotification(final int id, final int smallIconResourceId, final Bitmap largeImage, final String tickerText, final String line1,
			final String line2, final boolean isPlaying, final boolean isPaused, final boolean isOnGoing) {
		notificationId = id;
		this.smallIconResourceId = smallIconResourceId;
		this.largeImage = largeImage;
		this.tickerText = tickerText;
		this.line1 = line1;
		this.line2 = line2;
		// This overload carries no subtitle, so the stored one is cleared.
		this.subText = null;
		this.isPlaying = isPlaying;
		this.isPaused = isPaused;
		createNotification(id, smallIconResourceId, largeImage, tickerText, line1, line2, isPlaying, isPaused, isOnGoing);
	}
	
	@Override
	public void updateNotification(final int id, final int smallIconResourceId, final Bitmap largeImage, final String tickerText, final String line1,
			final String line2, final String subText, final boolean isPlaying, final boolean isPaused, final boolean isOnGoing) {
		notificationId = id;
		this.smallIconResourceId = smallIconResourceId;
		this.largeImage = largeImage;
		this.tickerText = tickerText;
		this.line1 = line1;
		this.line2 = line2;
		this.subText = subText;
		this.isPlaying = isPlaying;
		this.isPaused = isPaused;
		createNotification(id, smallIconResourceId, largeImage, tickerText, line1, line2, isPlaying, isPaused, isOnGoing);
	}

	@Override
	public boolean isShowing() {
		// Reflects the last build or cancel, not whether the system currently displays it.
		return isShowing;
	}

	@Override
	public void setTickerText(final String tickerText) {
		this.tickerText = tickerText;
	}

	/**
	 * Constructs {@code AimPlayerNotification} instances with default values.<br>
	 * {@code AimPlayerNotification} builders instances include the following {@link AimNotificationBuilderProtocol properties}.
	 * <p>
	 * <br>
	 * <h3>Properties</h3>
	 * <table>
	 * <tr>
	 * <td><strong>Property</strong></td><td><strong>Setter</strong></td><td><strong>Default
	 * Value</strong></td></tr>
	 * <tr>
	 * <td>contentViewCollapsed</td><td>{@link #setContentViewCollapsed(int)}</td><td>{@code R.layout.streaming_notification}</td>
	 * </tr>
	 * <tr>
	 * <td>contentViewExpanded</td><td>{@link #setContentViewExpanded(int)}</td><td>{@code R.layout.streaming_notification_expanded}</td>
	 * </tr>
	 * <tr>
	 * <td>newNotificationBehaviour</td>
	 * <td>{@link #setUseNewNotificationBehaviour(boolean)}</td> <td>{@code false}</td>
	 * </tr>
	 * </table>
	 * </p>
	 */
	public static class Builder implements AimNotificationBuilderProtocol {

		/**
		 * Defaults used unless the setters below override them.
		 */
		protected int contentViewCollapsed = R.layout.streaming_notification, contentViewExpanded = R.layout.streaming_notification_expanded;
		/**
		 * False by default, so notifications are built even while the app is in the foreground.
		 */
		protected boolean newNotificationBehaviour;
		protected Service service;
		protected String line1, line2, tickerText;
		protected int smallIconResourceId;
		protected Bitmap largeImage;
		protected MediaButtonConfig mediaButtonConfig;

		public Builder setLine1(final String line1) {
			this.line1 = line1;
			return this;
		}

		public Builder setLine2(final String line2) {
			this.line2 = line2;
			return this;
		}

		public Builder setTickerText(final String tickerText) {
			this.tickerText = tickerText;
			return this;
		}

		/**
		 * Sets the Android layout used for the collapsed notification view.
		 */
		@Override
		public Builder setContentViewCollapsed(final int contentViewCollapsed) {
			this.contentViewCollapsed = contentViewCollapsed;
			return this;
		}

		/**
		 * Sets the Android layout used for the expanded notification view.
		 */
		@Override
		public Builder setContentViewExpanded(final int contentViewExpanded) {
			this.contentViewExpanded = contentViewExpanded;
			return this;
		}

		public Builder setUseNewNotificationBehaviour(final boolean newNotificationBehaviour) {
			this.newNotificationBehaviour = newNotificationBehaviour;
			return this;
		}

		public Builder setSmallIconResourceId(final int smallIconResourceId) {
			this.smallIconResourceId = smallIconResourceId;
			return this;
		}

		public Builder setLargeImage(final Bitmap largeImage) {
			this.largeImage = largeImage;
			return this;
		}

		public Builder setMediaButtonConfig(final MediaButtonConfig mediaButtonConfig) {
			this.mediaButtonConfig = mediaButtonConfig;
			return this;
		}

		public Builder setService(final Service service) {
			this.service = service;
			return this;
		}

		@Override
		public AimPlayerNotification build(final Context context, final Class<?> className) {
			// Each call makes a new instance, whose constructor cancels all of this app's
			// notifications.
			return new AimPlayerNotification(context, className, service, line1, line2, tickerText, contentViewCollapsed, contentViewExpanded,
					smallIconResourceId, largeImage, mediaButtonConfig, newNotificationBehaviour);
		}
	}

}
