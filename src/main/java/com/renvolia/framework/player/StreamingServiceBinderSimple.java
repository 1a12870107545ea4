/*
 * Plays a stream through its own MediaPlayer, kept apart from the base class's pre-roll player.
 * startStreaming builds a fresh player with its listeners, then a background streamer thread sets
 * the data source and calls prepareAsync. That thread goes either straight to the URL or through a
 * local StreamProxy when metadata parsing is on. Player callbacks then drive the state: prepared
 * starts playback and flushes queued metadata, buffering info switches between BUFFERING and
 * PLAYING, and errors or completion call retryOnError. Each callback acts only while its player is
 * still the current mediaPlayer, so events from a replaced player are dropped.
 */
package com.renvolia.framework.player;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.renvolia.framework.R;
import com.renvolia.framework.model.MetaData;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class StreamingServiceBinderSimple extends StreamingServiceBinder implements Observer {

	protected StreamProxy proxy;
	protected MediaPlayer mediaPlayer; // the stream's own player; the base class's is the pre-roll's

	@Override
	public void startStreaming() {
		startStreaming(parseShoutcastMetaData);
	}

	@Override
	public void startStreaming(boolean parseShoutcastMetaData) {
		super.startStreaming(parseShoutcastMetaData);
		// Work happens only when no streamer thread exists, so a second call while one is running
		// does nothing beyond the super call.
		if (streamer == null) {
			// The low-quality URL wins only when it is set and highQuality is false; with
			// highQuality false but no low-quality URL, the high-quality one is used.
			String mediaUrl = mediaUrlLowQuality != null && !highQuality ? mediaUrlLowQuality : mediaUrlHighQuality;
			this.parseShoutcastMetaData = parseShoutcastMetaData;

			onError = false;

			// release old mediaPlayer
			if (mediaPlayer != null) {

				// The old player is captured and released on its own thread, so the caller does
				// not wait on reset and release. A failing reset is logged, and release is still
				// attempted.
				final MediaPlayer oldMediaPlayer = mediaPlayer;
				Thread t = new Thread() {
					public void run() {
						try {
							oldMediaPlayer.reset();

						} catch (Exception e) {
							Log.e("Exception: " + e.getMessage());
						}
						oldMediaPlayer.release();
					}
				};
				t.start();
			}

			if (notify != null) notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage,
					appContext.getString(R.string.notification_connecting), notificationLine1, notificationLine2,
					isPlaying(), false);

			// The new player is assigned before the streamer starts, so downloadAudio uses it, and
			// identity checks in the listeners reject the old player's callbacks.
			mediaPlayer = createMediaPlayer();

			// thread to handle download and buffering
			Runnable r = new Runnable() {
				public void run() {
					try {
						if (parseShoutcastMetaData)
							downloadAudioWithMetaData(getStreamingUrl(mediaUrl, playlistIdx, true));
						else
							downloadAudio(getStreamingUrl(mediaUrl, playlistIdx, true));
					} catch (Exception e) {
						Log.e(e.getClass().getName() + ": " + e.getMessage());
						e.printStackTrace();
						// a stream stopped while connecting, its player gone, is not retried
						if (streamer == Thread.currentThread())
							retryOnError();
					}
				}
			};

			// Setting the data source and calling prepareAsync run off the calling thread; any
			// failure there goes to retryOnError unless the stream was stopped meanwhile.
			streamer = new Thread(r);
			streamer.start();

			if (streamingServiceListener != null) {
				streamingServiceListener.setState(PlayerState.BUFFERING);
			}

			fireAudioEvent(PlayerState.BUFFERING);

			if (preRollUrl != null)
				startPreRoll();

			startBufferingTimer();
			lock(true);
		}
	}

	@Override
	public void stopStreaming() {

		metaDataList.clear();
		handler.removeCallbacks(sendMetaDataTask);

		// Clearing streamer makes the runnable's catch see a thread other than its own, so a
		// connect failure after stopping triggers no retry.
		if (streamer != null) {
			streamer.interrupt();
			streamer = null;
		}

		// reset and release old mediaPlayer
		if (mediaPlayer != null) {
			final MediaPlayer oldMediaPlayer = mediaPlayer;
			Thread t = new Thread() {
				public void run() {
					oldMediaPlayer.reset();
					oldMediaPlayer.release();
				}
			};
			t.start();
			// Nulling the field right away makes isPlaying return false, and callbacks from the
			// released player fail the mp == mediaPlayer check.
			mediaPlayer = null;
		}
		super.stopStreaming();

		if (useNewNotificationBehaviour)
			refreshRemoteControls();
		else
			hideNotification();

		if (streamingServiceListener != null) {
			streamingServiceListener.setState(PlayerState.STOPPED);
		}

		fireAudioEvent(PlayerState.STOPPED);
		lock(false);
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
	}

	@Override
	public boolean isPlayingOnly() {
		return isPlaying();
	}

	@Override
	public void mute() {
		super.mute();
		if (mediaPlayer != null)
			mediaPlayer.setVolume(0.0f, 0.0f);
	}

	@Override
	public void unMute() {
		super.unMute();
		if (mediaPlayer != null)
			mediaPlayer.setVolume(1.0f, 1.0f);
	}

	@Override
	public void clean() {
		// stopStreaming runs only when a player exists; the notification is cancelled and the
		// service stopped either way.
		if (mediaPlayer != null) {
			stopStreaming();
		}

		if (notify != null)
			notify.cancel(NOTIFICATION_ID);

		if (streamingService != null)
			streamingService.stopSelf();
	}

	private MediaPlayer createMediaPlayer() {
		MediaPlayer mPlayer = new MediaPlayer();

		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				if (mp == mediaPlayer) {
					Log.e("onError [" + what + "] with extra [" + extra + "]");

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && what == 1) {
						// error 1 is treated as handled and not retried
						Log.e("Ignore Error(1,-110)");
						return true;
					}

					// Setting onError makes the completion listener skip its own retry. By the
					// MediaPlayer contract, returning false below leads to onCompletion, so one
					// failure yields a single retry.
					onError = true;
					retryOnError();
				}
				return false;
			}

		});

		mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					bufferStartTime = System.currentTimeMillis();
					if (streamingServiceListener != null) {
						streamingServiceListener.setState(PlayerState.BUFFERING);
					}
					fireAudioEvent(PlayerState.BUFFERING);
					remoteControlUpdated = true;
					refreshRemoteControls();
					startBufferingTimer();
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					// Stall time adds up across stalls: a stall starting at 1000 ms and ending at
					// 3500 ms adds 2500 to bufferTime.
					bufferTime += System.currentTimeMillis() - bufferStartTime;
					if (streamingServiceListener != null) {
						streamingServiceListener.setState(PlayerState.PLAYING);
					}
					fireAudioEvent(PlayerState.PLAYING);
					remoteControlUpdated = true;
					refreshRemoteControls();
					cancelBufferingTimer();

				}

				return false;
			}
		});

		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});

		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public void onPrepared(MediaPlayer mp) {

				if (mp == mediaPlayer) {
					// bufferTime becomes the delay since downloadAudio stamped bufferStartTime; if
					// that was 4000 ms ago, metadata later posted from update waits 4000 ms.
					bufferTime = new Date().getTime() - bufferStartTime;
					onError = false;
					mediaPlayer.start();
					sendAllMetaData();
					// A successful prepare resets the retry counter, so later failures start
					// counting afresh.
					retryCount = 0;

					if (streamingServiceListener != null) {
						streamingServiceListener.setState(PlayerState.PLAYING);
					}
					fireAudioEvent(PlayerState.PLAYING);
					try {
						remoteControlUpdated = true;
						refreshRemoteControls();
					} catch (Exception e) {
						// remote control failures are ignored
					}
					cancelBufferingTimer();

				}
			}
		});

		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp == mediaPlayer) {
					// No retry when an error was already flagged, since onError has already called
					// retryOnError.
					if (!onError) {
						Log.e("Trying to restart the stream...");
						retryOnError();
					}
				}
			}
		});

		return mPlayer;
	}

	// process the url and download audio data to the buffer
	@SuppressLint("NewApi")
	public void downloadAudio(String mediaUrl) throws IOException, URISyntaxException, UnknownHostException {

		// If setDataSource throws IllegalStateException, the player is reset and the call is tried
		// once more. A second failure propagates to the streamer's catch, which retries unless the
		// stream was stopped.
		try {
			if (headers == null)
				mediaPlayer.setDataSource(mediaUrl);
			else
				mediaPlayer.setDataSource(appContext, Uri.parse(mediaUrl), headers);
		} catch (IllegalStateException e) {
			mediaPlayer.reset();
			if (headers == null)
				mediaPlayer.setDataSource(mediaUrl);
			else
				mediaPlayer.setDataSource(appContext, Uri.parse(mediaUrl), headers);
		}
		restart = false;
		mediaPlayer.prepareAsync();

		if (notify != null) notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage,
				appContext.getString(R.string.notification_buffering), notificationLine1, notificationLine2, isPlaying(),
				false);

		// Buffer timing restarts here; onPrepared measures from this bufferStartTime.
		bufferTime = 0;
		bufferStartTime = new Date().getTime();
	}

	// process the url and download audio data to the buffer
	@SuppressLint("NewApi")
	public void downloadAudioWithMetaData(String mediaUrl) throws IOException, URISyntaxException, UnknownHostException, NumberFormatException {

		// Any previous proxy is stopped and detached first, so its metadata can no longer reach
		// update.
		if (proxy != null) {
			proxy.stop();
			proxy.deleteObservers();
			proxy = null;
		}

		proxy = new StreamProxy();
		proxy.init();
		proxy.setUserAgent(userAgent);
		proxy.start();
		proxy.addObserver(this);

		mediaUrl = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), mediaUrl);

		if (!minimalNotifications && notify != null)
			notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage,
					appContext.getString(R.string.notification_buffering), notificationLine1, notificationLine2, isPlaying(),
					false);

		restart = false;

		try {
			if (headers == null)
				mediaPlayer.setDataSource(mediaUrl);
			else
				mediaPlayer.setDataSource(appContext, Uri.parse(mediaUrl), headers);
		} catch (IllegalStateException e) {
			mediaPlayer.reset();
			if (headers == null)
				mediaPlayer.setDataSource(mediaUrl);
			else
				mediaPlayer.setDataSource(appContext, Uri.parse(mediaUrl), headers);
		}
		mediaPlayer.prepareAsync();

		if (notify != null) notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage,
				appContext.getString(R.string.notification_buffering), notificationLine1, notificationLine2, isPlaying(),
				false);

		bufferTime = 0;
		bufferStartTime = new Date().getTime();
	}

	@Override
	public void setStreamParams(String streamParams) {
		this.streamParams = streamParams;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only String payloads from the current proxy are queued, and only while a listener is
		// set.
		if (observable == proxy && data.getClass() == String.class && streamingServiceListener != null) {
			metaDataList.add(new MetaData((String) data, new Date().getTime()));

			if (isPlayingOnly()) {
				// When not yet playing, items stay queued and onPrepared sends them through
				// sendAllMetaData. While playing, the send is delayed by bufferTime so it trails
				// the buffered audio.
				handler.postDelayed(sendMetaDataTask, bufferTime);
			}
		}
	}

}
