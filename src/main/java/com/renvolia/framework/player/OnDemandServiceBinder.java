/*
 * Backs an on-demand audio player service: it holds a playlist with a current index, chooses the
 * next or previous item (shuffle, loop and skipping already-played items), and reacts to phone
 * calls, audio focus changes and noisy-audio broadcasts. It also keeps the playback notification
 * and the remote-control metadata in step with the current item, loading artwork from a memory
 * cache or fetching it in the background. Pre-rolls play on their own MediaPlayer, which stops or
 * mutes the main stream and then restarts or unmutes it. Listeners learn of every state change
 * through fireAudioEvent, which reports only a change from the last state. onCreate must run
 * first, because it creates the locks, the info database, the notification builder and the bitmap
 * cache. The playback methods here (startStreaming, stopStreaming, pauseResumeStreaming,
 * isPlaying, getPosition, getDuration, seekTo, mute, unMute) have empty bodies or return defaults.
 */
package com.renvolia.framework.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.renvolia.framework.R;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.utils.BitmapCacheManager;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements MusicFocusable so that AudioFocusHelper can report focus changes through
 * onGainedAudioFocus and onLostAudioFocus.
 */
public class OnDemandServiceBinder extends Binder implements MusicFocusable {

	public static boolean useNewNotificationBehaviour = false;
	/**
	 * Static, so it applies to every instance: when false, focus loss and focus regain change only
	 * mAudioFocus and never pause or resume playback.
	 */
	public static boolean focusHandlingEnabled = true;
	/**
	 * Static switch: when false, updateRemoteControlClientCompat pushes no metadata at all.
	 */
	public static boolean remoteControlRefreshEnabled = true;

	public static final String WAKE_LOCK_NAME = "AimWakeLock";
	public static final String WIFI_LOCK_NAME = "AimWifiLock";
	/**
	 * Static locks that onCreate creates; lock() dereferences both, so lock() must not run before
	 * onCreate.
	 */
	protected static PowerManager.WakeLock wakeLock = null;
	protected static WifiManager.WifiLock wifiLock = null;

	protected Context appContext;

	protected Service onDemandService;

	protected AudioManager audioManager = null;
	protected TelephonyManager telephonyManager;
	protected PhoneStateListener phoneStateListener;
	/**
	 * Set only by the phone-state listener, so it records a mute this class applied itself;
	 * onLostAudioFocus also reads it to avoid pausing during a call.
	 */
	protected boolean muted = false;

	/** Used to register for noisy audio events (headphones becoming unplugged, etc) */
	protected IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	/**
	 * Its onReceive stops streaming when the noisy-audio broadcast arrives, for example when
	 * headphones are unplugged.
	 */
	protected NoisyAudioStreamReceiver noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();

	protected PlayMode playMode = PlayMode.IDLE;
	protected boolean paused = false;

	/**
	 * Stays null until initNotification builds it, and every notification method checks it for
	 * null before use.
	 */
	protected AimPlayerNotificationProtocol notify = null;
	protected boolean minimalNotifications = false;
	public AimPlayerNotificationProtocol getNotify() {

		return this.notify;
	}

	// variables and methods related to events
	protected StreamingApplication.PlayerState lastState;

	/**
	 * A copy-on-write list lets a listener add or remove listeners while an event is being
	 * delivered, because the loop walks a snapshot of the list.
	 */
	protected final CopyOnWriteArrayList<AudioEventListener> listeners = new CopyOnWriteArrayList<AudioEventListener>();

	/**
	 * Adds a {@link AudioEventListener}
	 */
	public void addAudioEventListener(final AudioEventListener l) {

		// The contains check stops the same listener from being registered twice, so each listener
		// receives each event only once.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	/**
	 * Removes a {@link AudioEventListener}
	 */
	public void removeAudioEventListener(final AudioEventListener l) {

		listeners.remove(l);
	}

	/**
	 * Fires the {@link AudioEventListener#audioEventReceived(AudioEvent)}
	 */
	protected void fireAudioEvent(final StreamingApplication.PlayerState state) {

		// An event goes out only when the state differs from the previous one. For example, two
		// STOPPED calls in a row deliver one event, and next() sends NEXT and then STOPPED as two
		// separate events.
		if (lastState != state) {
			lastState = state;
			final AudioEvent evt = new AudioEvent(this, state, AudioEvent.AudioType.ON_DEMAND);
			for (final AudioEventListener l : listeners) {
				l.audioEventReceived(evt);
			}
		}

	}

	// on demand data

	protected OnDemandServiceListener onDemandServiceListener = null;
	/**
	 * Bound to the thread that creates the binder; the pre-roll progress loop posts its one-second
	 * ticks here.
	 */
	protected Handler handler = new Handler();

	/**
	 * Null until a setSelectedStream or setSelectedStreamList call; getSelectedStream,
	 * getMediaURL, the notification refreshes and the next/previous logic all read it without a
	 * null check.
	 */
	protected ArrayList<OnDemandItem> playlist = null;
	protected int playlistIdx = 0;
	protected boolean loop = false;

	protected StreamingApplication.PlayerState currentState = StreamingApplication.PlayerState.IDLE;
	protected boolean prepared = false;
	/**
	 * Stored by the seek overloads of startStreaming, next and previous before they delegate to
	 * the plain versions.
	 */
	protected int seekAtStartPosition = -1;

	protected volatile Thread streamer;

	protected int notificationSmallImageId = R.drawable.status;
	protected Bitmap notificationLargeImage = null;
	/**
	 * These three lines persist between updates, so the overloads that only change the image reuse
	 * the last text.
	 */
	protected String notificationLine1 = null;
	protected String notificationLine2 = null;
	protected String notificationLine3 = null;
	protected String notificationLargeImageUrl = null;

	enum PauseReason {
		UserRequest, // paused by user request
		FocusLoss, // paused because of audio focus loss
	};

	// do we have audio focus?
	enum AudioFocus {
		NoFocusNoDuck, // we don't have audio focus, and can't duck
		NoFocusCanDuck, // we don't have focus, but can play at a low volume
		// ("ducking")
		Focused // we have full audio focus
	}

	/**
	 * Null below API 8, where the audio focus API does not exist; giveUpAudioFocus and
	 * tryToGetAudioFocus check for null and then do nothing.
	 */
	protected AudioFocusHelper mAudioFocusHelper = null;
	protected PauseReason mPauseReason = PauseReason.UserRequest;
	protected AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
	/**
	 * Set true only when this class pauses playback because it lost focus, so regaining focus
	 * resumes only playback that this class paused itself.
	 */
	public boolean restartOnGainedAudioFocus = false;

	private boolean shuffle = false;
	private Random shuffleRandom = new Random();
	/**
	 * A stack of visited indices, newest at position 0: shuffle-next pushes the current index and
	 * shuffle-previous pops it.
	 */
	private ArrayList<Integer> shuffleHistory = new ArrayList<Integer>();

	public void setShuffle(boolean shuffle) {

		this.shuffle = shuffle;
	}

	/**
	 * Step sizes in milliseconds for forward() and rewind().
	 */
	private int forwardSeekDuration = DEFAULT_FORWARD_SEEK_DURATION; // 5 minutes
	private int rewindSeekDuration = DEFAULT_REWIND_SEEK_DURATION; // 15 seconds

	private static final int DEFAULT_FORWARD_SEEK_DURATION = 300000; // 5 minutes
	private static final int DEFAULT_REWIND_SEEK_DURATION = 15000; // 15 seconds

	/** Sizes of the notification and remote control images, and the notification id */
	protected static final int NOTIFICATION_IMAGE_SIZE = 192;
	protected static final int REMOTE_CONTROL_IMAGE_SIZE = 640;
	protected static final int NOTIFICATION_ID = 12345678;

	protected ComponentName mMediaButtonReceiverComponent;
	protected MediaButtonConfig mediaButtonConfig;
	protected RemoteControlClientCompat mRemoteControlClientCompat;
	protected Bitmap mAlbumArt;

	/** Allows us to fetch album art asynchronously */
	private FetchBitmapTask fetchNotificationBitmapTask;
	private FetchBitmapTask fetchRemoteControlBitmapTask;

	private BitmapCacheManager bitmapCacheManager;

	private AimPlayerNotification.Builder notificationBuilder;

	public void setNotificationBuilder(AimPlayerNotification.Builder notificationBuilder) {

		this.notificationBuilder = notificationBuilder;
	}

	public boolean ignorePlayed = false;
	/**
	 * Percentage threshold for isPlayed; it matters only while ignorePlayed is true.
	 */
	public int playedPercent = 90;

	private String remoteControlImageUrl = null;

	protected String preRollUrl = null;
	protected boolean preRollPlaying = false;
	protected MediaPlayer preRollMediaPlayer;
	/**
	 * True stops the main stream for the pre-roll and restarts it afterwards; false mutes it and
	 * unMute restores it in stopPreRoll.
	 */
	protected boolean stopStreamDuringPreRoll = true;

	/**
	 * Must run before any playback, lock or notification call, because it creates everything they
	 * dereference: the phone listener, both locks, the notification builder, the focus helper, the
	 * info database and the bitmap cache.
	 */
	void onCreate(final Service service) {

		onDemandService = service;
		appContext = service.getApplicationContext();

		initPhoneStateListener();

		WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_NAME);
		// With reference counting off, one release frees the Wi-Fi lock no matter how many times
		// it was acquired.
		wifiLock.setReferenceCounted(false);

		notificationBuilder = new AimPlayerNotification.Builder();

		final PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);

		// Audio focus exists only from API 8; on older devices the state is fixed at Focused, so
		// focus never blocks playback there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAudioFocusHelper = new AudioFocusHelper(appContext, this);
		} else {
			mAudioFocus = AudioFocus.Focused; // no focus feature, so we always
												// "have" audio focus
		}

		infoManager = OnDemandInfoManager.getInstance(appContext);
		// The database opened here stays open until onDestroy closes it.
		infoManager.openDb();

		bitmapCacheManager = BitmapCacheManager.getInstance();
	}

	void onDestroy() {

		// Clearing the field makes a second onDestroy call harmless. Afterwards getOnDemandInfo
		// returns null and isPlayed reports false for every item.
		if (infoManager != null) {
			infoManager.closeDb();
			infoManager = null;
		}
	}

	/**
	 * Mutes the music stream while a call rings or is in progress and unmutes it when the phone
	 * goes idle. The muted flag means it mutes only once and undoes only its own mute.
	 */
	private void initPhoneStateListener() {

		Log.e("initPhoneStateListener ()");

		audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {

				switch (state) {

				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (audioManager != null && !muted) {
						audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
						muted = true;
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					if (audioManager != null && !muted) {
						audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
						muted = true;
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					// The stream is unmuted only if this listener muted it, so a mute set
					// elsewhere is left alone on idle.
					if (audioManager != null && muted) {
						audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
						muted = false;
					}
					break;
				default:
					break;
				}
			}
		};
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Sets the {@link com.renvolia.framework.player.OnDemandServiceListener}
	 */
	public void setListener(final OnDemandServiceListener listener) {

		this.onDemandServiceListener = listener;
	}

	/**
	 * Retrieve the currently set {@link com.renvolia.framework.player.OnDemandServiceListener}
	 */
	public OnDemandServiceListener getListener() {

		return this.onDemandServiceListener;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////

	public void setSelectedStream(final String selectedStream, final String onDemandName, final String onDemandDesc) {

		// Replaces any playlist with a single item that uses the same URL for both qualities,
		// starts at index 0 and turns looping off.
		playlist = new ArrayList<OnDemandItem>();
		OnDemandItem item = new OnDemandItem();
		playlist.add(item);
		item.title = onDemandName;
		item.description = onDemandDesc;
		item.lqUrl = selectedStream;
		item.hqUrl = selectedStream;
		playlistIdx = 0;
		loop = false;
	}

	public void setSelectedStream(final String id, final String selectedStream, final String onDemandName, final String onDemandDesc) {

		playlist = new ArrayList<OnDemandItem>();
		OnDemandItem item = new OnDemandItem();
		playlist.add(item);
		// The id is what getOnDemandInfo and isPlayed use to look up stored progress, so items
		// without one never count as played.
		item.id = id;
		item.title = onDemandName;
		item.description = onDemandDesc;
		item.lqUrl = selectedStream;
		item.hqUrl = selectedStream;
		playlistIdx = 0;
		loop = false;
	}

	public void setSelectedStreamList(final OnDemandItem[] playlist, int startIdx, final boolean loop) {

		// Copies the array's references into a new list, so later changes to the caller's array do
		// not affect the playlist.
		this.playlist = new ArrayList<OnDemandItem>(Arrays.asList(playlist));
		playlistIdx = startIdx;
		// A start index past the end falls back to 0; for example, start 7 on a 5-item list
		// becomes 0. A negative index is not corrected, so callers must pass 0 or more.
		if (playlistIdx >= this.playlist.size()) {
			playlistIdx = 0;
		}
		this.loop = loop;
	}

	public void setSelectedStreamList(final ArrayList<OnDemandItem> playlist, int startIdx, final boolean loop) {

		// Keeps the caller's list by reference, so later changes the caller makes to that list
		// change the playlist too.
		this.playlist = playlist;
		playlistIdx = startIdx;
		if (playlistIdx >= this.playlist.size()) {
			playlistIdx = 0;
		}
		this.loop = loop;
	}

	public OnDemandItem getSelectedStream() {

		// Throws if no playlist is set or the index is out of range.
		return this.playlist.get(playlistIdx);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////

	public void startStreaming() {

	}

	public void stopStreaming() {

	}

	public void startStreaming(final int seekAtStartPosition) {

		this.seekAtStartPosition = seekAtStartPosition;
		startStreaming();
	}

	public void pauseResumeStreaming() {

	}

	public void next(final int seekAtStartPosition) {

		this.seekAtStartPosition = seekAtStartPosition;
		next();
	}

	public void next() {

		// -1 means there is nothing to move to, such as at the end of a list that does not loop,
		// and in that case nothing happens.
		int nextPlaylistIdx = getOnDemandNextPlaylistIdx();
		if (nextPlaylistIdx > -1) {
			playlistIdx = nextPlaylistIdx;
			fireAudioEvent(StreamingApplication.PlayerState.NEXT);
			fireAudioEvent(StreamingApplication.PlayerState.STOPPED);
			startStreaming();
		}
	}

	public void previous(final int seekAtStartPosition) {

		this.seekAtStartPosition = seekAtStartPosition;
		previous();
	}

	public void previous() {

		int previousPlaylistIdx = getOnDemandPreviousPlaylistIdx();
		if (previousPlaylistIdx > -1) {
			playlistIdx = previousPlaylistIdx;
			fireAudioEvent(StreamingApplication.PlayerState.PREVIOUS);
			fireAudioEvent(StreamingApplication.PlayerState.STOPPED);
			startStreaming();
		}
	}

	public void setForwardSeekDuration(int msec) {

		forwardSeekDuration = msec;
	}

	public void forward() {

		// Computed as a long so that adding the step cannot overflow an int. Example: at 10
		// minutes into a 30-minute item, the 5-minute step seeks to 15 minutes; at 27 minutes the
		// target of 32 is past the end, so it moves to the next item instead.
		long newPosition = getPosition() + forwardSeekDuration;
		if (newPosition < getDuration()) {
			seekTo((int) newPosition);
		} else {
			next();
		}
	}

	public void setRewindSeekDuration(int msec) {

		rewindSeekDuration = msec;
	}

	public void rewind() {

		long newPosition = getPosition() - rewindSeekDuration;
		// A target of 0 or less does nothing rather than seeking to the start; for example, 10 s
		// minus 15 s gives -5 s and no seek happens.
		if (newPosition > 0) {
			seekTo((int) newPosition);
		}
	}

	public boolean isPlaying() {

		return false;
	}

	public boolean isPaused() {

		return paused;
	}

	public int getDuration() {

		return 0;
	}

	public int getPosition() {

		return 0;
	}

	public void seekTo(final int ms) {

	}

	public StreamingApplication.PlayerState getState() {

		return this.currentState;
	}

	public String getMediaURL() {

		OnDemandItem item = this.playlist.get(playlistIdx);
		// Chooses the high-quality URL on Wi-Fi and the low-quality one on any other network.
		return Utils.isNetworkWiFi(onDemandService) ? item.hqUrl : item.lqUrl;

	}

	// Called when we receive a noisy audio intent.
	private class NoisyAudioStreamReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				stopStreaming();
			}
		}
	}

	// acquires the wake and wifi locks when state is true, releases them otherwise
	protected void lock(final boolean state) {
		// Checking isHeld before acquiring matters because the wake lock counts references: two
		// acquires would need two releases, and one release would then leave it held.
		if (state && !wakeLock.isHeld()) {
			wakeLock.acquire();
		} else if (!state && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (state && !wifiLock.isHeld()) {
			wifiLock.acquire();
		} else if (!state && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	/**
	 * Abandons audio focus if we currently hold it.
	 */
	void giveUpAudioFocus() {

		// The state changes only when the helper reports that it abandoned focus; a failed abandon
		// leaves it Focused.
		if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()) {
			mAudioFocus = AudioFocus.NoFocusNoDuck;
		}
	}

	/**
	 * Requests audio focus if we do not hold it yet.
	 */
	void tryToGetAudioFocus() {

		if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus()) {
			mAudioFocus = AudioFocus.Focused;
		}
	}

	/**
	 * Called by AudioFocusHelper when we regain audio focus.
	 */
	@Override
	public void onGainedAudioFocus() {

		mAudioFocus = AudioFocus.Focused;

		// restart media player with new focus settings
		if (restartOnGainedAudioFocus) {
			// If focus handling is switched off, the restart flag stays set and the next regain
			// with handling on still resumes.
			if (OnDemandServiceBinder.focusHandlingEnabled) {
				pauseResumeStreaming();
				restartOnGainedAudioFocus = false;
			}
		}

	}

	/**
	 * Called by AudioFocusHelper when we lose audio focus. The helper is only created on SDK version 8 and above
	 * (where audio focus was introduced).
	 */
	@Override
	public void onLostAudioFocus(boolean canDuck, final boolean restart) {

		// The restart argument is not read; only canDuck decides what happens.
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

		// pause media player with new focus settings
		if (!canDuck && !muted && isPlaying()) {
			if (OnDemandServiceBinder.focusHandlingEnabled) {
				pauseResumeStreaming();
				restartOnGainedAudioFocus = true;
			}
		}
	}

	/**
	 * Gets up to date playlistIdx infomation
	 * 
	 * @return selected playlistIdx
	 */
	public int getCurrentPlaylistIdx() {

		return playlistIdx;
	}

	/**
	 * Sets new playlistIdx playing from playlist
	 * 
	 * @param newPlaylistIdx
	 *            new playlistIdx in playlist
	 */
	public void setCurrentPlaylistIdx(final int newPlaylistIdx) {

		// The same index or one past the end is ignored. STOPPED is sent only while playing, and
		// then playback starts on the new item.
		if (playlist != null && playlistIdx != newPlaylistIdx && newPlaylistIdx < playlist.size()) {
			playlistIdx = newPlaylistIdx;
			if (isPlaying())
				fireAudioEvent(StreamingApplication.PlayerState.STOPPED);
			startStreaming();
		}
	}

	/**
	 * Sets new playlistIdx
	 * 
	 * @param newPlaylistIdx
	 *            new playlistIdx in playlist
	 */
	public void updateCurrentPlaylistIdx(final int newPlaylistIdx) {

		// Applies the same checks as setCurrentPlaylistIdx but only moves the index, without
		// stopping or starting anything.
		if (playlist != null && playlistIdx != newPlaylistIdx && newPlaylistIdx < playlist.size()) {
			playlistIdx = newPlaylistIdx;
		}
	}

	/**
	 * Checks whether no {@link com.renvolia.framework.player.OnDemandServiceListener} is set
	 */
	public boolean onDemandListenerIsNull() {

		return this.onDemandServiceListener == null;
	}

	// on demand info

	public OnDemandInfoManager infoManager;

	/**
	 * Gets the {@link com.renvolia.framework.player.OnDemandInfo}
	 * 
	 * @param id
	 *            the unique identifier for the {@link com.renvolia.framework.player.OnDemandInfo}
	 */
	public OnDemandInfo getOnDemandInfo(final String id) {

		// Returns null before onCreate or after onDestroy, when there is no info manager.
		return infoManager != null ? this.infoManager.getOnDemandInfo(id) : null;

	}

	/**
	 * Clears all stored on demand info
	 */
	public void clearOnDemandInfo() {

		if (infoManager != null)
			this.infoManager.reset();

	}

	/**
	 * Override-able hook, does nothing here
	 */
	public void clean() {

	}

	public int getOnDemandNextPlaylistIdx() {

		return getOnDemandNextPlaylistIdx(playlistIdx);
	}

	/**
	 * In shuffle mode it pushes the current index onto the history even when called only to look
	 * ahead, then draws a random index, drawing once more on a repeat; with one item the result is
	 * always 0. In order it steps +1 and wraps to 0 only with loop on. When ignorePlayed is on it
	 * recurses past played items. Comparing with this.playlistIdx, not the argument, ends that
	 * recursion once it wraps back to the playing item, giving -1. Example: 4 items looping,
	 * playing 1 with 2 played: 2 is skipped and 3 is returned.
	 */
	public int getOnDemandNextPlaylistIdx(final int currentPlaylistIdx) {

		int nextPlaylistIdx = -1;
		if (shuffle) {
			shuffleHistory.add(0, currentPlaylistIdx);
			nextPlaylistIdx = shuffleRandom.nextInt(playlist.size());
			if (nextPlaylistIdx == currentPlaylistIdx)
				nextPlaylistIdx = shuffleRandom.nextInt(playlist.size());
		} else {
			if (currentPlaylistIdx < playlist.size() - 1)
				nextPlaylistIdx = currentPlaylistIdx + 1;
			else if (loop && currentPlaylistIdx == playlist.size() - 1) {
				nextPlaylistIdx = 0;
			}

			if (nextPlaylistIdx == this.playlistIdx) {
				nextPlaylistIdx = -1;
			} else if (nextPlaylistIdx != -1) {
				if (ignorePlayed) {
					if (isPlayed(nextPlaylistIdx)) {
						nextPlaylistIdx = getOnDemandNextPlaylistIdx(nextPlaylistIdx);
					}
				}
			}
		}

		return nextPlaylistIdx;
	}

	public int getOnDemandPreviousPlaylistIdx() {

		return getOnDemandPreviousPlaylistIdx(playlistIdx);
	}

	public int getOnDemandPreviousPlaylistIdx(final int currentPlaylistIdx) {

		int nextPlaylistIdx = -1;
		if (shuffle && shuffleHistory.size() > 0) {
			// Shuffle-previous returns the most recently pushed index without checking it against
			// the current one; with an empty history it falls back to stepping in order.
			nextPlaylistIdx = shuffleHistory.remove(0);
		} else {
			// Mirrors next: step -1, or wrap to the last index with loop on. For example, index 0
			// of 3 gives 2; without loop it gives -1.
			if (currentPlaylistIdx > 0)
				nextPlaylistIdx = currentPlaylistIdx - 1;
			else if (loop && currentPlaylistIdx == 0)
				nextPlaylistIdx = playlist.size() - 1;

			if (nextPlaylistIdx == this.playlistIdx) {
				nextPlaylistIdx = -1;
			} else if (nextPlaylistIdx != -1) {
				if (ignorePlayed) {
					if (isPlayed(nextPlaylistIdx)) {
						nextPlaylistIdx = getOnDemandPreviousPlaylistIdx(nextPlaylistIdx);
					}
				}
			}
		}

		return nextPlaylistIdx;

	}

	public void setOnDemandIgnorePlayed(final boolean ignorePlayed, final int playedPercent) {

		this.ignorePlayed = ignorePlayed;
		this.playedPercent = playedPercent;
	}

	/**
	 * Treats an item as played when stored position × 100 / duration reaches playedPercent.
	 * Example: 540 of 600 gives 54000 / 600 = 90, which meets the default 90. An item with no
	 * stored info, or whose computation throws, counts as not played.
	 */
	private boolean isPlayed(final int playlistIdx) {

		OnDemandInfo info = this.getOnDemandInfo(playlist.get(playlistIdx).id);

		boolean listened = false;
		if (info != null) {
			try {
				listened = ((info.position * 100) / info.duration) >= playedPercent;
			} catch (final Exception e) {
				listened = false;
			}
		}

		return listened;
	}

	public void initNotification(Class<?> notificationActivityClass, final String appName, final Bitmap notificationImage) {

		// Without a builder nothing is built and notify stays null. The media button config is
		// read here, so setMediaButtons has to come first for the buttons to be included.
		if (this.notificationBuilder == null) return;
		notificationLargeImage = notificationImage;

		notify = this.notificationBuilder.setService(this.onDemandService).setMediaButtonConfig(this.mediaButtonConfig).build(this.onDemandService, notificationActivityClass);
		notify.setOnDemand(true);
	}

	public void initNotification(Class<?> notificationActivityClass, final String appName, final Bitmap notificationImage, final boolean useNewNotificationBehaviour) {

		notificationLargeImage = notificationImage;

		// Uses the useNewNotificationBehaviour parameter, not the static field with the same name.
		notify = this.notificationBuilder.setService(this.onDemandService).setMediaButtonConfig(this.mediaButtonConfig).setUseNewNotificationBehaviour(useNewNotificationBehaviour).build(this.onDemandService, notificationActivityClass);
		notify.setOnDemand(true);
	}

	public void setMediaButtons(final MediaButtonConfig config) {

		this.mediaButtonConfig = config;
	}

	public void showNotification(final String onDemandName) {

		final AimPlayerNotificationProtocol notify = getNotify();
		if (notify != null) {
			// The ticker text is set before the show-or-cancel decision, so it is ready the next
			// time the notification is shown.
			notify.setTickerText(onDemandName);
			if (isPlaying()) {
				notify.showNotification();
			} else {
				notify.cancel(NOTIFICATION_ID);
			}
		}
	}

	public void showNotification() {

		final AimPlayerNotificationProtocol notify = getNotify();
		if (notify != null) {
			if (isPlaying()) {
				notify.showNotification();
			} else {
				notify.cancel(NOTIFICATION_ID);
			}
		}
	}

	public void hideNotification() {

		final AimPlayerNotificationProtocol notify = getNotify();
		if (notify != null) {
			notify.cancel(NOTIFICATION_ID);
		}
	}

	public void updateNotification() {

		if (notify != null) {
			// fallback to on demand values
			OnDemandItem item = this.playlist.get(this.playlistIdx);
			this.notificationLine1 = item.title;
			this.notificationLine2 = item.description;
			this.notificationLine3 = null;
			notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), paused);

		}
	}

	public void updateNotification(final String text) {

		if (notify != null) {
			// fallback to on demand values
			OnDemandItem item = this.playlist.get(this.playlistIdx);
			this.notificationLine1 = item.title;
			// A null text falls back to the item's description.
			this.notificationLine2 = text == null ? item.description : text;
			this.notificationLine3 = null;
			notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), paused);
		}
	}

	public void updateNotification(final int smallImageId, final Bitmap largeImage, final String title, final String description) {

		// Passing -1 keeps the current small icon; the other image overloads do the same, except
		// the two-argument URL one.
		if (smallImageId != -1) {
			notificationSmallImageId = smallImageId;
		}
		notificationLargeImage = largeImage;
		notificationLine1 = title;
		notificationLine2 = description;
		notificationLine3 = null;
		if (notify != null) {
			notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), paused);
		}
	}

	public void updateNotification(final int smallImageId, final String largeImageUrl, final String title, final String description) {

		if (smallImageId != -1) {
			notificationSmallImageId = smallImageId;
		}
		notificationLargeImageUrl = largeImageUrl;
		notificationLine1 = title;
		notificationLine2 = description;
		notificationLine3 = null;

		// Stores the text first, so the notification drawn after a background fetch uses these
		// lines.
		updateNotificationFromUrl();
	}

	public void updateNotification(final int smallImageId, final Bitmap largeImage, final String title, final String description, final String subText) {

		if (smallImageId != -1) {
			notificationSmallImageId = smallImageId;
		}
		notificationLargeImage = largeImage;
		notificationLine1 = title;
		notificationLine2 = description;
		notificationLine3 = subText;
		if (notify != null) {
			notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), paused);
		}
	}

	public void updateNotification(final int smallImageId, final String largeImageUrl, final String title, final String description, final String subText) {

		if (smallImageId != -1) {
			notificationSmallImageId = smallImageId;
		}
		notificationLargeImageUrl = largeImageUrl;
		notificationLine1 = title;
		notificationLine2 = description;
		notificationLine3 = subText;

		updateNotificationFromUrl();
	}

	public void updateNotification(final int smallImageId, final Bitmap largeImage) {

		if (smallImageId != -1) {
			notificationSmallImageId = smallImageId;
		}
		// Changes only the images and reuses the three stored text lines.
		notificationLargeImage = largeImage;
		if (notify != null) {
			notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), paused);
		}
	}

	public void updateNotification(final int smallImageId, final String largeImageUrl) {

		// Unlike the other overloads, this one stores smallImageId as given, including -1.
		notificationSmallImageId = smallImageId;
		notificationLargeImageUrl = largeImageUrl;
		updateNotificationFromUrl();
	}

	/**
	 * Updates the notification image from notificationLargeImageUrl, using the memory cache when
	 * possible and a background fetch otherwise.
	 */
	public void updateNotificationFromUrl() {

		Bitmap bitmap = bitmapCacheManager.getBitmapFromMemCache(notificationLargeImageUrl);
		// A cache hit updates the notification at once; a fetch posts an update when it finishes.
		if (bitmap != null) {
			// Passing -1 keeps the current small icon.
			updateNotification(-1, bitmap);
		} else {
			if (fetchNotificationBitmapTask != null) {
				// A pending fetch for an earlier URL is cancelled before the new one starts.
				fetchNotificationBitmapTask.cancel(true);
			}
			fetchNotificationBitmapTask = new FetchBitmapTask(NOTIFICATION_IMAGE_SIZE, NOTIFICATION_IMAGE_SIZE, false) {

				@Override
				protected void onPostExecute(final Bitmap result) {

					if (result != null) {
						bitmapCacheManager.addBitmapToMemoryCache(notificationLargeImageUrl, result);
					}
					// set with new image
					notificationLargeImage = result;

					if (notify != null) {
						notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), paused);
					}
				}
			};
			fetchNotificationBitmapTask.execute(Uri.parse(notificationLargeImageUrl));
		}
	}

	public void setMinimalNotifications(final boolean minimal) {

		this.minimalNotifications = minimal;
	}

	public void initRemoteControl(final Class intentReceiver) {

		// The launcher drawable serves as the artwork until another image is supplied.
		mAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
		mMediaButtonReceiverComponent = new ComponentName(onDemandService, intentReceiver);
	}

	public void updateRemoteControl(final int resourceId) {

		mAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), resourceId);
	}

	/**
	 * Draws the bitmap stretched into a 288 × 162 band with 63 pixels above and below on a 288 ×
	 * 288 canvas. Any failure, or a null input, clears the artwork. The metadata is then pushed
	 * for the current item when the index is valid.
	 */
	public void updateRemoteControl(final Bitmap bitmap) {

		if (bitmap != null) {
			try {
				RectF targetRect = new RectF(0, 63, 288, 225);
				Bitmap dest = Bitmap.createBitmap(288, 288, bitmap.getConfig());
				Canvas canvas = new Canvas(dest);
				// Colour 0 is fully transparent, so the areas above and below the band stay clear.
				canvas.drawColor(0);
				canvas.drawBitmap(bitmap, null, targetRect, null);
				mAlbumArt = dest;
			} catch (final Exception e) {
				mAlbumArt = null;
			}
		} else {
			mAlbumArt = null;
		}

		if (playlist != null) {
			if (playlistIdx < playlist.size()) {
				final OnDemandItem item = playlist.get(playlistIdx);
				updateRemoteControlClientCompat(item.title, item.description, mAlbumArt);
			}
		}
	}

	/**
	 * Unlike the single-argument version, this one pushes no metadata. A failure, such as a null
	 * bitmap with resize on, falls back to the launcher drawable, while a null bitmap without
	 * resize simply clears the artwork.
	 */
	public void updateRemoteControl(final Bitmap bitmap, final boolean resize) {

		try {
			if (resize) {
				RectF targetRect = new RectF(0, 63, 288, 225);
				Bitmap dest = Bitmap.createBitmap(288, 288, bitmap.getConfig());
				Canvas canvas = new Canvas(dest);
				canvas.drawColor(0);
				canvas.drawBitmap(bitmap, null, targetRect, null);
				mAlbumArt = dest;
			} else {
				mAlbumArt = bitmap;
			}
		} catch (final Exception e) {
			mAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
		}
	}

	/**
	 * Scales the bitmap to the screen width and centres it vertically. Example: a 500 × 500 image
	 * on a 1000 × 1600 screen gets scale 2, a height of 1000 and an offset of (1600 − 1000) / 2 =
	 * 300. Because preScale adds the scale before the existing translation, each point is scaled
	 * first and then moved. Any failure falls back to the launcher drawable.
	 */
	public void updateRemoteControl(final Bitmap bitmap, int screenWidth, int screenHeight) {

		try {
			final Bitmap background = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
			float originalWidth = bitmap.getWidth();
			float originalHeight = bitmap.getHeight();
			final Canvas canvas = new Canvas(background);
			final float scale = screenWidth / originalWidth;
			final float xTranslation = 0.0f;
			final float yTranslation = (screenHeight - originalHeight * scale) / 2.0f;
			final Matrix transformation = new Matrix();
			transformation.postTranslate(xTranslation, yTranslation);
			transformation.preScale(scale, scale);
			final Paint paint = new Paint();
			paint.setFilterBitmap(true);
			canvas.drawBitmap(bitmap, transformation, paint);
			mAlbumArt = background;
		} catch (final Exception e) {
			mAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
		}
	}

	public void updateRemoteControlClientCompat(final String title, final String description, final Bitmap bitmap) {

		// Does nothing until a RemoteControlClientCompat is assigned, or while the static refresh
		// switch is off.
		if (mRemoteControlClientCompat != null && OnDemandServiceBinder.remoteControlRefreshEnabled) {
			try {
				mAlbumArt = bitmap;
				// The item title goes under the album key and the description under the title key.
				// Exceptions are only logged.
				mRemoteControlClientCompat.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, title)
						.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, description).putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 123456)
						.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mAlbumArt).apply();
			} catch (final Exception e) {
				Log.e(e.getMessage());
			}
		}
	}

	public void updateRemoteControl(final String bitmapUrl) {

		Bitmap bitmap = bitmapCacheManager.getBitmapFromMemCache(bitmapUrl);
		// Read before the cache check, so a playlist must already be set.
		OnDemandItem item = this.playlist.get(playlistIdx);
		if (bitmap != null) {
			mAlbumArt = bitmap;
			updateRemoteControlClientCompat(item.title, item.description, mAlbumArt);
		} else {
			if (fetchRemoteControlBitmapTask != null) {
				fetchRemoteControlBitmapTask.cancel(true);
			}
			fetchRemoteControlBitmapTask = new FetchBitmapTask(REMOTE_CONTROL_IMAGE_SIZE, REMOTE_CONTROL_IMAGE_SIZE, false) {
				@Override
				protected void onPostExecute(final Bitmap result) {

					if (result != null) {
						bitmapCacheManager.addBitmapToMemoryCache(remoteControlImageUrl, result);
					}

					mAlbumArt = result;

					// The item is read again when the fetch finishes, so the metadata matches
					// whatever item is current at that point.
					OnDemandItem currentItem = playlist.get(playlistIdx);
					updateRemoteControlClientCompat(currentItem.title, currentItem.description, mAlbumArt);
				}
			};
			// Stored on a field so that the completion callback caches the result under this URL.
			remoteControlImageUrl = bitmapUrl;
			fetchRemoteControlBitmapTask.execute(Uri.parse(remoteControlImageUrl));
		}

	}

	public void unMute () {
		
	}
	
	public void mute () {
		
	}

	public void setPreRollUrl(final String url) {
				
		this.preRollUrl= url;
		this.preRollPlaying = false;
	}
	
	public boolean isPreRollPlaying() {
		
		return this.preRollPlaying;
	}
	
	public void startPreRoll () {
		
		// Kept in a local because stopPreRoll clears preRollUrl; it is written back after the
		// stop.
		final String preRoll = this.preRollUrl;
		
		// A pre-roll that is already running is shut down first, so only one pre-roll player is
		// active.
		if (this.preRollPlaying) {
			stopPreRoll();
			fireAudioEvent(StreamingApplication.PlayerState.PRE_ROLL_STOPPED);
		}

		preRollPlaying = true;

		if (this.onDemandServiceListener != null) {
			this.onDemandServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
		}
		fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);
		
		// The main stream is either stopped, to be restarted when the pre-roll ends, or muted, to
		// be unmuted in stopPreRoll.
		if (this.stopStreamDuringPreRoll) {
			this.stopStreaming();
		} else {
			this.mute();
		}
		
		this.preRollUrl = preRoll;
		// The player is created with its listeners already attached; the onPrepared listener
		// starts playback once prepareAsync finishes.
		this.preRollMediaPlayer = createPreRollMediaPlayer();

		// A failure to set the source or prepare ends the pre-roll as an error does, and starts the
		// stream again if it was stopped for it.
		try {
			this.preRollMediaPlayer.setDataSource(this.preRollUrl);
			this.preRollMediaPlayer.prepareAsync();
		} catch (final Exception e) {
			stopPreRoll();
			if (this.stopStreamDuringPreRoll) {
				this.startStreaming();
			}
		}
	}
	
	public void stopPreRoll () {
		
		// STOPPED is reported only if a pre-roll was playing and a service listener is set;
		// without one, audio listeners do not get STOPPED either.
		if (preRollPlaying) {
			if (this.onDemandServiceListener != null) {
				this.onDemandServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
				fireAudioEvent(StreamingApplication.PlayerState.STOPPED);
			}
		}
		// Always sent; fireAudioEvent drops it when it repeats the last state.
		fireAudioEvent(StreamingApplication.PlayerState.PRE_ROLL_STOPPED);

		// Always called, which undoes the mute used when the main stream was not stopped for the
		// pre-roll.
		this.unMute();
		
		this.preRollPlaying = false;
		this.preRollUrl = null;

		if (this.preRollMediaPlayer != null) {
			
			// The final local keeps the thread working on this player even if a later startPreRoll
			// replaces the field.
			final MediaPlayer oldMediaPlayer = this.preRollMediaPlayer;
			
			// Reset and release run on a separate thread so they do not block the caller, and
			// release still runs if reset throws.
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						oldMediaPlayer.reset();
					} catch (final Exception e) {
						Log.e("Exception: " + e.getMessage());
					}
					oldMediaPlayer.release();
				}
			};
			t.start();
		}
	}

	/**
	 * Each callback that checks mp against the current field ignores events from a player that has
	 * since been replaced.
	 */
	protected MediaPlayer createPreRollMediaPlayer() {

		final MediaPlayer mPlayer = new MediaPlayer();
		
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				if (mp == OnDemandServiceBinder.this.preRollMediaPlayer) {
					Log.e("onError [" + what + "] with extra [" + extra + "]");
					// Clearing the URL first means the restart that follows does not depend on the
					// failed pre-roll.
					preRollUrl = null;
					stopPreRoll();
					// Unlike completion, an error restarts the stream whether or not it was
					// stopped for the pre-roll.
					startStreaming();
				}
				return false;
			}
		});

		mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {

				// Buffering start and end map to BUFFERING and PLAYING for both the service
				// listener and the audio listeners.
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					if (OnDemandServiceBinder.this.onDemandServiceListener != null) {
						OnDemandServiceBinder.this.onDemandServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
					}
					fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					if (OnDemandServiceBinder.this.onDemandServiceListener != null) {
						OnDemandServiceBinder.this.onDemandServiceListener.setState(StreamingApplication.PlayerState.PLAYING);
					}
					fireAudioEvent(StreamingApplication.PlayerState.PLAYING);
				}
				return false;
			}
		});

		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(final MediaPlayer mp, final int percent) {

			}
		});

		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(final MediaPlayer mp) {

				if (mp == OnDemandServiceBinder.this.preRollMediaPlayer) {
					OnDemandServiceBinder.this.preRollMediaPlayer.start();
					fireAudioEvent(StreamingApplication.PlayerState.PRE_ROLL_STARTED);
					// Reset per pre-roll so the quartile events start again from the first one.
					preRollQuartile = 0;
					
					if (OnDemandServiceBinder.this.onDemandServiceListener != null) {
						OnDemandServiceBinder.this.onDemandServiceListener.setState(StreamingApplication.PlayerState.PLAYING);
					}
					fireAudioEvent(StreamingApplication.PlayerState.PLAYING);
					
					// Starts the one-second progress loop that reports quartiles and progress.
					primarySeekBarProgressUpdater();
				}
			}
		});

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(final MediaPlayer mp) {

				// Cleared before stopPreRoll, so stopPreRoll does not report STOPPED for a
				// pre-roll that finished normally.
				OnDemandServiceBinder.this.preRollPlaying = false;
				// Complete only once the 3rd quartile was reached, as for live pre-rolls.
				if (preRollQuartile == PRE_ROLL_QUARTILES.length) {
					fireAudioEvent(StreamingApplication.PlayerState.PRE_ROLL_COMPLETE);
				}

				stopPreRoll();

				// Restarts the main stream only if the pre-roll stopped it; otherwise
				// stopPreRoll's unMute has already restored it.
				if (OnDemandServiceBinder.this.stopStreamDuringPreRoll) {
					OnDemandServiceBinder.this.startStreaming();
				}
			}
		});
		
		return mPlayer;
	}
	
	private PreRollListener preRollListener;

	/**
	 * Fired in order by the progress loop; preRollQuartile is the index of the next one, and
	 * equals 3 once all have fired.
	 */
	private static final StreamingApplication.PlayerState[] PRE_ROLL_QUARTILES = { StreamingApplication.PlayerState.PRE_ROLL_1ST_QUARTILE,
			StreamingApplication.PlayerState.PRE_ROLL_MIDPOINT, StreamingApplication.PlayerState.PRE_ROLL_3RD_QUARTILE };
	private int preRollQuartile = 0;
	
	public void setPreRollListener(PreRollListener listener) {
		
		this.preRollListener = listener;
	}
	
	/**
	 * Runs once per second through the handler while the pre-roll player is playing. The loop ends
	 * when the player stops or is null, or when a released player throws IllegalStateException.
	 */
	private void primarySeekBarProgressUpdater () {

    	try {
    		if (OnDemandServiceBinder.this.preRollMediaPlayer != null && OnDemandServiceBinder.this.preRollMediaPlayer.isPlaying()) {
    			final int mediaFileLengthInMilliseconds = OnDemandServiceBinder.this.preRollMediaPlayer.getDuration();

    			// Example: position 12,600 of 40,000 ms gives 31 percent, which passes the first
    			// threshold of 25 and fires the first quartile; the next threshold is 50.
    			final int percentPlayed = (int) (((float) OnDemandServiceBinder.this.preRollMediaPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100);
    			// Quartiles are reported one step per tick and in order, as for live pre-rolls.
    			if (preRollQuartile < PRE_ROLL_QUARTILES.length && percentPlayed > 25 * (preRollQuartile + 1)) {
    				fireAudioEvent(PRE_ROLL_QUARTILES[preRollQuartile++]);
    			}
    			if (this.preRollListener != null) {
        			// Progress is sent to the pre-roll listener on every tick, whether or not a
        			// quartile fired.
        			this.preRollListener.setProgressPercent(percentPlayed);
    			}

    			final Runnable nextUpdate = new Runnable() {
    				public void run() {
    					primarySeekBarProgressUpdater();
    				}
    			};
    			handler.postDelayed(nextUpdate, 1000);
    		}
    	} catch (final IllegalStateException e) {
    		Log.e("IllegalStateException: " + e.getMessage());
    	}
    }

	/**
	 * Read both when the pre-roll starts and when it ends, so changing it while a pre-roll plays
	 * changes only how that pre-roll ends.
	 */
	public void setStopStreamDuringPreRoll(boolean stopStreamDuringPreRoll) {
		
		this.stopStreamDuringPreRoll = stopStreamDuringPreRoll;
	}
}
