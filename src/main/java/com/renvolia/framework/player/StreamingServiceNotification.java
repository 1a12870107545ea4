package com.renvolia.framework.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;

public class StreamingServiceNotification implements AimPlayerNotificationProtocol {

	public static boolean useCustomNotification = false;
	public static boolean enabled = true;
	/**
	 * This class is used solely for creating and managing a Notification for the StreamingService class in this library.<br>
	 */
	private Notification notification;
	private PendingIntent contentIntent;
	private Intent notificationIntent;
	private NotificationManager notificationManager;
	/**
	 * The class that holds the main Activity, used for setting the default behaviour for user interaction with a Notification<br>
	 * The Class that is passed to the constructor
	 */
	private Class<?> appClass = null;
	/**
	 * The Service that is currently running
	 */
	private Service thisService = null;
	/**
	 * Handler for the UI thread - everything using a View needs to be run on this thread
	 */
	private Handler uiThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * Resource ID of the icon to display in the Notification<br>
	 * <b>This is a required variable and must be set.</b><br>
	 * MUST be a resource ID of one of the application resources (i.e. R.drawable.icon)
	 */
	private int icon = 0;
	private int notificationId;
	protected boolean isShowing;
	private boolean isPlaying;
	private boolean isPaused;
	/**
	 * Text for the Ticker when a Notification is displayed, optional
	 */
	public String tickerText;
	private String messageTitle;
	private String messageText;
	private String subText;
	private boolean onDemand = false;
	private boolean showPrev = false;
	private boolean showNext = false;

	private boolean showSkipFwd = false;
	private boolean showSkipRwd = false;
	private boolean showPrevOff = false;
	private boolean showNextOff = false;
	private boolean showSkipFwdOff = false;
	private boolean showSkipRwdOff = false;
	private boolean showStop = false;

	/**
	 * Large icon Bitmap that will display in the Notification on devices where it is possible
	 * If not set, the <code>smallIcon</code> will be used, automatically resized for the device it is running on
	 */
	private Bitmap largeImage;

	private final boolean newNotificationBehaviour;

	/**
	 * Configuration object for the media buttons to display in the Notification on Android 5.0 and above<br>
	 * See {@link MediaButtonConfig}
	 */
	private MediaButtonConfig mediaButtonConfig;

	/**
	 * Constructor for the class, takes a Service, the application class and the service name<br>
	 * Throws a NullPointerException if the Service/Class is null
	 *
	 * @param thisService Service The Service to post the Notification for
	 * @param theClass    Class<?> The class to start from the Notification
	 * @param serviceName String The name of the service (not used)
	 */
	public StreamingServiceNotification(Service thisService, Class<?> theClass, String serviceName, boolean newNotificationBehaviour) {
		this.appClass = theClass;
		this.thisService = thisService;
		this.newNotificationBehaviour = newNotificationBehaviour;
		notificationManager = (NotificationManager) thisService.getSystemService(Context.NOTIFICATION_SERVICE);
		// This clears every notification of the app, not only this one, when the object is
		// constructed.
		notificationManager.cancelAll();
		notificationIntent = new Intent(thisService, theClass);
		// Request code 0 and flags 0 mean a matching PendingIntent that already exists is reused
		// as it is.
		contentIntent = PendingIntent.getActivity(thisService, 0, notificationIntent, 0);
	}

	public StreamingServiceNotification(Service thisService, Class<?> theClass, String serviceName) {
		this(thisService, theClass, serviceName, false);
	}

	@Override
	public void showNotification() {
		// This always forces ongoing=true and reposts from the stored fields. It does not clear
		// subText.
		createNotification(notificationId, icon, largeImage, tickerText, messageTitle, messageText, isPlaying, isPaused, true);
	}

	@Override
	public void setOnDemand(boolean isOnDemand) {
		this.onDemand = isOnDemand;
	}

	/**
	 * Sets the {@link MediaButtonConfig} object to use for the buttons on the Notification<br>
	 * ONLY used on devices running Android 5.0 and above
	 *
	 * @param mediaButtonConfig The MediaButtonConfig object
	 */
	@Override
	public void setMediaButtons(MediaButtonConfig mediaButtonConfig) {
		this.mediaButtonConfig = mediaButtonConfig;
	}

	/**
	 * Stores the details for the Notification of the StreamingService and displays it in the Notification area of the device as an ongoing Notification<br>
	 * <br>
	 * <b>NOTE:</b> <i>icon</i> must be set to a valid resource for the Notification to display
	 *
	 * @param id   int The notification id for the Notification being created
	 * @param icon int The id of the icon to display for the Notification
	 */
	@Override
	public void createNotification(int id, int icon, Bitmap largeImage, String tickerText, String messageTitle, String messageText, boolean isPlaying, boolean isPaused) {
		// The fields are stored so that showNotification can repost later, and this path leaves
		// subText unchanged.
		this.notificationId = id;
		this.icon = icon;
		this.largeImage = largeImage;
		this.tickerText = tickerText;
		this.messageTitle = messageTitle;
		this.messageText = messageText;
		this.isPlaying = isPlaying;
		this.isPaused = isPaused;
		showNotification();
	}

	/**
	 * Overloaded method to create a Notification for the StreamingService, displays it in the Notification area of the device<br>
	 * Can force the Notification to be ongoing or allow it to be cleared
	 *
	 * @param id        int The notification id for the Notification being created
	 * @param icon      int The id of the icon to display for the Notification
	 * @param isOnGoing boolean <b>TRUE</b> to make the Notification ongoing, so it cannot be cleared by the user
	 */
	@Override
	public void createNotification(int id, int icon, Bitmap largeImage, String tickerText, String messageTitle, String messageText, boolean isPlaying, boolean isPaused, boolean isOnGoing) {
		// With newNotificationBehaviour set, nothing is posted while the app is in the foreground,
		// and isShowing stays unchanged. The static enabled flag turns off every instance at once.
		if (enabled && (MainApplication.isBackground() || !newNotificationBehaviour)) {
			// These three device models always get the RemoteViews layout, whatever
			// useCustomNotification says.
			if ((Build.MODEL.equals("ALE-L21") || Build.MODEL.equals("GRA_L09") || Build.MODEL.equals("Y560-L01") || useCustomNotification)) {
				customNotification(id, icon, largeImage, tickerText, messageTitle, messageText, isPlaying, isPaused, isOnGoing);
			} else {
				standardNotification(id, icon, largeImage, tickerText, messageTitle, messageText, isPlaying, isPaused, isOnGoing);
			}
			isShowing = true;
		}
	}

	/**
	 * Builds the Notification from custom RemoteViews layouts, used on the listed device models or when
	 * <code>useCustomNotification</code> is set
	 */
	private void customNotification(int id, int icon, Bitmap largeImage, String tickerText, String messageTitle, String messageText, boolean isPlaying, boolean isPaused, boolean isOnGoing) {
		final long when = System.currentTimeMillis();
		this.icon = icon;

		// Cancelling first clears any copy posted under this id before startForeground reposts it.
		notificationManager.cancel(id);

		//This is the base size for a notification, that can't be changed once set
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f, thisService.getResources().getDisplayMetrics());

		Bitmap lIcon;
		if (largeImage == null) {
			// If the resource fails to decode, scaleImage gets null, catches the failure and
			// returns null, so the art view gets no bitmap.
			lIcon = scaleImage(getBitmapFromRes(icon), (int) px, (int) px);
		} else {
			lIcon = scaleImage(largeImage, (int) px, (int) px);
		}

		NotificationCompat.MediaStyle style = new NotificationCompat.MediaStyle();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(thisService);
		builder.setContentIntent(contentIntent);
		builder.setTicker(tickerText);
		builder.setSmallIcon(icon);
		builder.setPriority(Notification.PRIORITY_HIGH);
		builder.setAutoCancel(false);
		builder.setOngoing(isOnGoing);
		builder.setLocalOnly(true);
		builder.setStyle(style);
		builder.setWhen(when);

		// The action string is built from the Service class's package name, so the Service must
		// register actions under that same package prefix. The playing state chooses STOP,
		// otherwise PLAY.
		final Intent playStopIntent = new Intent(thisService.getClass().getPackage().getName() + (isPlaying ? ".action.STOP" : ".action.PLAY"), null, thisService, thisService.getClass());
		// Every PendingIntent here uses request code 123 and flags 0; intents that differ only in
		// extras would share one PendingIntent, but these differ by action, so each keeps its own.
		final PendingIntent pendingIntent = PendingIntent.getService(thisService, 123, playStopIntent, 0);

		final Intent pauseIntent = new Intent(thisService.getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND", null, thisService, thisService.getClass());
		final PendingIntent pendingIntentPause = PendingIntent.getService(thisService, 123, pauseIntent, 0);


		RemoteViews contentView = new RemoteViews(thisService.getPackageName(), R.layout.streaming_notification);
		RemoteViews contentViewExpanded = new RemoteViews(thisService.getPackageName(), R.layout.streaming_notification_expanded);
		if (onDemand) {
			contentView.setImageViewBitmap(R.id.imgVwArt, lIcon);
			// On-demand playback shows pause only while playing and not paused. Live playback
			// shows stop whenever playing.
			contentView.setImageViewResource(R.id.btnPlayerPlayStop, ((isPlaying && !isPaused) ? R.drawable.pause_button : R.drawable.play_button));
			contentView.setTextViewText(R.id.txtVwTitle, messageTitle);
			contentView.setTextViewText(R.id.txtVwText, messageText);
			contentView.setOnClickPendingIntent(R.id.btnPlayerPlayStop, pendingIntentPause);

			contentViewExpanded.setImageViewBitmap(R.id.imgVwArt, lIcon);
			contentViewExpanded.setImageViewResource(R.id.btnPlayerPlayStop, ((isPlaying && !isPaused) ? R.drawable.pause_button : R.drawable.play_button));
			contentViewExpanded.setTextViewText(R.id.txtVwTitle, messageTitle);
			contentViewExpanded.setTextViewText(R.id.txtVwText, messageText);
			contentViewExpanded.setOnClickPendingIntent(R.id.btnPlayerPlayStop, pendingIntentPause);
		} else {
			contentView.setImageViewBitmap(R.id.imgVwArt, lIcon);
			contentView.setImageViewResource(R.id.btnPlayerPlayStop, (isPlaying ? R.drawable.stop_button : R.drawable.play_button));
			contentView.setTextViewText(R.id.txtVwTitle, messageTitle);
			contentView.setTextViewText(R.id.txtVwText, messageText);
			contentView.setOnClickPendingIntent(R.id.btnPlayerPlayStop, pendingIntent);

			contentViewExpanded.setImageViewBitmap(R.id.imgVwArt, lIcon);
			contentViewExpanded.setImageViewResource(R.id.btnPlayerPlayStop, (isPlaying ? R.drawable.stop_button : R.drawable.play_button));
			contentViewExpanded.setTextViewText(R.id.txtVwTitle, messageTitle);
			contentViewExpanded.setTextViewText(R.id.txtVwText, messageText);
			contentViewExpanded.setOnClickPendingIntent(R.id.btnPlayerPlayStop, pendingIntent);
		}


		notification = builder.build();
		notification.contentView = contentView;
		// The expanded layout is attached only from Jelly Bean on, so older releases show only the
		// collapsed view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification.bigContentView = contentViewExpanded;
		}

		// startForeground is posted to the main thread, so the notification appears after this
		// method returns. The field notification is read when the Runnable runs, so a later call
		// made before that can replace what gets shown.
		uiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				thisService.startForeground(id, notification);
			}
		});
	}

	@Deprecated
	private void standardNotification(int id, int icon, Bitmap largeImage, String tickerText, String messageTitle, String messageText, boolean isPlaying, boolean isPaused, boolean isOnGoing) {
		final long when = System.currentTimeMillis();
		this.icon = icon;

		notificationManager.cancel(id);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			Notification.MediaStyle style = new Notification.MediaStyle();

			//This is the base size for a notification, that can't be changed once set
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f, thisService.getResources().getDisplayMetrics());

			Bitmap lIcon;
			if (largeImage == null) {
				lIcon = scaleImage(getBitmapFromRes(icon), (int) px, (int) px);
			} else {
				lIcon = scaleImage(largeImage, (int) px, (int) px);
			}

			Notification.Builder builder = new Notification.Builder(thisService)
					.setContentIntent(contentIntent)
					.setTicker(tickerText)
					.setSmallIcon(icon)
					.setLargeIcon(lIcon)
					.setContentTitle(messageTitle)
					.setContentText(messageText)
					.setAutoCancel(false)
					.setOngoing(isOnGoing)
					.setLocalOnly(true)
					.setStyle(style)
					.setShowWhen(false)
					.setWhen(when);

			if (subText != null) {
				builder.setSubText(subText);
			}

			if (onDemand) {

				if (mediaButtonConfig == null) {
					// The compact view index 0 refers to this single action.
					builder.addAction((isPlaying && !isPaused ? R.drawable.pause : R.drawable.play),
							"Play/Pause",
							PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND", null, thisService, thisService.getClass()), 0));
					style.setShowActionsInCompactView(0);
				} else {
					// PAUSE_ONDEMAND is added only when not paused and PLAY only when paused, so
					// at most one of the pair appears. Compact view indexes from the config count
					// every listed button, so skipping one can shift which buttons they point at.
					for (MediaButtonItem button : mediaButtonConfig.getButtons()) {
						if (button.getAction().equals(".action.PAUSE_ONDEMAND")) {
							if (!isPaused) {
								builder.addAction(button.getImageResourceId(),
										button.getName(),
										PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + button.getAction(), null, thisService, thisService.getClass()), 0));
							}
						} else if (button.getAction().equals(".action.PLAY")) {
							if (isPaused) {
								builder.addAction(button.getImageResourceId(),
										button.getName(),
										PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + button.getAction(), null, thisService, thisService.getClass()), 0));
							}
						} else {
							builder.addAction(button.getImageResourceId(),
									button.getName(),
									PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + button.getAction(), null, thisService, thisService.getClass()), 0));
						}
					}
					// The indexes must refer to actions that were actually added, given the
					// filtering above.
					style.setShowActionsInCompactView(mediaButtonConfig.getCompactViewButtonIndexes());
				}
			} else {

				if (mediaButtonConfig == null) {
					builder.addAction((isPlaying ? R.drawable.stop : R.drawable.play),
							"Stop",
							PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + (isPlaying ? ".action.STOP" : ".action.PLAY"), null, thisService, thisService.getClass()), 0));
					style.setShowActionsInCompactView(0);
				} else {
					for (MediaButtonItem button : mediaButtonConfig.getButtons()) {
						builder.addAction(button.getImageResourceId(),
								button.getName(),
								PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + button.getAction(), null, thisService, thisService.getClass()), 0));
						// This call is replaced by the one after the loop, which sets the final
						// compact view indexes.
						style.setShowActionsInCompactView(0);
					}
					style.setShowActionsInCompactView(mediaButtonConfig.getCompactViewButtonIndexes());
				}
			}

			notification = builder.build();

		} else {

			// Before Lollipop the large icon is scaled to 48dp rather than 72dp.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, thisService.getResources().getDisplayMetrics());

			Bitmap lIcon;
			if (largeImage == null) {
				lIcon = scaleImage(getBitmapFromRes(icon), (int) px, (int) px);
			} else {
				lIcon = scaleImage(largeImage, (int) px, (int) px);
			}
			android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(thisService);
			builder.setContentIntent(contentIntent);
			builder.setTicker(tickerText);
			builder.setContentTitle(messageTitle);
			builder.setContentText(messageText);
			builder.setSmallIcon(icon);
			builder.setLargeIcon(lIcon);
			builder.setAutoCancel(false);
			builder.setOngoing(isOnGoing);
			builder.setLocalOnly(true);
			builder.setWhen(when);

			if (onDemand) {
				builder.addAction(R.drawable.play_pause,
						"Play/Pause",
						PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND", null, thisService, thisService.getClass()), 0));
			} else {
				builder.addAction((isPlaying ? R.drawable.stop : R.drawable.play),
						"Stop",
						PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + (isPlaying ? ".action.STOP" : ".action.PLAY"), null, thisService, thisService.getClass()), 0));
			}
			notification = builder.build();
		}

		uiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Failures of startForeground are only logged here, while the custom path has no
				// such guard and lets them propagate.
				try {
					thisService.startForeground(id, notification);
				} catch (RuntimeException e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Decodes an image resource into a Bitmap
	 *
	 * @param res int The resource id of the image
	 * @return Bitmap The decoded image, or null if it could not be decoded
	 */
	public Bitmap getBitmapFromRes(int res) {

		// These options allow the bitmap to be allocated a different amount of  memory
		BitmapFactory.Options bfOption = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. The scaled copy made later
		// is ARGB_8888 anyway.
		bfOption.inPreferredConfig = Bitmap.Config.RGB_565;
		bfOption.inPurgeable = true; // Tell the OS this image can be dumped if needed
		bfOption.inSampleSize = 1; // when set to 1, the image size is 100%

		Bitmap stationLogo = null;

		try {
			stationLogo = BitmapFactory.decodeResource(thisService.getResources(), res, bfOption);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stationLogo;
	}

	/**
	 * Method that scales an image to a specific size and scaling type for proportions
	 * For use with images that must constrain proportions
	 *
	 * @param original The original image as a Bitmap
	 * @param toWidth  int values in pixels for the width
	 * @param toHeight int values in pixels for the height
	 * @return The image as a Bitmap
	 */
	private Bitmap scaleImage(Bitmap original, int toWidth, int toHeight) {
		Bitmap background = null;
		try {
			background = Bitmap.createBitmap(toWidth, toHeight, Bitmap.Config.ARGB_8888);

			float originalWidth = original.getWidth();
			float originalHeight = original.getHeight();

			Canvas canvas = new Canvas(background);

			// The scale fits the width only. The image is centred vertically and may spill over or
			// leave bands. For example, a 200x100 source scaled to 144x144 gives scale 0.72 and a
			// height of 72, so yTranslation is (144-72)/2 = 36.
			float scale = toWidth / originalWidth;

			float xTranslation = 0.0f;
			float yTranslation = (toHeight - originalHeight * scale) / 2.0f;

			Matrix transformation = new Matrix();
			transformation.postTranslate(xTranslation, yTranslation);
			// preScale runs before the translation, so the source is scaled first and then moved
			// by the unscaled offset.
			transformation.preScale(scale, scale);

			Paint paint = new Paint();
			paint.setFilterBitmap(true);

			canvas.drawBitmap(original, transformation, paint);
		} catch (Exception e) {
			background = null;
		}

		return background;
	}

	@Override
	public void updateNotification(int id, int icon, Bitmap largeImage, String tickerText, String messageTitle, String messageText, boolean isPlaying, boolean isPaused) {
		this.notificationId = id;
		this.icon = icon;
		this.largeImage = largeImage;
		this.tickerText = tickerText;
		this.messageTitle = messageTitle;
		this.messageText = messageText;
		this.isPlaying = isPlaying;
		this.isPaused = isPaused;
		createNotification(id, icon, largeImage, tickerText, messageTitle, messageText, isPlaying, isPaused, true);
	}

	@Override
	public void updateNotification(int id, int icon, Bitmap largeImage, String tickerText, String messageTitle, String messageText, String subText, boolean isPlaying, boolean isPaused) {
		this.notificationId = id;
		this.icon = icon;
		this.largeImage = largeImage;
		this.tickerText = tickerText;
		this.messageTitle = messageTitle;
		this.messageText = messageText;
		this.subText = subText;
		this.isPlaying = isPlaying;
		this.isPaused = isPaused;
		createNotification(id, icon, largeImage, tickerText, messageTitle, messageText, isPlaying, isPaused, true);
	}

	@Override
	public void updateNotification(int id, int icon, Bitmap largeImage, String tickerText, String messageTitle, String messageText, boolean isPlaying, boolean isPaused, boolean isOnGoing) {

		this.notificationId = id;
		this.icon = icon;
		this.largeImage = largeImage;
		this.tickerText = tickerText;
		this.messageTitle = messageTitle;
		this.messageText = messageText;
		// This overload clears subText, unlike the overloads that take no subText argument.
		this.subText = null;
		this.isPlaying = isPlaying;
		this.isPaused = isPaused;
		createNotification(id, icon, largeImage, tickerText, messageTitle, messageText, isPlaying, isPaused, isOnGoing);
	}

	@Override
	public void updateNotification(int id, int icon, Bitmap largeImage, String tickerText, String messageTitle, String messageText, String subText, boolean isPlaying, boolean isPaused, boolean isOnGoing) {

		this.notificationId = id;
		this.icon = icon;
		this.largeImage = largeImage;
		this.tickerText = tickerText;
		this.messageTitle = messageTitle;
		this.messageText = messageText;
		this.subText = subText;
		this.isPlaying = isPlaying;
		this.isPaused = isPaused;
		createNotification(id, icon, largeImage, tickerText, messageTitle, messageText, isPlaying, isPaused, isOnGoing);
	}

	@Override
	public boolean isShowing() {
		return isShowing;
	}

	@Override
	public void setTickerText(String text) {
		tickerText = text;
	}

	@Override
	public void cancel(int id) {
		// stopForeground(true) removes whichever notification is in the foreground. The id
		// argument is not used. A startForeground still waiting on the UI thread is dropped first.
		uiThreadHandler.removeCallbacksAndMessages(null);
		thisService.stopForeground(true);
		isShowing = false;
	}

	/**
	 * These flags are only stored and are read nowhere in this class.
	 */
	public void showControls(boolean rwd, boolean fwd, boolean stop, boolean prev, boolean next, boolean rwdOff, boolean fwdOff, boolean prevOff, boolean nextOff) {
		showSkipRwd = rwd;
		showSkipFwd = fwd;
		showStop = stop;
		showPrev = prev;
		showNext = next;
		showSkipRwdOff = rwdOff;
		showSkipFwdOff = fwdOff;
		showPrevOff = prevOff;
		showNextOff = nextOff;
	}

}
