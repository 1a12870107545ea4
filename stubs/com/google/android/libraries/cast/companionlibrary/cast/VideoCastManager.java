// Stand-in for the Cast companion library's VideoCastManager (with play-services-cast behind it),
// which no registry here serves. It is a plain cast receiver in the process, with no network:
// selecting a MediaRouter route (added by a test or the start through the MediaRouter stand-in)
// connects to it and launches the receiver application, and removing that route disconnects;
// loadMedia ends what was loaded (idle), keeps the new MediaInfo and plays it; pause, play and seek
// change the player state and position (a clock runs while playing); each change reaches the
// consumers at once, on the calling thread. The receiver reads no media, so it never learns a
// duration.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.app.MediaRouteButton;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import org.json.JSONObject;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoCastManager {

	private static VideoCastManager instance;

	private final Context context;
	private final CastConfiguration configuration;
	private final MediaRouter mediaRouter;
	private final CopyOnWriteArrayList<VideoCastConsumerImpl> consumers = new CopyOnWriteArrayList<VideoCastConsumerImpl>();

	private volatile boolean connected;
	private volatile MediaInfo media;
	private volatile int playerState = MediaStatus.PLAYER_STATE_IDLE;
	private volatile long position; // ms, as of positionTime
	private volatile long positionTime; // elapsed realtime ms
	private volatile boolean lockScreenImageDisabled;

	private VideoCastManager(Context context, CastConfiguration configuration) {
		this.context = context;
		this.configuration = configuration;
		mediaRouter = MediaRouter.getInstance(context);
		MediaRouteSelector selector = new MediaRouteSelector.Builder()
				.addControlCategory(CastMediaControlIntent.categoryForCast(configuration.getApplicationId())).build();
		mediaRouter.addCallback(selector, new MediaRouter.Callback() {
			@Override
			public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
				connect();
			}

			@Override
			public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
				if (connected && router.getSelectedRoute() == null) {
					disconnect();
				}
			}
		}, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
	}

	/** The first call makes the manager; later calls return it unchanged. */
	public static synchronized VideoCastManager initialize(Context context, CastConfiguration configuration) {
		if (instance == null) {
			instance = new VideoCastManager(context, configuration);
		}
		return instance;
	}

	public static VideoCastManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("VideoCastManager is not initialized");
		}
		return instance;
	}

	public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
		if (consumer != null && !consumers.contains(consumer)) {
			consumers.add(consumer);
		}
	}

	public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
		consumers.remove(consumer);
	}

	/** The menu item shows the button that picks a cast device. */
	public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
		MenuItem item = menu.findItem(menuResourceId);
		// This button gets no route selector; the library sets the cast selector on the item's
		// action provider.
		item.setActionView(new MediaRouteButton(context));
		return item;
	}

	public void setDisableLockScreenImage(boolean disabled) {
		// Kept but never read here.
		lockScreenImageDisabled = disabled;
	}

	public boolean isAnyRouteAvailable() {
		return !mediaRouter.getRoutes().isEmpty();
	}

	public boolean isConnected() {
		return connected;
	}

	private void connect() {
		connected = true;
		for (VideoCastConsumerImpl consumer : consumers) {
			consumer.onConnected();
		}
		ApplicationMetadata application = new ApplicationMetadata(configuration.getApplicationId(), "Receiver");
		String sessionId = UUID.randomUUID().toString();
		for (VideoCastConsumerImpl consumer : consumers) {
			// Always reports a launch; the library passes false when joining a running session.
			consumer.onApplicationConnected(application, sessionId, true);
		}
	}

	/** The selected device is gone: the session ends with nothing loaded. */
	private void disconnect() {
		connected = false;
		media = null;
		playerState = MediaStatus.PLAYER_STATE_IDLE;
		for (VideoCastConsumerImpl consumer : consumers) {
			consumer.onDisconnected();
		}
	}

	private void checkConnectivity() throws TransientNetworkDisconnectionException, NoConnectionException {
		if (!connected) {
			throw new NoConnectionException("No cast device is connected");
		}
	}

	private void setPlayerState(int state, long positionMs) {
		position = positionMs;
		positionTime = SystemClock.elapsedRealtime();
		playerState = state;
		for (VideoCastConsumerImpl consumer : consumers) {
			consumer.onRemoteMediaPlayerStatusUpdated();
		}
	}

	/**
	 * customData is ignored here; the library sends it with the load request.
	 */
	public void loadMedia(MediaInfo media, boolean autoPlay, int position, JSONObject customData)
			throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		setPlayerState(MediaStatus.PLAYER_STATE_IDLE, 0); // a load first ends what was playing
		this.media = media;
		for (VideoCastConsumerImpl consumer : consumers) {
			consumer.onMediaLoadResult(CastStatusCodes.SUCCESS);
			consumer.onRemoteMediaPlayerMetadataUpdated();
		}
		setPlayerState(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, position);
	}

	public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		return media;
	}

	public int getPlaybackStatus() {
		return playerState;
	}

	public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		return media != null;
	}

	public boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		return playerState == MediaStatus.PLAYER_STATE_PLAYING || playerState == MediaStatus.PLAYER_STATE_BUFFERING;
	}

	public boolean isRemoteMediaPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		return playerState == MediaStatus.PLAYER_STATE_PAUSED;
	}

	public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		if (media == null) {
			throw new CastException("No media is loaded");
		}
		setPlayerState(MediaStatus.PLAYER_STATE_PLAYING, position);
	}

	public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		if (media == null) {
			throw new CastException("No media is loaded");
		}
		setPlayerState(MediaStatus.PLAYER_STATE_PAUSED, getCurrentMediaPosition());
	}

	public void seek(int positionMs) throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		if (media != null) {
			setPlayerState(playerState, positionMs);
		}
	}

	public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
			// With no duration, the position while playing grows without limit.
			return position + SystemClock.elapsedRealtime() - positionTime;
		}
		return position;
	}

	/** -1: the receiver reads no media, so the duration stays unknown. */
	public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		return -1;
	}

	/** Clears the receiver's queue: nothing is loaded and the player is idle. */
	public void queueClear(JSONObject customData) throws TransientNetworkDisconnectionException, NoConnectionException {
		checkConnectivity();
		media = null;
		setPlayerState(MediaStatus.PLAYER_STATE_IDLE, 0);
	}
}
