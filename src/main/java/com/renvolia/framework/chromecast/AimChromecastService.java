/*
 * A bound Android audio service that passes notification and media-button actions to a client
 * listener and keeps one media notification current. Binding registers the service for audio
 * events and hands back a binder that exposes it. Each start intent's action is matched and
 * forwarded to the listener; on API 21+ it is also sent to a MediaSession whose callbacks refresh
 * the notification. The icon, large image and two text lines are kept in fields, so each update
 * overload changes some of them and re-sends them all, but only after an init method has built the
 * notification and a listener is set. An IDLE audio event can cancel the notification.
 */
package com.renvolia.framework.chromecast;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.AudioService;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.StreamingApplication;
import com.renvolia.framework.utils.BitmapCacheManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AimChromecastService extends AudioService implements AudioEventListener{

	// Tag for this class
	private static final String TAG = AimChromecastService.class.getSimpleName();
	
	/**
	 * Read on the STOP action: when true, that action clears cancelNotificationOnStop, so the
	 * following IDLE event leaves the notification shown.
	 */
	public static boolean useNewNotificationBehaviour = false;
	/**
	 * Every update and the cancel use this id, so cancel removes the same notification the updates
	 * post.
	 */
	protected static final int NOTIFICATION_ID = 12345678;

	/**
	 * Checked in audioEventReceived; set by the setter and overwritten by every STOP action.
	 */
	private boolean cancelNotificationOnStop;

	/** Binder */
	private IBinder mBinder = new ChromecastBinder();
	
	/**
	 * Must be set before any init method runs; without it notify stays as it was, null at first,
	 * and every update is skipped.
	 */
	private AimPlayerNotification.Builder notificationBuilder;
	private AimPlayerNotificationProtocol notify;

	/**
	 * The first config is used by the initNotification methods, the second by the
	 * initNotificationOnDemand methods.
	 */
	private MediaButtonConfig mediaButtonConfig, mediaButtonOnDemandConfig;
	
	/** Bitmaps to display in notification */
	private Bitmap notificationLargeImage;
	/**
	 * Kept so an overload that passes only some parts can re-send the rest as last stored.
	 */
	private int notificationSmallImageId;
	
	/** Text to display in notification */
	private String notificationLine1;
	private String notificationLine2;

	/** Chromecast service listener for callbacks */
	private AimChromecastServiceInterface listener;
	
	/**
	 * Assigned in onCreate, which Android runs before any bind or start command reaches the
	 * URL-based update overloads.
	 */
	private BitmapCacheManager bitmapCacheManager;
	
	public void setCancelNotificationOnStop(boolean cancelNotificationOnStop) {
		this.cancelNotificationOnStop = cancelNotificationOnStop;
	}

	/**
	 * Until a listener is set, start intents do nothing and every notification update is skipped.
	 */
	public void setListener(AimChromecastServiceInterface listener) {
    	this.listener = listener;
    }

	/** This is a stub to enforce how client implements the service  */
	public interface AimChromecastServiceInterface{
		void play();
		void stop();
		void pauseResumeOnDemand();
		void next();
		void previous();
		/**
		 * Read on each notification push to pass the play and pause state.
		 */
		boolean isPlaying();
		boolean isPaused();
		boolean isConnected();
		void forward();
		void rewind();
		/**
		 * Called from onTaskRemoved before the service stops itself.
		 */
		void cleanUp(); 
	}
	
	@Nullable
	@Override
	public IBinder onBind(Intent intent) {

		// Registers this service so IDLE events reach audioEventReceived.
		AimChromecast.getInstance().addAudioEventListener(this);
		
		return mBinder;
	}
	
    /**
     * getService has package access, so only classes in this package can get the service from the
     * binder.
     */
    public class ChromecastBinder extends Binder { 
    	AimChromecastService getService() { 
            return AimChromecastService.this; 
        } 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		bitmapCacheManager = BitmapCacheManager.getInstance();
	}

	@Override
	public int onStartCommand(Intent i, int flagId, int startId) {
		Log.d(TAG, "onStartCommand()");

		/*
		 * check if intent is null, if the service has killed and system has started it, 
		 * intent is null we can't do anything
		 */
		if(i != null) {
			// Check that we have a listener (if not the service isn't bound) 
			if(listener != null) {
				/*
				 * Build mediaSession and mediaController
				 */
				if (mSession == null && Build.VERSION.SDK_INT >= 21) initMediaSessions();
				// Check for action
				final String action=i.getAction();
				// Check for action from old notification controls and foward onto listener
				if(action != null && listener != null) {
					// Actions are the runtime class's package name plus a suffix, e.g.
					// "com.renvolia.framework.chromecast.action.PLAY"; because getClass is used, a
					// subclass in another package would expect its own package name. Matching here
					// is case-sensitive, unlike handleMediaSessionControls.
					if (action.equals(this.getClass().getPackage().getName() + ".action.PLAY")) {
						Log.d(TAG, "ACTION_PLAY");
						listener.play();
					}
					else if (action.equals(this.getClass().getPackage().getName() + ".action.STOP")) {
						Log.d(TAG, "ACTION_STOP");
						// The flag set after this decides whether the IDLE event that follows the
						// stop cancels the notification.
						listener.stop();
						/* Always cancel notification onStop
						 * unless new notification behaviour is on
						 */
						cancelNotificationOnStop = !AimChromecastService.useNewNotificationBehaviour;
					}
					else if (action.equals(this.getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND")) {
						// PAUSE_ONDEMAND and PLAY_PAUSE both go to pauseResumeOnDemand.
						Log.d(TAG, "ACTION_PAUSE");
						listener.pauseResumeOnDemand();
					}
					else if (action.equals(this.getClass().getPackage().getName() + ".action.PLAY_PAUSE")) {
						Log.d(TAG, "ACTION_PLAY_PAUSE");
						listener.pauseResumeOnDemand();
					}
					else if (action.equals(this.getClass().getPackage().getName() + ".action.NEXT")) {
						Log.d(TAG, "ACTION_NEXT");
						listener.next();
					}
					else if (action.equals(this.getClass().getPackage().getName() + ".action.PREVIOUS")) {
						Log.d(TAG, "ACTION_PREVIOUS");
						listener.previous();
					}
					else if (action.equals(this.getClass().getPackage().getName() + ".action.FORWARD")) {
						Log.d(TAG, "ACTION_FORWARD");
						listener.forward();
					}
					else if (action.equals(this.getClass().getPackage().getName() + ".action.REWIND")) {
						Log.d(TAG, "ACTION_REWIND");
						listener.rewind();
					}
				}
				// The same intent also drives the session controller, so PLAY, NEXT, PREVIOUS and
				// STOP reach both the listener and the session callbacks.
				if (Build.VERSION.SDK_INT >= 21) {
					handleMediaSessionControls(i);
				}
			} 
		}
		// We don't want the system to start the service automatically, we're handling it all ourselves!
		return AudioService.START_NOT_STICKY;
	}

	/** API 21 Media control session*/
	private MediaSession mSession;
	/**
	 * Built on the session's token, so transport calls made on it arrive in the callback set
	 * below.
	 */
	private MediaController mController;
	@TargetApi(21)
	private void initMediaSessions() {
		// Run from onStartCommand only while mSession is null, so one session is made per service
		// instance.
		mSession = new MediaSession(getApplicationContext(), "simple player session");
		mController = new MediaController(getApplicationContext(), mSession.getSessionToken());
		// Play, pause, skip, fast-forward and rewind only refresh the notification; the listener
		// does the playback work. The stop, seek and rating callbacks do no more than the
		// superclass.
		mSession.setCallback(new MediaSession.Callback(){
			@Override
			public void onPlay() {
				super.onPlay();
				Log.d(TAG, "onPlay");
				updateNotification();
			}
			
			@Override
			public void onPause() {
				super.onPause();
				Log.d(TAG, "onPause");
				updateNotification();
			}
			
			@Override
			public void onSkipToNext() {
				super.onSkipToNext();
				Log.d(TAG, "onSkipToNext");
				updateNotification();
			}
			
			@Override
			public void onSkipToPrevious() {
				super.onSkipToPrevious();
				Log.d(TAG, "onSkipToPrevious");
				updateNotification();
			}
			
			@Override
			public void onFastForward() {
				super.onFastForward();
				Log.d(TAG, "onFastForward");
				updateNotification();
			}
			
			@Override
			public void onRewind() {
				super.onRewind();
				Log.d(TAG, "onRewind");
				updateNotification();
			}
			
			@Override
			public void onStop() {
				super.onStop();
				Log.d(TAG, "onStop");
			}
			
			@Override
			public void onSeekTo(long pos) {
				super.onSeekTo(pos);
			}
			
			@Override
			public void onSetRating(Rating rating) {
				super.onSetRating(rating);
			}
		});
	}
	

	/** API 21 Handle the media session controls */
	@TargetApi(21)
	private void handleMediaSessionControls(Intent i) {
		// Only PLAY, PREVIOUS, NEXT, STOP and PLAY_PAUSE map to transport calls; FORWARD, REWIND
		// and PAUSE_ONDEMAND reach only the listener.
		if(i != null && i.getAction() != null) {
			// We have a media button intent
			final String action=i.getAction();
			if(action.equalsIgnoreCase(this.getClass().getPackage().getName() + ".action.PLAY")) {
				mController.getTransportControls().play();
			} else if (action.equalsIgnoreCase(this.getClass().getPackage().getName() + ".action.PREVIOUS")) {
				mController.getTransportControls().skipToPrevious();
			} else if (action.equalsIgnoreCase(this.getClass().getPackage().getName() + ".action.NEXT")) {
				mController.getTransportControls().skipToNext();
			} else if (action.equalsIgnoreCase(this.getClass().getPackage().getName() + ".action.STOP")) {
				mController.getTransportControls().stop();
			} else if (action.equalsIgnoreCase(this.getClass().getPackage().getName() + ".action.PLAY_PAUSE") && listener != null) {
				if(listener.isPlaying()) {
					mController.getTransportControls().play();
				} else {
					mController.getTransportControls().pause();
				}
			}
		}
	}

	/**
	 * Null until an init method has built the notification.
	 */
	public AimPlayerNotificationProtocol getNotification() {
		return notify;
	}
	
	public void setNotificationBuilder(AimPlayerNotification.Builder notificationBuilder) {
		this.notificationBuilder = notificationBuilder;
	}
	
	/**
	 * Each overload stores its arguments and then pushes the whole cached state with a null alert;
	 * only the five-argument overload passes an alert.
	 */
	public void updateNotification(String line1) {
		this.notificationLine1 = line1;
		if(notify != null && listener != null) 
			notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, listener.isPlaying(), listener.isPaused());
	}

	public void updateNotification(int icon, Bitmap logo) {
		this.notificationSmallImageId = icon;
		this.notificationLargeImage   = logo;
		
		if(notify != null && listener != null)
			notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, listener.isPlaying(), listener.isPaused());
	}

	public void updateNotification(int icon, Bitmap logo, String line1, String line2) {
		this.notificationSmallImageId = icon;
		this.notificationLargeImage   = logo;
		this.notificationLine1 = line1;
		this.notificationLine2 = line2;
		if(notify != null && listener != null)
			notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, listener.isPlaying(), listener.isPaused());
	}

	public void updateNotification(int icon, String logoUrl, String line1, String line2) {
		this.notificationSmallImageId = icon;
		this.notificationLine1 = line1;
		this.notificationLine2 = line2;
		// On a cache hit the notification is pushed with the image at once. On a miss the download
		// task pushes the notification itself when it finishes.
		Bitmap image=bitmapCacheManager.getBitmapFromMemCache(logoUrl);
		if(image != null)
			updateNotification(image);
		else {
			SetNotificationLargeBitmapFromUrlTask task = new SetNotificationLargeBitmapFromUrlTask();
			task.execute(logoUrl); // bitmap will be cached after download
		}
	}

	public void updateNotification(int icon, Bitmap logo, String line1, String line2, String alert) {
		this.notificationSmallImageId = icon;
		this.notificationLargeImage   = logo;
		this.notificationLine1 = line1;
		this.notificationLine2 = line2;
		if(notify != null && listener != null)
			notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, alert, notificationLine1, notificationLine2, listener.isPlaying(), listener.isPaused());
	}

	/**
	 * Like the four-argument URL overload, but leaves both text lines as stored.
	 */
	public void updateNotification(int icon, String logoUrl) {
		this.notificationSmallImageId = icon;
		Bitmap image=bitmapCacheManager.getBitmapFromMemCache(logoUrl);
		if(image != null)
			updateNotification(image);
		else {
			SetNotificationLargeBitmapFromUrlTask task = new SetNotificationLargeBitmapFromUrlTask();
			task.execute(logoUrl); // bitmap will be cached after download
		}
	}

	public void updateNotification(Bitmap logo) {
		this.notificationLargeImage   = logo;
		if(notify != null && listener != null)
			notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, listener.isPlaying(), listener.isPaused());
	}
	
	public void updateNotification() {
		if(notify != null && listener != null)
			notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, listener.isPlaying(), listener.isPaused());
	}
	
	/**
	 * doInBackground runs off the main thread; onPostExecute runs on the main thread and pushes
	 * the result through updateNotification(Bitmap), so a failed download passes null and clears
	 * the stored large image.
	 */
	class SetNotificationLargeBitmapFromUrlTask extends AsyncTask<String, Void, Bitmap> {
		public SetNotificationLargeBitmapFromUrlTask() {}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap logo=null;
			try {
				URL url=new URL(params[0]);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				// decodeStream gives null for data it cannot decode, and only a non-null image is
				// cached under the URL.
				logo=BitmapFactory.decodeStream(input);
				// cache the logo
				if(logo != null) bitmapCacheManager.addBitmapToMemoryCache(params[0],logo);
			} catch (IOException e) {
			} catch(Error e) {
				// An Error thrown while loading, such as running out of memory, is caught, a
				// collection is requested and null is returned.
				System.gc();
			}
			return logo;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			updateNotification(result);
		}
	}
	
	/**
	 * Each init call replaces notify with a fresh build bound to this service and rootClass.
	 */
	public void initNotification(Class rootClass, String streamName, Object extra) {
		if(notificationBuilder != null) {
			notify = notificationBuilder.setService(this).setMediaButtonConfig(mediaButtonConfig)
					.build(
							this,
							rootClass
							);
		}
	}

	public void addMediaButtons(MediaButtonConfig mediaButtonConfig) {
		this.mediaButtonConfig = mediaButtonConfig;
	}

	public void addOnDemandMediaButtons(MediaButtonConfig mediaButtonConfig) {
		this.mediaButtonOnDemandConfig = mediaButtonConfig;
	}

	public void initNotificationOnDemand(Class rootClass, String streamName, Object extra) {
		if(notificationBuilder != null) {
			notify = notificationBuilder.setService(this).setMediaButtonConfig(mediaButtonOnDemandConfig)
					.build(
							this,
							rootClass
					);
			// On-demand builds use the on-demand button config and are marked as on demand after
			// building.
			notify.setOnDemand(true);
		}
	}

	/**
	 * The flag here goes only to the builder; the STOP action reads the static field instead.
	 */
	public void initNotification(Class rootClass, String streamName, Object extra, boolean useNewNotificationBehaviour) {
		if(notificationBuilder != null) {
			notify = notificationBuilder.setService(this).setMediaButtonConfig(mediaButtonConfig)
					.setUseNewNotificationBehaviour(useNewNotificationBehaviour)
					.build(
							this,
							rootClass
							);
		}
	}

	public void initNotificationOnDemand(Class rootClass, String streamName, Object extra, boolean useNewNotificationBehaviour) {
		if(notificationBuilder != null) {
			notify = notificationBuilder.setService(this).setMediaButtonConfig(mediaButtonOnDemandConfig)
					.setUseNewNotificationBehaviour(useNewNotificationBehaviour)
					.build(
							this,
							rootClass
					);
			notify.setOnDemand(true);
		}
	}

	/**
	 * Sets the ticker text before showing; does nothing before an init method has run.
	 */
	public void showNotification(String alert) {
		if (notify!=null)  {
			notify.setTickerText(alert);
			notify.showNotification();
		}
	}

	public void cancelNotification() {
		if(notify != null)
			notify.cancel(NOTIFICATION_ID);
	}

	// Handles stopping
	@Override
	public void audioEventReceived(AudioEvent evt) {
		// Cancels only when both the player is IDLE and the flag is set.
		if(evt.state == StreamingApplication.PlayerState.IDLE && cancelNotificationOnStop) {
			cancelNotification();// Not the new behaviour
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Clean up stream and service
		if (listener != null) listener.cleanUp();
		// The listener cleans up the stream before the service asks to stop itself.
		stopSelf();// Stop service
		super.onTaskRemoved(rootIntent);
	}
}
