/*
 * Wraps the Cast companion library's VideoCastManager in a singleton that finds Cast routes, loads
 * live or on-demand media on the receiver and reports playback state back to the app. initialise
 * must run first: it creates the manager, registers route and cast callbacks, and starts and binds
 * a notification service. Receiver status flows through updatePlayerStatus into
 * updateAndPostState, which posts to a main-thread handler that informs the live or on-demand
 * listener and fires audio events. Connection changes reach Observable observers as
 * ConnectionState values. An on-demand playlist with index, loop and played-skip rules drives
 * castOnDemand, next and previous, and a timer records progress.
 */
package com.renvolia.framework.chromecast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.renvolia.framework.R;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.player.AudioEvent;
import com.renvolia.framework.player.AudioEvent.AudioType;
import com.renvolia.framework.player.AudioEventListener;
import com.renvolia.framework.player.AudioServiceListener;
import com.renvolia.framework.player.MediaButtonConfig;
import com.renvolia.framework.player.OnDemandInfo;
import com.renvolia.framework.player.OnDemandInfoManager;
import com.renvolia.framework.player.OnDemandItem;
import com.renvolia.framework.player.StreamingApplication.PlayerState;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Observers receive DETECTED, CONNECTED or DISCONNECTED as the notifyObservers argument; each
 * notification is preceded by setChanged, without which Observable would drop it.
 */
public class AimChromecast extends Observable implements AimChromecastService.AimChromecastServiceInterface {

	private final static String TAG = AimChromecast.class.getSimpleName();

	private Context context;
	private VideoCastManager mCastManager;
	private AimCastConsumer mCastConsumer;
	private MediaRouter mMediaRouter;
	/**
	 * Last state posted by updateAndPostState; it is written only while connected, and the
	 * progress task reads it to skip work during buffering.
	 */
	private PlayerState mPlaybackState;
	/**
	 * Holds the timer running UpdateProgressTask; a cancelled Timer cannot be rescheduled, so
	 * restartTrickplayTimer creates a new one each time.
	 */
	private Timer mProgresssTimer;
	/**
	 * Media most recently requested or reported; cast may swap in a resolved playlist entry, and
	 * metadata updates overwrite it with the receiver's media info. isLive and progress saving
	 * read it.
	 */
	private MediaInfo mSelectedMedia;
	private String chromecastApplicationId;
	/**
	 * Worker for the newest cast request; starting another cast kills the previous worker so only
	 * the latest request reaches loadMedia.
	 */
	private CastRunnable castRunnable;
	/**
	 * Set just before loadMedia so the IDLE status reported while new media loads is not posted to
	 * listeners; cleared when BUFFERING, PLAYING or PAUSED arrives, or on disconnect.
	 */
	private boolean streamIsStarting;
	
	/**
	 * Keeps stop from sending repeated pause requests; cleared when the receiver reports IDLE or
	 * playbackComplete runs.
	 */
	private boolean isStopping;
	
	private ConnectionState connectionState = ConnectionState.DISCONNECTED;
	
	public static enum ConnectionState {
		DETECTED, CONNECTED, DISCONNECTED
	};

	/**
	 * Lazily created by getInstance; the service connection also registers this same instance as
	 * the service's listener.
	 */
	private static AimChromecast instance = null;
	
	/**
	 * Copy-on-write so the main-thread handler can iterate while other threads add or remove
	 * listeners.
	 */
	private final CopyOnWriteArrayList<AudioEventListener> listeners = new CopyOnWriteArrayList<AudioEventListener>();
	
	/**
	 * Receives state for live streams; initialise also uses the same object as the Context.
	 */
	private AudioServiceListener listener;

	/**
	 * Receives state and progress percent for non-live media.
	 */
	private ChromecastOnDemandListener odListener;
	/**
	 * True between device connect and application connect; cast uses it to show a getting-ready
	 * toast instead of an error when NoConnectionException occurs.
	 */
	private boolean gettingReady = false;
	private ArrayList<OnDemandItem> playlist = null;
	/**
	 * Index into playlist of the current on-demand item; castOnDemand reads it, next and previous
	 * move it.
	 */
	private int playlistIdx = 0;
	public boolean initialised = false;
	private boolean loop = false;
	
	public OnDemandInfoManager infoManager;
	private AimPlayerNotification.Builder notificationBuilder;
	private boolean mServiceBound;
	private AimChromecastService mChromecastService;
	private Handler mHandler;
	private MediaButtonConfig mediaButtonConfig;
	private MediaButtonConfig mediaButtonOnDemandConfig;
	
	/**
	 * With ignorePlayed on, next and previous skip items whose saved position is at least
	 * playedPercent of their duration.
	 */
	private boolean ignorePlayed = false;
	private int playedPercent = 90;
	/**
	 * Defaults: forward jumps 300,000 ms (five minutes), rewind 15,000 ms.
	 */
	private int forwardSeekDuration = 5 * 60 * 1000;
	private int rewindSeekDuration = 15 * 1000;

	/**
	 * The saved route id and connected flag let onRouteAdded reselect the last route when it
	 * reappears after a restart.
	 */
	private static final String KEY_LAST_SELECTED_ROUTE = "last_selected_route";
	private static final String KEY_CONNECTED = "connected";
	/**
	 * Metadata key under which castOnDemand stores the item id; the progress task reads it back to
	 * key saved progress.
	 */
	public static final String KEY_MEDIA_ID = "media_id";
	/**
	 * Static so every StateUpdateHandler shares it; a new handler is made for each post, so an
	 * instance field could not suppress repeated events.
	 */
	private static PlayerState lastState;

	protected AimChromecast() {
	}
	
	public void setMediaButtonConfig(MediaButtonConfig mediaButtonConfig) {
		this.mediaButtonConfig = mediaButtonConfig;
	}

	public void setMediaButtonOnDemandConfig(MediaButtonConfig mediaButtonOnDemandConfig) {
		this.mediaButtonOnDemandConfig = mediaButtonOnDemandConfig;
	}

	/**
	 * Each notification method forwards only when the service is bound; calls made before
	 * onServiceConnected are dropped.
	 */
	public void updateNotification(String onDemandTitle) {
		if (mServiceBound) {
			mChromecastService.updateNotification(onDemandTitle);
		}
	}

	public void updateNotification(int imageResourceId, Bitmap largeIcon) {
		if (mServiceBound) {
			mChromecastService.updateNotification(imageResourceId, largeIcon);
		}
	}

	public void updateNotification(int imageResourceId, Bitmap largeIcon, String largTitle, String largeText) {
		if (mServiceBound) {
			mChromecastService.updateNotification(imageResourceId, largeIcon, largTitle, largeText);
		}
	}

	public void updateNotification(int imageResourceId, String largeIconUrl, String largTitle, String largeText) {
		if (mServiceBound) {
			mChromecastService.updateNotification(imageResourceId, largeIconUrl, largTitle, largeText);
		}
	}

	public void updateNotification(int imageResourceId, String largeIconUrl) {
		if (mServiceBound) {
			mChromecastService.updateNotification(imageResourceId, largeIconUrl);
		}
	}

	public void updateNotification(int imageResourceId, Bitmap largeIcon, String largTitle, String largeText, String tickerText) {
		if (mServiceBound) {
			mChromecastService.updateNotification(imageResourceId, largeIcon, largTitle, largeText, tickerText);
		}
	}
	
	public void updateNotification() {
		if (mServiceBound) {
			mChromecastService.updateNotification();
		}
	}
	
	/**
	 * Returns null until the service is bound.
	 */
	public AimPlayerNotificationProtocol getNotification() {
		AimPlayerNotificationProtocol notification = null;
		if (mServiceBound) {
			notification = mChromecastService.getNotification();
		}
		return notification;
	}
	
	/**
	 * Installs the live button set before building the notification; the on-demand variants
	 * install mediaButtonOnDemandConfig instead, so the matching setter must be called first for
	 * its buttons to appear.
	 */
	public void initNotification(Class clazz, String smallTitle, Object largTitle, boolean ignoreAction) {
		if (mServiceBound) {
			mChromecastService.addMediaButtons(mediaButtonConfig);
			mChromecastService.initNotification(clazz, smallTitle, largTitle, ignoreAction);
		}
	}

	public void initNotificationOnDemand(Class clazz, String smallTitle, Object largTitle, boolean ignoreAction) {
		if (mServiceBound) {
			mChromecastService.addOnDemandMediaButtons(mediaButtonOnDemandConfig);
			mChromecastService.initNotificationOnDemand(clazz, smallTitle, largTitle, ignoreAction);
		}
	}

	public void initNotification(Class clazz, String smallTitle, Object largTitle) {
		if (mServiceBound) {
			mChromecastService.addMediaButtons(mediaButtonConfig);
			mChromecastService.initNotification(clazz, smallTitle, largTitle);
		}
	}

	public void initNotificationOnDemand(Class clazz, String smallTitle, Object largTitle) {
		if (mServiceBound) {
			mChromecastService.addOnDemandMediaButtons(mediaButtonOnDemandConfig);
			mChromecastService.initNotificationOnDemand(clazz, smallTitle, largTitle);
		}
	}

	/**
	 * Shows the notification only while the receiver reports playing; in any other state it is
	 * cancelled.
	 */
	public void showNotification(String onDemandTitle) {
		if (mServiceBound) {
			if (isPlaying()) {
				mChromecastService.showNotification(onDemandTitle);
			} else {
				cancelNotification();
			}
		}
	}

	private void cancelNotification() {
		if (mServiceBound) {
			mChromecastService.cancelNotification();
		}
	}
	
	public void hideNotification() {
		cancelNotification();
	}

	public static AimChromecast getInstance() {
		if (instance == null) {
			instance = new AimChromecast();
		}
		return instance;
	}

	public void addAudioEventListener(final AudioEventListener l) {
		listeners.add(l);
	}

	public void removeAudioEventListener(final AudioEventListener l) {
		listeners.remove(l);
	}

	public void setOnDemandListener(ChromecastOnDemandListener odListener) {
		Log.d(TAG, "setOnDemandListener(" + odListener + ")");
		this.odListener = odListener;
	}

	public ChromecastOnDemandListener getOnDemandListener() {
		Log.d(TAG, "setOnDemandListener(" + odListener + ")");
		return odListener;
	}


	/**
	 * The listener argument must also be a Context and is cast at once. A null application id
	 * falls back to a fixed default id, used for both the cast configuration and the route
	 * selector so that discovery and sessions agree. The service is started and then bound so it
	 * outlives the binding; mChromecastService is only usable after onServiceConnected runs later,
	 * so notification calls made right after this return do nothing.
	 */
	public void initialise(final AudioServiceListener<Context> context, String chromecastApplicationId, Class chromecastServiceClass) {
		this.context = (Context) context;

		infoManager = OnDemandInfoManager.getInstance(this.context);
		infoManager.openDb();
				
		notificationBuilder = new AimPlayerNotification.Builder();

		// Create CastConfiguration instance that has the desired options
		final CastConfiguration castConfigurationOptions = new CastConfiguration.Builder(chromecastApplicationId == null ? "CC1AD845" : chromecastApplicationId).enableDebug()
				.enableLockScreen().enableNotification().build();
		// Stores the argument as given, which stays null when the default id is in use.
		this.chromecastApplicationId = chromecastApplicationId;

		// Initialize VideoCastManager with first call. After this first call, it will always return the singleton instance ;)
		mCastManager = VideoCastManager.initialize(this.context, castConfigurationOptions);
		mCastConsumer = new AimCastConsumer();
		// Routes receiver callbacks into AimCastConsumer, which drives state updates and
		// connection notifications.
		mCastManager.addVideoCastConsumer(mCastConsumer);

		listener = context;
		mMediaRouter = MediaRouter.getInstance(this.context);
		// Limits discovery to receivers able to run this application id; the active-scan flag
		// makes the router search actively for such devices.
		MediaRouteSelector mMediaRouteSelector = new MediaRouteSelector.Builder()
				.addControlCategory(CastMediaControlIntent.categoryForCast(chromecastApplicationId == null ? "CC1AD845" : chromecastApplicationId)).build();
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
		
		mPlaybackState = PlayerState.IDLE;
		
		Intent svc = null;
		// A caller-supplied service class replaces AimChromecastService; onServiceConnected still
		// casts its binder to ChromecastBinder.
		if (chromecastServiceClass == null) {
			svc = new Intent(this.context, AimChromecastService.class);
		} else {
			svc = new Intent(this.context, chromecastServiceClass);
		}
		this.context.startService(svc);
		this.context.bindService(svc, mServiceConnection, Context.BIND_AUTO_CREATE);
		
		
		// Set even though service binding may still be pending.
		initialised = true;

	}
	

	/**
	 * The builder is also kept in a field so onServiceConnected can hand it over if the service is
	 * not bound yet.
	 */
	public void setNotificationBuilder(AimPlayerNotification.Builder builder) {
		this.notificationBuilder = builder;
		if (mChromecastService != null) {
			mChromecastService.setNotificationBuilder(notificationBuilder);
		}
	}


	public boolean isRouteAvailable() {
		return mCastManager == null ? false : mCastManager.isAnyRouteAvailable();
	}

	/**
	 * Does nothing unless the manager exists and is connected. The work runs on a new thread
	 * because it may resolve playlists over the network and polls with sleeps; callbacks from it
	 * reach listeners through the main-thread handler.
	 */
	public void cast(final MediaInfo mediaInfo, final boolean shouldStartPlayback, final int startPoint, final JSONObject customData) {

		if (mCastManager != null && isConnected()) {

			Log.d(TAG, "cast()");

			mSelectedMedia = mediaInfo;

			if (castRunnable != null) {
				castRunnable.kill();
			}
			// Pauses any current media so the wait loop below can see PAUSED or IDLE before
			// loading.
			stop();
			
			
			castRunnable = new CastRunnable() {
				public void run() {

					try {

						if (shouldStartPlayback) {
							// BUFFERING is posted before playlist resolution so listeners see
							// progress during network lookups.
							updateAndPostState(PlayerState.BUFFERING, "");
							
								// Playlist content, detected by the audio/x-scpls type or a .m3u
								// suffix, is resolved to stream URLs; when the resolver returns no
								// entries mSelectedMedia keeps the original playlist media.
								if (mediaInfo.getContentType().equals("audio/x-scpls") || mediaInfo.getContentId().endsWith(".m3u")) {
									GetStreamingUrl getStreamingUrl = new GetStreamingUrl(((Context)listener).getApplicationContext());
									LinkedList<String> uris = getStreamingUrl.getStreamingUrl(mediaInfo.getContentId());
									
									// Only the first resolved stream url is used
									for (String uri : uris) {
										String contentType = null;
											// Asks the stream server for its Content-Type so the
											// receiver gets the stream's own MIME type; an
											// IOException leaves it null. Stream type, metadata
											// and custom data are copied from the request.
											try {
												URL url = new URL(uri);
												URLConnection connection;
												connection = url.openConnection();
												contentType = connection.getContentType();
											} catch (IOException e) {
												e.printStackTrace();
											}

											mSelectedMedia = new MediaInfo.Builder(uri).setContentType(contentType).setStreamType(mediaInfo.getStreamType())
												.setMetadata(mediaInfo.getMetadata()).setCustomData(mediaInfo.getCustomData()).build();
											
										break;
									}
								}

							// Polls every 250 ms until the receiver is paused or idle, or until
							// this worker is killed by a newer cast or cleanUp.
							while (mCastManager.getPlaybackStatus() != MediaStatus.PLAYER_STATE_PAUSED && mCastManager.getPlaybackStatus() != MediaStatus.PLAYER_STATE_IDLE
									&& isAlive()) {
								Log.d(TAG, "Waiting for idle state before cast...");
								Thread.sleep(250);
							}
							// Checked again so a worker killed during the wait never loads media.
							if (isAlive()) {
								streamIsStarting = true;
								// Loads with autoplay on, starting at startPoint milliseconds.
								mCastManager.loadMedia(mSelectedMedia, true, startPoint, customData);
							}
						} else {
							// Without shouldStartPlayback nothing is loaded; state is reconciled
							// to PLAYING if the receiver is already playing, otherwise STOPPED.
							if (mCastManager.isRemoteMediaPlaying()) {
								updateAndPostState(PlayerState.PLAYING, "");
							} else {
								playbackComplete();
							}
						}
					} catch (final NoConnectionException e) {
						e.printStackTrace();
						// A device connected but application not yet launched gets a toast;
						// otherwise an error state is posted. Both paths end in STOPPED through
						// playbackComplete.
						if (gettingReady) {
							toastMessage(R.string.chromecast_getting_ready);
						} else {
							onCastFailed(R.string.chromecast_no_connection);
						}
						playbackComplete();
					} catch (final Exception e) {
						e.printStackTrace();
						onCastFailed(R.string.chromecast_unknown_exception);
						playbackComplete();
					}
				}
			};
			new Thread(castRunnable).start();

		}

	}

	/**
	 * Builds MediaInfo from the playlist item at playlistIdx: hqUrl as content, buffered stream
	 * type, id under KEY_MEDIA_ID, title, description as subtitle and an image when present. A
	 * playlist must have been set first.
	 */
	public void castOnDemand(final boolean shouldStartPlayback, final int startPoint, final JSONObject customData) {

		if (mCastManager != null && isConnected()) {

			Log.d(TAG, "castOnDemand()");

			final OnDemandItem item = playlist.get(playlistIdx);

			MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
			mediaMetadata.putString(KEY_MEDIA_ID, item.id);
			mediaMetadata.putString(MediaMetadata.KEY_TITLE, item.title);
			mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, item.description);

			if (item.imageUrl != null) {
				mediaMetadata.addImage(new WebImage(Uri.parse(item.imageUrl)));
			}

			final MediaInfo mediaInfo = new MediaInfo.Builder(item.hqUrl).setContentType(generateChromcastMimeType(item.mimeType)).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
					.setMetadata(mediaMetadata).build();

			cast(mediaInfo, shouldStartPlayback, startPoint, customData);

		}

	}

	/**
	 * Null becomes an empty string; any type containing x-mpegurl in any case, such as
	 * audio/X-MPEGURL, becomes application/x-mpegurl; all others pass through.
	 */
	private String generateChromcastMimeType(String mimeType) {
		if (mimeType == null) {
			mimeType = "";
		} else {
			if (mimeType.toLowerCase().contains("x-mpegurl")) {
				mimeType = "application/x-mpegurl";
			}
		}
		return mimeType;
	}

	/**
	 * Posts to the main looper because the cast worker calls this from a background thread;
	 * negative resource ids are ignored.
	 */
	private void toastMessage(final int res) {
		if (res >= 0) {
			final Runnable runnable = new Runnable() {
				public void run() {
					Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
				}
			};
			final Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.post(runnable);
		}
	}

	public void setLockScreenImageEnabled(final Boolean shouldEnable) {
		if (mCastManager != null) {
			// The caller passes enable, while the library takes a disable flag, hence the
			// inversion.
			mCastManager.setDisableLockScreenImage(!shouldEnable);
		}
	}

	private MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {

		@Override
		public void onRouteSelected(final MediaRouter router, final MediaRouter.RouteInfo route) {
		    super.onRouteSelected(router, route);
            SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Stores the id of the router's selected route for automatic reselection later.
            userPreferences.edit().putString(KEY_LAST_SELECTED_ROUTE, router.getSelectedRoute().getId()).apply();
		}

		@Override
		public void onRouteAdded(MediaRouter router, final MediaRouter.RouteInfo route) {
		    super.onRouteAdded(router, route);
            SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String lastRoute = userPreferences.getString(KEY_LAST_SELECTED_ROUTE, null);
            // Set by the consumer on application connect and cleared on disconnect, so a route is
            // reselected only if the last session ended while connected.
            boolean wasConnected = userPreferences.getBoolean(KEY_CONNECTED, false);

            // If we have a previously selected route, automatically selects the route if it exists
            if(lastRoute != null && wasConnected && route.getId().equals(lastRoute)) {
                mMediaRouter.selectRoute(route);
			}

			// Every added route notifies DETECTED, whether or not it was reselected.
			setChanged();
			notifyObservers(ConnectionState.DETECTED);
		}

	};

	public void clearOnDemandInfo() {
		if (infoManager != null) {
			infoManager.reset();
		}
	}

	public OnDemandInfo getOnDemandInfo(String id) {
		OnDemandInfo info = null;
		if (infoManager != null) {
			info = infoManager.getOnDemandInfo(id);
		}
		return info;
	}

	/**
	 * Runs on the Timer thread once per second. getOnDemandDuration yields Integer.MAX_VALUE or -1
	 * when nothing useful is available, so only positive durations are used. Example: position
	 * 30,000 of duration 120,000 gives 25 percent. Progress is saved only while playing, keyed by
	 * KEY_MEDIA_ID or, if absent, the content id. Exceptions are swallowed because one escaping
	 * run would end the Timer's thread.
	 */
	private class UpdateProgressTask extends TimerTask {
		@Override
		public void run() {
			if (mPlaybackState == PlayerState.BUFFERING || !mCastManager.isConnected()) {
				return;
			}

			int duration = getOnDemandDuration();
			if (duration > 0) {
				try {
					long currentPos = getOnDemandPosition();
					if (odListener != null) {
						odListener.setProgressPercent((int) (((float) currentPos / (float) duration) * 100));
					}

					if (infoManager != null && isPlaying()) {
						String id = mSelectedMedia.getMetadata().getString(KEY_MEDIA_ID);
						infoManager.updateOnDemandInfo(id == null ? mSelectedMedia.getContentId() : id, (int) currentPos, duration);
					}
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Live streams get no timer. The old timer is cancelled first so only one task runs; the first
	 * run comes after 100 ms, then every 1000 ms.
	 */
	private void restartTrickplayTimer() {
		if (!isLive()) {
			stopTrickplayTimer();
			mProgresssTimer = new Timer();
			mProgresssTimer.scheduleAtFixedRate(new UpdateProgressTask(), 100, 1000);
		}
	}

	/**
	 * Cancel leaves the field set; a later restart replaces it.
	 */
	private void stopTrickplayTimer() {
		if (mProgresssTimer != null) {
			mProgresssTimer.cancel();
		}
	}

	/**
	 * Toggles by receiver state: pauses when playing, otherwise plays. Live streams and unloaded
	 * media are ignored.
	 */
	public void pauseResumeOnDemand() {
		Log.d(TAG, "pauseResumeOnDemand()");
		if (isMediaLoaded() && !isLive()) {
			try {
				if (isPlaying()) {
					mCastManager.pause();
				} else {
					mCastManager.play();
				}
			} catch (TransientNetworkDisconnectionException e) {
				e.printStackTrace();
			} catch (NoConnectionException e) {
				e.printStackTrace();
			} catch (CastException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * getOnDemandNextPlaylistIdx returns -1 when there is no next item, and then nothing changes.
	 * NEXT then STOPPED are posted so listeners see the track change before castOnDemand starts
	 * the new item at position milliseconds.
	 */
	public void next(final int position) {
		Log.d(TAG, "next()");
		if (!isLive()) {
			try {
				int nextPlaylistIdx =  getOnDemandNextPlaylistIdx();
				if (nextPlaylistIdx > -1) {
					playlistIdx = nextPlaylistIdx;
					updateAndPostState(PlayerState.NEXT, "");
					updateAndPostState(PlayerState.STOPPED, "");
					castOnDemand(true, position, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void next() {
		next(0);
	}

	public void previous() {
		previous(0);
	}
	
	/**
	 * Mirrors next, using the previous index and posting PREVIOUS before STOPPED.
	 */
	public void previous(final int position) {
		Log.d(TAG, "previous()");
		if (!isLive()) {
			try {

				int previousPlaylistIdx = getOnDemandPreviousPlaylistIdx();
				if (previousPlaylistIdx > -1) {
					playlistIdx = previousPlaylistIdx;
					updateAndPostState(PlayerState.PREVIOUS, "");
					updateAndPostState(PlayerState.STOPPED, "");
					castOnDemand(true, position, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void rewind() {
		Log.d(TAG, "rewind()");
		if (isMediaLoaded() && !isLive()) {
			try {
				// Example: at 10,000 ms with a 15,000 ms rewind the result is -5,000, so no seek
				// happens; a result of exactly 0 is also skipped.
				final long newPosition = getOnDemandPosition() - rewindSeekDuration;
				if (newPosition > 0) {
					seekTo((int) newPosition);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void forward() {
		Log.d(TAG, "forward()");
		if (isMediaLoaded() && !isLive()) {
			try {
				// Example: at 100,000 ms of 350,000 ms, the target 400,000 is past the end, so the
				// next item plays instead. When duration lookup fails it returns -1, which also
				// leads to next().
				final long newPosition = getOnDemandPosition() + forwardSeekDuration;
				if (newPosition < getOnDemandDuration()) {
					seekTo((int) newPosition);
				} else {
					next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void seekTo(final int ms) {
		Log.d(TAG, "seekTo(" + ms + ")");
		// Live streams and unloaded media are not seekable; connection errors are only logged.
		if (isMediaLoaded() && !isLive()) {
			try {
				mCastManager.seek(ms);
			} catch (final TransientNetworkDisconnectionException e) {
				e.printStackTrace();
			} catch (final NoConnectionException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports IDLE for live streams or when nothing is loaded, otherwise the last posted state.
	 */
	public PlayerState getOnDemandState() {
		return isMediaLoaded() && !isLive() ? mPlaybackState : PlayerState.IDLE;
	}

	/**
	 * Integer.MAX_VALUE means no loaded on-demand media; -1 means a connection error. The long
	 * duration from the manager is narrowed to int.
	 */
	public int getOnDemandDuration() {
		int duration = Integer.MAX_VALUE;
		if (isMediaLoaded() && !isLive() && mSelectedMedia != null) {
			try {
				duration = (int) mCastManager.getMediaDuration();
			} catch (final TransientNetworkDisconnectionException e) {
				e.printStackTrace();
				duration = -1;
			} catch (final NoConnectionException e) {
				e.printStackTrace();
				duration = -1;
			}
		}
		return duration;
	}

	/**
	 * Returns 0 when nothing is loaded, for live streams and on connection errors.
	 */
	public int getOnDemandPosition() {
		int pos = 0;
		if (isMediaLoaded() && !isLive()) {
			try {
				pos = (int) mCastManager.getCurrentMediaPosition();
			} catch (final TransientNetworkDisconnectionException e) {
				e.printStackTrace();
			} catch (final NoConnectionException e) {
				e.printStackTrace();
			}
		}
		return pos;
	}

	/**
	 * Also true when connected with nothing loaded.
	 */
	public boolean isStopped() {
		return isConnected() && !isPlaying() && !isPaused();
	}
	
	public boolean isOnDemandPlaying() {
		return isLive() ? false : isPlaying();
	}

	public boolean isLivePlaying() {
		return !isLive() ? false : isPlaying();
	}
	
	/**
	 * Checks the receiver regardless of live or on-demand; false when nothing is loaded or on
	 * errors.
	 */
	public boolean isPlaying() {
		boolean playing = false;
		if (isMediaLoaded()) {
			try {
				playing = mCastManager.isRemoteMediaPlaying();
			} catch (final TransientNetworkDisconnectionException e) {
				e.printStackTrace();
			} catch (final NoConnectionException e) {
				e.printStackTrace();
			}
		}
		return playing;
	}

	/**
	 * Recasts the last selected media from position 0 with playback started.
	 */
	public void play() {
		Log.d(TAG, "play()");
		if (isConnected()) {
			if (mSelectedMedia != null) {
				cast(mSelectedMedia, true, 0, null);
			}
		}
	}
	
	/**
	 * Always false for live streams.
	 */
	public boolean isPaused() {
		boolean paused = false;
		if (isMediaLoaded() && !isLive()) {
			try {
				paused = mCastManager.isRemoteMediaPaused();
			} catch (final TransientNetworkDisconnectionException e) {
				e.printStackTrace();
			} catch (final NoConnectionException e) {
				e.printStackTrace();
			}
		}
		return paused;
	}

	/**
	 * Pauses rather than stops, so the media stays loaded on the receiver; isStopping blocks
	 * further requests until IDLE or playbackComplete clears it.
	 */
	public void stop() {
		Log.d(TAG, "stop()");
		if (isMediaLoaded() && !isStopping) {
			try {
				isStopping = true;//todo if the stop fails then isStopping will need to be false - else further stops are ignored
				mCastManager.pause();
			} catch (CastException e) {
				e.printStackTrace();
			} catch (final TransientNetworkDisconnectionException e) {
				e.printStackTrace();
			} catch (final NoConnectionException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isLive() {
		// A null selection counts as not live, so on-demand rules apply.
		return mSelectedMedia != null && MediaInfo.STREAM_TYPE_LIVE == mSelectedMedia.getStreamType();
	}
	
	/**
	 * False when disconnected or when the manager throws.
	 */
	public boolean isMediaLoaded() {
		boolean loaded = false;
		if (isConnected()) {
			try {
				loaded = mCastManager.isRemoteMediaLoaded();
			} catch (final TransientNetworkDisconnectionException e) {
				e.printStackTrace();
			} catch (final NoConnectionException e) {
				e.printStackTrace();
			}
		}
		return loaded;
	}

	public boolean isConnected() {
		return mCastManager == null ? false : mCastManager.isConnected();
	}

	/**
	 * Queries the receiver directly rather than returning mSelectedMedia; null on connection
	 * errors.
	 */
	public MediaInfo getMediaInfo() {
		MediaInfo mediaInfo = null;
		if (mCastManager != null) {
			try {
				mediaInfo = mCastManager.getRemoteMediaInformation();
			} catch (final TransientNetworkDisconnectionException e) {
				e.printStackTrace();
			} catch (final NoConnectionException e) {
				e.printStackTrace();
			}
		}
		return mediaInfo;
	}

	public void resetPlayer() {
		// Pauses first, then clears the receiver's queue with no custom data.
		stop();
		clearQueue();
	}

	public void clearQueue() {
		if (mCastManager != null) {
			try {
				mCastManager.queueClear(null);
			} catch (final TransientNetworkDisconnectionException e) {
				e.printStackTrace();
			} catch (final NoConnectionException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops progress reporting and clears isStopping so the next stop is honoured, then posts
	 * STOPPED, which only reaches listeners while still connected.
	 */
	private void playbackComplete() {
		stopTrickplayTimer();
		isStopping = false;
		updateAndPostState(PlayerState.STOPPED, "");

	}

	private String getString(final int res) {
		// Returns an empty string before initialise sets the context.
		return context == null ? "" : context.getString(res);
	}

	/**
	 * Posts ERROR with the resolved message before pausing the media.
	 */
	private void onCastFailed(final int errorStrRes) {
		updateAndPostState(PlayerState.ERROR, getString(errorStrRes));
		stop();
	}

	/**
	 * Does nothing while disconnected, so mPlaybackState keeps its old value then. Callers may be
	 * on any thread; a fresh handler on the main looper means listeners always run on the main
	 * thread. The live flag is computed at post time and decides which listener receives the
	 * state.
	 */
	public void updateAndPostState(final PlayerState state, final String error) {
		if (isConnected()) {
			mPlaybackState = state;

			updateNotification();

			final Handler mainHandler = new StateUpdateHandler(Looper.getMainLooper(), listener, odListener, listeners);
			final Message msg = mainHandler.obtainMessage();
			final Bundle b = new Bundle();
			b.putInt("state", PlayerState.getValue(state));
			b.putBoolean("live", isLive());
			b.putString("error", error);
			msg.setData(b);
			msg.sendToTarget();
		}
	}

	/**
	 * Holds listeners weakly so queued messages do not keep them alive; a cleared reference is
	 * skipped.
	 */
	static class StateUpdateHandler extends Handler {

		private final WeakReference<AudioServiceListener> listener;
		private final WeakReference<ChromecastOnDemandListener> odListener;
		private final WeakReference<CopyOnWriteArrayList<AudioEventListener>> audioEventListeners;

		StateUpdateHandler(final Looper mainLooper, final AudioServiceListener listener, ChromecastOnDemandListener odListener,
				final CopyOnWriteArrayList<AudioEventListener> audioEventListeners) {
			super(mainLooper);
			this.listener = new WeakReference<AudioServiceListener>(listener);
			this.odListener = new WeakReference<ChromecastOnDemandListener>(odListener);
			this.audioEventListeners = new WeakReference<CopyOnWriteArrayList<AudioEventListener>>(audioEventListeners);
		}

		@Override
		public void handleMessage(final Message msg) {
			try {
				final Bundle b = msg.getData();
				if (b != null) {
					// The state int is read back as a serializable Integer and mapped to
					// PlayerState; any exception while handling is swallowed.
					final PlayerState state = PlayerState.valueOf(((Integer) b.getSerializable("state")).intValue());
					final String error = (String) b.get("error");
					// Live states go only to the audio service listener and non-live states only
					// to the on-demand listener; the error text is delivered only for ERROR.
					if (listener != null && listener.get() != null && b.getBoolean("live", false)) {
						listener.get().setState(state);
						if (state == PlayerState.ERROR) {
							listener.get().setError(error);
						}
					}
					if (odListener != null && odListener.get() != null && !b.getBoolean("live", false)) {
						odListener.get().setState(state);
						if (state == PlayerState.ERROR) {
							odListener.get().setError(error);
						}
					}
					fireAudioEvent(state, b.getBoolean("live", false));
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Fires only when the state differs from the shared lastState, so repeated PLAYING posts
		 * produce one event. The event type is LIVE or ON_DEMAND from the message's live flag.
		 */
		private void fireAudioEvent(final PlayerState state, boolean isLive) {
			if (lastState != state) { 
				lastState = state;
				final AudioEvent evt = new AudioEvent(this, state, isLive ? AudioType.LIVE : AudioType.ON_DEMAND);
				for (final AudioEventListener l : audioEventListeners.get()) {
					if (l != null) {
						l.audioEventReceived(evt);
					}
				}
			}
		}
	}

	/**
	 * Maps the receiver's player state to PlayerState. The progress timer runs only while PLAYING.
	 * IDLE clears isStopping and is suppressed while streamIsStarting; other receiver states are
	 * ignored.
	 */
	private void updatePlayerStatus() {
		final int mediaStatus = mCastManager.getPlaybackStatus();
		switch (mediaStatus) {
		case MediaStatus.PLAYER_STATE_IDLE:
			isStopping = false;
			
			stopTrickplayTimer();
			if (!streamIsStarting) {
				updateAndPostState(PlayerState.IDLE, "");
			}
			break;
		case MediaStatus.PLAYER_STATE_BUFFERING:
			updateAndPostState(PlayerState.BUFFERING, "");
			streamIsStarting = false;
			break;
		case MediaStatus.PLAYER_STATE_PLAYING:
			updateAndPostState(PlayerState.PLAYING, "");
			restartTrickplayTimer();
			streamIsStarting = false;
			break;
		case MediaStatus.PLAYER_STATE_PAUSED:
			updateAndPostState(PlayerState.PAUSED, "");
			stopTrickplayTimer();
			streamIsStarting = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Receives session and media callbacks from VideoCastManager and turns them into preference
	 * flags, observer notifications and posted states.
	 */
	private class AimCastConsumer extends VideoCastConsumerImpl {

		@Override
		public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {

            SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Persisting the flag lets onRouteAdded reconnect automatically after a restart.
            userPreferences.edit().putBoolean(KEY_CONNECTED, true).apply();

			connectionState = ConnectionState.CONNECTED;
			setChanged();
			notifyObservers(connectionState);
			gettingReady = false;

		}

		@Override
		public void onConnected() {
			// Device-level connection only; gettingReady stays true until the application
			// connects.
			gettingReady = true;
		}

		@Override
		public void onDisconnected() {

            SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Clearing the flag stops automatic reselection of this route.
            userPreferences.edit().putBoolean(KEY_CONNECTED, false).apply();

			connectionState = ConnectionState.DISCONNECTED;
			setChanged();
			notifyObservers(connectionState);

			// The notification is cancelled directly here.
			if (mServiceBound) {
				mChromecastService.cancelNotification();
			}

			playbackComplete();
			gettingReady = false;
			streamIsStarting = false;
			
		}

		@Override
		public void onApplicationDisconnected(final int errorCode) {
			// The ERROR post reaches listeners only if the manager still reports connected at this
			// point.
			updateAndPostState(PlayerState.ERROR, getString(R.string.unexpected_chromecast_disconnect));
			playbackComplete();
			gettingReady = false;
			streamIsStarting = false;
		}

		@Override
		public void onRemoteMediaPlayerMetadataUpdated() {

			try {
				// Keeps local media info in step with the receiver; on connection errors the
				// previous value stays.
				mSelectedMedia = mCastManager.getRemoteMediaInformation();
			} catch (final TransientNetworkDisconnectionException e) {
			} catch (final NoConnectionException e) {
			}

		}

		@Override
		public void onMediaLoadResult(int statusCode) {
			// Any non-success load result is reported as an unsupported format.
			if (statusCode != CastStatusCodes.SUCCESS) {
				onCastFailed(R.string.chromecast_unsupported_format);
			}
		}

		@Override
		public void onFailed(int resourceId, int statusCode) {
			// The library's resource id is used directly as the error message.
			onCastFailed(resourceId);
		}

		@Override
		public void onRemoteMediaPlayerStatusUpdated() {
			updatePlayerStatus();
		}

		@Override
		public void onConnectionSuspended(int cause) {
			// Treats a suspended connection as finished playback.
			playbackComplete();
		}

		@Override
		public void onConnectivityRecovered() {
			// Announces CONNECTED again without changing connectionState.
			setChanged();
			notifyObservers(ConnectionState.CONNECTED);
		}

		@Override
		public void onMediaQueueOperationResult(int operationId, int result) {
			Log.d(TAG, "onMediaQueueOperationResult(" + operationId + "," + result + ")");
		}
		
	}

	/**
	 * Order: kill the cast worker, cancel the notification and unbind, pause media and detach the
	 * consumer, remove the route callback, stop the timer, close the info database. All steps
	 * share one try, so an exception skips the rest and is only logged. The singleton and
	 * initialised flag are left as they are.
	 */
	public void cleanUp() {

		try {

			if (castRunnable != null) {
				castRunnable.kill();
			}

			if (mServiceBound) {
				mChromecastService.cancelNotification();
				context.unbindService(mServiceConnection);
				mServiceBound = false;
			}

			if (mCastManager != null) {
				stop();
				mCastManager.removeVideoCastConsumer(mCastConsumer);
			}

			if (mMediaRouter != null) {
				mMediaRouter.removeCallback(mMediaRouterCallback);
			}

			stopTrickplayTimer();

			if (infoManager != null) {
				infoManager.closeDb();
				infoManager = null;
			}

		}
		catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	public abstract class CastRunnable implements Runnable {

		/**
		 * Volatile so a kill from another thread is seen by the worker's wait loop.
		 */
		private volatile boolean kill = false;

		public boolean isAlive() {
			return !kill;
		}

		public void kill() {
			kill = true;

		}

	}

	/**
	 * Each setSelectedStream replaces the playlist with one item and turns looping off; these
	 * first two use the same URL for both qualities.
	 */
	public void setSelectedStream(String selectedStream, String onDemandName, String onDemandDesc) {
		Log.d(TAG, "setSelectedStream ()");
		playlist = new ArrayList<OnDemandItem>();
		OnDemandItem item = new OnDemandItem();
		playlist.add(item);
		item.title = onDemandName;
		item.description = onDemandDesc;
		item.lqUrl = selectedStream;
		item.hqUrl = selectedStream;
		loop = false;
	}

	public void setSelectedStream(String id, String selectedStream, String onDemandName, String onDemandDesc) {
		Log.d(TAG, "setSelectedStream ()");
		playlist = new ArrayList<OnDemandItem>();
		OnDemandItem item = new OnDemandItem();
		playlist.add(item);
		item.id = id;
		item.title = onDemandName;
		item.description = onDemandDesc;
		item.lqUrl = selectedStream;
		item.hqUrl = selectedStream;
		loop = false;
	}

	public void setSelectedStream(String id, String hqUrl, String lqUrl, String title, String description, String imageUrl) {
		Log.d(TAG, "setSelectedStream ()");
		playlist = new ArrayList<OnDemandItem>();
		OnDemandItem item = new OnDemandItem();
		playlist.add(item);
		item.id = id;
		item.title = title;
		item.description = description;
		item.lqUrl = lqUrl;
		item.hqUrl = hqUrl;
		item.imageUrl = imageUrl;
		loop = false;
	}

	public void setSelectedStream(OnDemandItem item) {
		Log.d(TAG, "setSelectedStream ()");
		// A null item leaves the current playlist untouched.
		if (item != null) {
			playlist = new ArrayList<OnDemandItem>();
			playlist.add(item);
			loop = false;
		}
	}

	public void setSelectedStreamList(OnDemandItem playlist[], int idx, boolean loop) {
		Log.d(TAG, "setSelectedStreamList ()");
		// The array is copied; an idx at or past the end becomes 0, for example idx 5 with three
		// items.
		this.playlist = new ArrayList<OnDemandItem>(Arrays.asList(playlist));
		playlistIdx = idx;
		if (playlistIdx >= this.playlist.size()) {
			playlistIdx = 0;
		}
		this.loop = loop;
	}

	public void setSelectedStreamList(ArrayList<? super OnDemandItem> playlist, int idx, boolean loop) {
		Log.d(TAG, "setSelectedStreamList ()");
		// The caller's list is used as is, so later changes to it are visible here.
		this.playlist = (ArrayList<OnDemandItem>) playlist;
		playlistIdx = idx;
		if (playlistIdx >= this.playlist.size()) {
			playlistIdx = 0;
		}

		this.loop = loop;
	}

	public OnDemandItem getSelectedStream() {
		return playlist.get(playlistIdx);
	}

	public int getOnDemandPlaylistIdx() {
		return playlistIdx;
	}

	/**
	 * Same index is ignored. Otherwise STOPPED is posted if playing, then the item at the new
	 * index is cast from position 0.
	 */
	public void setOnDemandPlaylistIdx(int newPlaylistIdx) {
		if (playlist != null && playlistIdx != newPlaylistIdx) {
			if (playlistIdx < playlist.size()) {
				playlistIdx = newPlaylistIdx;
				if (isPlaying()) {
					updateAndPostState(PlayerState.STOPPED, "");
				}
				castOnDemand(true, 0, null);
			}
		}
	}

	/**
	 * Moves the index without casting or posting state.
	 */
	public void updateOnDemandPlaylistIdx(int newPlaylistIdx) {
		if (playlist != null && playlistIdx != newPlaylistIdx) {
			if (playlistIdx < playlist.size()) {
				playlistIdx = newPlaylistIdx;
			}
		}
	}

	public int getOnDemandNextPlaylistIdx() {
		return getOnDemandNextPlaylistIdx(playlistIdx);
	}

	/**
	 * Example with three items: idx 2 gives -1, or 0 when looping. A result equal to the current
	 * index, such as a single looped item, becomes -1. With ignorePlayed, played items are skipped
	 * by recursion, which ends at the playlist end or back at the current index.
	 */
	public int getOnDemandNextPlaylistIdx(int idx) {
		int nextPlaylistIdx = -1;
		if (idx < playlist.size() - 1) {
			nextPlaylistIdx = idx + 1; 
		} else if (loop && idx == playlist.size() - 1) {
			nextPlaylistIdx = 0;
		}

		if (nextPlaylistIdx == playlistIdx) {
			nextPlaylistIdx = -1;
		} else {
			if (nextPlaylistIdx != -1 && ignorePlayed) {
				if (isPlayed(nextPlaylistIdx)) {
					nextPlaylistIdx = getOnDemandNextPlaylistIdx(nextPlaylistIdx);
				}
			}
		}

		return nextPlaylistIdx;
	}

	public int getOnDemandPreviousPlaylistIdx() {
		return getOnDemandPreviousPlaylistIdx(playlistIdx);
	}

	/**
	 * Mirror of the next search: idx 0 gives -1, or the last index when looping, with the same
	 * current-index and played-skip rules.
	 */
	public int getOnDemandPreviousPlaylistIdx(int idx) {
		int nextPlaylistIdx = -1;
		if (idx > 0) {
			nextPlaylistIdx = idx - 1; 
		} else if (loop && idx == 0) {
			nextPlaylistIdx = playlist.size() - 1;
		}

		if (nextPlaylistIdx == playlistIdx) {
			nextPlaylistIdx = -1;
		} else {
			if (nextPlaylistIdx != -1 && ignorePlayed) {
				if (isPlayed(nextPlaylistIdx)) {
					nextPlaylistIdx = getOnDemandPreviousPlaylistIdx(nextPlaylistIdx);
				}
			}
		}

		return nextPlaylistIdx;
	}

	public void setOnDemandIgnorePlayed(boolean ignore, int percent) {
		ignorePlayed = ignore;
		// percent is compared with integer position-to-duration percentages in isPlayed.
		playedPercent = percent;
	}

	private boolean isPlayed(int playlistIdx) {
		boolean played = false;

		final OnDemandInfo info = getOnDemandInfo(playlist.get(playlistIdx).id);
		if (info != null) {
			try {
				// Integer arithmetic: 54,000 of 60,000 gives 90, played at the default 90. A zero
				// duration throws and is caught, leaving the item unplayed.
				played = ((info.position * 100) / info.duration) >= playedPercent;
			} catch (Exception e) {
				// do nothing
			}
		}
		return played;
	}

	/**
	 * Milliseconds added by forward.
	 */
	public void setForwardSeekDuration(int msec) {
		forwardSeekDuration = msec;
	}

	/**
	 * Milliseconds subtracted by rewind.
	 */
	public void setRewindSeekDuration(int msec) {
		rewindSeekDuration = msec;
	}
	/**
	 * Tracks the notification service binding; every notification method checks mServiceBound
	 * before touching the service.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference is kept but no longer used by
			// guarded calls.
			mServiceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the chromecast service; keep a reference to it
			AimChromecastService.ChromecastBinder binder = (AimChromecastService.ChromecastBinder) service;
			mChromecastService = binder.getService();
			
			// Hands over the builder that may have been set before binding, then registers the
			// singleton as the service's listener.
			mChromecastService.setNotificationBuilder(notificationBuilder);
			
			mChromecastService.setListener(AimChromecast.getInstance());
			
			// Set last so guarded calls never see a service missing its builder or listener.
			mServiceBound = true;
		}
	};

}
