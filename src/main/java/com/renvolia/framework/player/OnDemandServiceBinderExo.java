/*
 * Plays an on-demand playlist through ExoPlayer and keeps a second player that can pre-buffer the
 * next item, so playback can move on without a gap. startStreaming picks a URL, builds an HLS or
 * extractor media source over an OkHttp data source, and prepares the main player on a worker
 * thread. setupPendingStream prepares the next item on the pending player with playback held. When
 * gapless playback is on and the pending player is ready, startStreaming swaps the two players,
 * their renderers, threads and listeners instead of loading again. The main listener drives state
 * shared with the base class, and a self-rescheduling handler task reports progress every second
 * while playing.
 */
package com.renvolia.framework.player;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.renvolia.framework.R;
import com.renvolia.framework.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import okhttp3.Interceptor;

/**
 * Implements the adaptive media source listener so it can be handed to each HlsMediaSource as its
 * event listener; only load-cancel, load-error, discard and format-change events are logged.
 */
public class OnDemandServiceBinderExo extends OnDemandServiceBinder implements AdaptiveMediaSourceEventListener {

  /**
   * Main player and its single audio renderer; the renderer reference is kept so mute and unMute
   * can address volume messages to it. A gapless swap exchanges both with the pending pair, so
   * they do not always hold the instances built in the constructor.
   */
  private ExoPlayer exoPlayer;
  private MediaCodecAudioRenderer audioRenderer;

  /**
   * Second player, used only to pre-buffer the next playlist item with playWhenReady false; clean
   * releases it along with the main player.
   */
  private ExoPlayer exoPlayerPending;
  private MediaCodecAudioRenderer audioRendererPending;

  /**
   * Worker thread that prepared the pending player; a gapless start adopts it as streamer, and
   * stopStreaming interrupts and clears it.
   */
  protected volatile Thread streamerPending;

  /**
   * stopping is set by stopStreaming and starting by the normal start path; they force isPlaying
   * to false and true respectively until the main listener's next state change clears both.
   */
  private boolean stopping = false;
  private boolean starting = false;

  protected String userAgent = null;
  protected Map<String, String> headers;
  /**
   * Shared by every instance; the list is handed to each data source factory as it is built, so
   * interceptors added later apply to streams prepared afterwards.
   */
  private static ArrayList<Interceptor> streamInterceptors = new ArrayList<Interceptor>();
  private HLSOnDemandEventHandler hlsEventHandler;

  private static final String TAG = "OnDemandServiceBdrExo";

  /**
   * Set true only by the pending listener on STATE_READY. It is cleared when the pending player is
   * re-prepared, stopped by previous or an index change, or fails; startStreaming swaps players
   * only while it is true.
   */
  private boolean exoPlayerPendingReady = false;

  /**
   * Off by default; while false the pending player is never prepared and every start loads the
   * current item from scratch.
   */
  private boolean enableGaplessPlayback = false;

  public OnDemandServiceBinderExo() {

    Log.d(TAG, "OnDemandServiceBinderExo ()");

    // The main player uses adaptive track selection driven by a bandwidth meter, while the pending
    // player uses a default selector; each player gets a single audio renderer and its own
    // ExoLoadControl.
    BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    TrackSelection.Factory videoTrackSelectionFactory =
        new AdaptiveTrackSelection.Factory(bandwidthMeter);
    TrackSelector trackSelector =
        new DefaultTrackSelector(videoTrackSelectionFactory);

    audioRenderer = new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT);
    exoPlayer = ExoPlayerFactory.newInstance(new Renderer[] { audioRenderer }, trackSelector,
        new ExoLoadControl());

    TrackSelector trackSelectorPending = new DefaultTrackSelector();
    audioRendererPending = new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT);
    exoPlayerPending = ExoPlayerFactory.newInstance(new Renderer[] { audioRendererPending },
        trackSelectorPending, new ExoLoadControl());

    // As a plain Handler created here, it binds to the looper of the thread that constructs the
    // binder; HLS sources post their events through it.
    hlsEventHandler = new HLSOnDemandEventHandler();

  }

  /**
   * Null is ignored; duplicates are kept, and nothing removes an interceptor once added.
   */
  public static void addStreamInterceptor(final Interceptor interceptor) {
    if (interceptor != null) {
      streamInterceptors.add(interceptor);
    }
  }

  public String getUserAgent() {
    // Falls back to the platform's http.agent system property when no user agent has been set.
    return userAgent == null ? System.getProperty("http.agent") : userAgent;
  }

  @Override public void previous() {
    // The pending player holds the item after the current one, so jumping back makes it stale;
    // stopping it and clearing the ready flag keeps startStreaming from swapping in the wrong
    // track.
    if (enableGaplessPlayback) {
      exoPlayerPending.stop();
      exoPlayerPendingReady = false;
    }
    super.previous();
  }

  @Override public void setCurrentPlaylistIdx(int newPlaylistIdx) {
    // Same reason as in previous: any explicit index change invalidates the pre-buffered item.
    if (enableGaplessPlayback) {
      exoPlayerPending.stop();
      exoPlayerPendingReady = false;
    }
    super.setCurrentPlaylistIdx(newPlaylistIdx);
  }

  public void setGaplessAudioEnable(final boolean enableGaplessPlayback) {
    this.enableGaplessPlayback = enableGaplessPlayback;
  }

  /*
   * Service control methods
   */

  public void setupPendingStream(OnDemandItem itemPending) {

    // Prepares the given item on the pending player from a minimum-priority thread, with
    // playWhenReady false so it buffers without sounding; the pending listener then flags
    // readiness. Any exception during setup is only logged, leaving the ready flag false.
    Log.d(TAG, "EXO setupPendingStream()");

    final OnDemandItem fItemPending = itemPending;
    final Runnable r = new Runnable() {
      public void run() {

        final String mediaURL;

        // The low quality URL is chosen only when it exists and the device is not on Wi-Fi;
        // otherwise the high quality URL is used, even if it is null.
        try {

          /*
           * Media source
           */

          if (fItemPending.lqUrl != null
              && !Utils.isNetworkWiFi(appContext)) {
            Log.d(TAG, "EXO Selected low quality stream (" + fItemPending.lqUrl + ")");
            mediaURL = fItemPending.lqUrl;
          } else {
            Log.d(TAG, "EXO Selected high quality stream (" + fItemPending.hqUrl + ")");
            mediaURL = fItemPending.hqUrl;
          }
          Log.d(TAG, "EXO mediaURL (" + mediaURL + ")");
          Log.d(TAG, "EXO mimeType: " + fItemPending.mimeType);

          DataSource.Factory dataSourceFactory;
          // && binds tighter than ||, so HLS is chosen when the MIME type is application/x-mpegURL
          // in any case, or the URL ends with m3u8 or m3u. Example: a null MIME type with
          // .../list.m3u8 gives HLS, but .../list.m3u8?token=1 or .../LIST.M3U8 fails endsWith and
          // takes the extractor branch.
          if (fItemPending.mimeType != null
              && fItemPending.mimeType.equalsIgnoreCase("application/x-mpegURL")
              || mediaURL != null
              && (mediaURL.endsWith("m3u8")
              || mediaURL.endsWith("m3u"))) {
            Log.d(TAG, "EXO HLS");
            dataSourceFactory = new OkHttpDataSource.Factory(
                getUserAgent(),
                null,
                true,
                headers,
                streamInterceptors);
            // The 1000 is this constructor's minimum loadable retry count; hlsEventHandler and
            // this binder receive the source's adaptive load events.
            final MediaSource hlsMediaSource = new HlsMediaSource(
                Uri.parse(mediaURL),
                dataSourceFactory,
                1000,
                hlsEventHandler,
                OnDemandServiceBinderExo.this);
            // The listener is attached before prepare so the pending listener sees the state
            // changes that follow.
            exoPlayerPending.addListener(exoPlayerPendingEventListener);
            exoPlayerPending.setPlayWhenReady(false);
            exoPlayerPending.prepare(hlsMediaSource);
            // Cleared after prepare so a ready flag left over from the previous item does not
            // carry over to the re-prepared player.
            exoPlayerPendingReady = false;
          } else {
            Log.d(TAG, "EXO Other (AAC+, MP3)");
            dataSourceFactory = new OkHttpDataSource.Factory(
                getUserAgent(),
                null,
                true,
                headers,
                streamInterceptors);
            // AimExtractorsFactory supplies the container extractors; this source gets no event
            // handler or listener, so only the player listener reports its failures.
            ExtractorsFactory extractorsFactory = new AimExtractorsFactory();
            final MediaSource mp3MediaSource = new ExtractorMediaSource(
                Uri.parse(mediaURL),
                dataSourceFactory,
                extractorsFactory,
               1000,
                null,
                null,
                null);
            exoPlayerPending.addListener(exoPlayerPendingEventListener);
            exoPlayerPending.setPlayWhenReady(false);
            exoPlayerPending.prepare(mp3MediaSource);
            exoPlayerPendingReady = false;
          }

        } catch (final Exception e) {
          Log.e(TAG, "Exception: " + e.getMessage());
          e.printStackTrace();
        }
      }
    };
    // Kept in streamerPending so stopStreaming can interrupt it and a gapless start can adopt it
    // as streamer.
    streamerPending = new Thread(r);
    streamerPending.setPriority(Thread.MIN_PRIORITY);
    streamerPending.start();
  }

  @Override public void startStreaming() {

    Log.d(TAG, "EXO startStreaming()");

    // Does nothing when there is no playlist or the index is past its end.
    if (playlist != null && playlistIdx < playlist.size()) {

      final OnDemandItem item = playlist.get(playlistIdx);

      /*
       * Audio focus
       */

      try {
        // If the audio plugs out, then stop playing
        appContext.registerReceiver(noisyAudioStreamReceiver, intentFilter);
        // Try to get the audio focus
        tryToGetAudioFocus();
        // Create the remote control client
        final Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonIntent.setComponent(mMediaButtonReceiverComponent);
        mRemoteControlClientCompat = new RemoteControlClientCompat(
            PendingIntent.getBroadcast(
                onDemandService, 0, buttonIntent, 0));
        // Remote control client register
        MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager,
            mMediaButtonReceiverComponent);
        RemoteControlHelper.registerRemoteControlClient(audioManager, mRemoteControlClientCompat);
        // Previous, play/pause and next are the only transport buttons the remote control client
        // advertises.
        mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
            | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
            | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
        // Show that we are playing
        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        // Dummy data
        mRemoteControlClientCompat.editMetadata(true)
            .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, item.title)
            .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, item.description)
            .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 123456)
            .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                mAlbumArt)
            .apply();
      } catch (final Exception e) {
      }
      // Reached even if any registration above threw, since that catch is empty; playback starts
      // regardless of focus or remote control setup.
      paused = false;

      /*
       * Use pending audio track
       */
      if (enableGaplessPlayback && exoPlayerPendingReady) {

        // The pending player already holds the buffered next item, so it becomes the main player
        // and starts at once, with no new worker thread, buffering notification or BUFFERING
        // event.
        Log.d(TAG, "EXO Use pending audio track");

        // Swap exoplayers and streamers
        final ExoPlayer exoPlayerTemp = exoPlayer;
        // The three temporaries let main and pending trade places: after this block the old main
        // player, renderer and thread become the pending ones.
        final Thread streamerTemp = streamer;
        final MediaCodecAudioRenderer audioRendererTemp = audioRenderer;

        exoPlayer = exoPlayerPending;
        // Listeners are exchanged along with the players, so the main listener only drives
        // playback state and the pending listener only sets the ready flag.
        exoPlayer.removeListener(exoPlayerPendingEventListener);
        exoPlayer.addListener(exoPlayerEventListener);
        exoPlayer.setPlayWhenReady(true);

        streamer = streamerPending;
        audioRenderer = audioRendererPending;

        exoPlayerPending = exoPlayerTemp;
        exoPlayerPending.removeListener(exoPlayerEventListener);
        exoPlayerPending.addListener(exoPlayerPendingEventListener);
        // The old main player is only held here, not stopped; setupPendingStream below re-prepares
        // it with the following item.
        exoPlayerPending.setPlayWhenReady(false);

        streamerPending = streamerTemp;
        audioRendererPending = audioRendererTemp;

        /*
         * Setup pending item to be played and buffered
         */
        try {
          // Set up the next pending item
          if (enableGaplessPlayback) {
            // If the next index is out of range, get throws and the catch logs it, so no item is
            // pre-buffered.
            final OnDemandItem onDemandItemPending = playlist.get(getOnDemandNextPlaylistIdx());
            if (onDemandItemPending != null) setupPendingStream(onDemandItemPending);
          }
        } catch (final Exception e) {
          Log.e(TAG, "EXO Exception: " + e.getMessage());
          e.printStackTrace();
        }

      } else {

        Log.d(TAG,
            "EXO Buffer normally (enableGaplessPlayback == false || exoPlayerPendingReady == false)");

        /*
         * Otherwise play current and buffer pending
         */

        if (streamer != null) {
          // Interrupting only signals the previous worker thread; the main player itself is
          // stopped by stopStreaming, not here.
          streamer.interrupt();
          streamer = null;
        }

        // Makes isPlaying report true from now until the main listener's first state change clears
        // it.
        starting = true;
        final Runnable r = new Runnable() {
          public void run() {

            final String mediaURL;

            try {

              // With full notifications, a buffering notification is shown from the worker thread
              // before the source is built.
              if (!minimalNotifications && notify != null) {
                notify.createNotification(NOTIFICATION_ID, notificationSmallImageId,
                    notificationLargeImage,
                    appContext.getString(R.string.notification_buffering),
                    item.title, item.description, isPlaying(), paused);
              }

              /*
               * Media source
               */

              if (item.lqUrl != null
                  && !Utils.isNetworkWiFi(appContext)) {
                Log.d(TAG, "EXO Selected low quality stream (" + item.lqUrl + ")");
                mediaURL = item.lqUrl;
              } else {
                Log.d(TAG, "EXO Selected high quality stream (" + item.hqUrl + ")");
                mediaURL = item.hqUrl;
              }
              Log.d(TAG, "EXO mediaURL (" + mediaURL + ")");
              Log.d(TAG, "EXO mimeType: " + item.mimeType);

              DataSource.Factory dataSourceFactory;
              if (item.mimeType != null
                  && item.mimeType.equalsIgnoreCase("application/x-mpegURL")
                  || mediaURL != null
                  && (mediaURL.endsWith("m3u8")
                  || mediaURL.endsWith("m3u"))) {
                Log.d(TAG, "EXO HLS");
                dataSourceFactory = new OkHttpDataSource.Factory(
                    getUserAgent(),
                    null,
                    true,
                    headers,
                    streamInterceptors);
                final MediaSource hlsMediaSource = new HlsMediaSource(
                    Uri.parse(mediaURL),
                    dataSourceFactory,
                    1000,
                    hlsEventHandler,
                    OnDemandServiceBinderExo.this);
                // When a pre-roll URL is set, startPreRoll runs first; with
                // stopStreamDuringPreRoll the thread returns here and the main player is not
                // prepared.
                if (preRollUrl != null) {
                  startPreRoll();
                  if (stopStreamDuringPreRoll) return;
                }
                // The listener is attached before prepare so the first state change reaches it;
                // playWhenReady true starts playback as soon as the player is ready.
                exoPlayer.addListener(exoPlayerEventListener);
                exoPlayer.setPlayWhenReady(true);
                exoPlayer.prepare(hlsMediaSource);
              } else {
                Log.d(TAG, "EXO Other (AAC+, MP3)");
                dataSourceFactory = new OkHttpDataSource.Factory(
                    getUserAgent(),
                    null,
                    true,
                    headers,
                    streamInterceptors);
                ExtractorsFactory extractorsFactory = new AimExtractorsFactory();
                final MediaSource mp3MediaSource = new ExtractorMediaSource(
                    Uri.parse(mediaURL),
                    dataSourceFactory,
                    extractorsFactory,
                    1000,
                    null,
                    null,
                    null);
                if (preRollUrl != null) {
                  startPreRoll();
                  if (stopStreamDuringPreRoll) return;
                }
                exoPlayer.addListener(exoPlayerEventListener);
                exoPlayer.setPlayWhenReady(true);
                exoPlayer.prepare(mp3MediaSource);
              }
            } catch (final Exception e) {
              Log.e(TAG, "EXO Exception: " + e.getMessage());
              e.printStackTrace();
              stopping = false;
            }
          }
        };
        streamer = new Thread(r);
        // The playing item's thread runs at maximum priority, while the pending item's runs at
        // minimum.
        streamer.setPriority(Thread.MAX_PRIORITY);
        streamer.start();

        /*
         * Setup pending item to be played and buffered
         */
        try {
          // Set up the next pending item
          if (enableGaplessPlayback) {
            // Pre-buffering of the next item starts right after the main thread is launched, so
            // both players load in parallel.
            final OnDemandItem onDemandItemPending = playlist.get(getOnDemandNextPlaylistIdx());
            if (onDemandItemPending != null) setupPendingStream(onDemandItemPending);
          }
        } catch (final Exception e) {
          Log.e(TAG, "EXO Exception: " + e.getMessage());
          e.printStackTrace();
        }

        /*
         * Notification
         */

        if (notify != null) notify.createNotification(NOTIFICATION_ID, notificationSmallImageId,
            notificationLargeImage,
            appContext.getString(R.string.notification_connecting),
            notificationLine1, notificationLine2, isPlaying(), false);

        // The BUFFERING state and index are reported here only on the normal path; on the gapless
        // path, only the main listener's callbacks report state.
        if (onDemandServiceListener != null) {
          onDemandServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
          onDemandServiceListener.setPlaylistIdx(playlistIdx);
        }
        fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);
      }

    }
  }

  /**
   * Toggles on paused. Pausing gives up audio focus and holds playback with playWhenReady false;
   * resuming reclaims focus, sets it true and restarts the progress updater. The notification
   * refresh below runs after either branch, even when there is no player.
   */
  @Override public void pauseResumeStreaming() {
    if (exoPlayer != null) {
      if (!paused) {
        giveUpAudioFocus();
        if (remoteControlRefreshEnabled && mRemoteControlClientCompat != null)
          mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        exoPlayer.setPlayWhenReady(false);
        if (onDemandServiceListener != null) {
          onDemandServiceListener.setState(StreamingApplication.PlayerState.PAUSED);
        }
        currentState = StreamingApplication.PlayerState.PAUSED;
        fireAudioEvent(StreamingApplication.PlayerState.PAUSED);
        paused = true;
      } else {
        tryToGetAudioFocus();
        if (remoteControlRefreshEnabled)
          mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        exoPlayer.setPlayWhenReady(true);
        // Needed because the updater stops rescheduling itself once currentState leaves PLAYING.
        OnDemandServiceBinderExo.this.primarySeekBarProgressUpdater();
        if (onDemandServiceListener != null) {
          onDemandServiceListener.setState(StreamingApplication.PlayerState.PLAYING);
        }
        currentState = StreamingApplication.PlayerState.PLAYING;
        fireAudioEvent(StreamingApplication.PlayerState.PLAYING);
        paused = false;
      }
    }
    if (!minimalNotifications
        && notify != null
        && playlist != null
        && playlistIdx < playlist.size()) {
      final OnDemandItem item = playlist.get(playlistIdx);
      notify.createNotification(NOTIFICATION_ID, notificationSmallImageId,
          notificationLargeImage,
          appContext.getString(R.string.notification_buffering),
          item.title, item.description, isPlaying(), paused);
    }
  }

  /**
   * Tears down playback but keeps both players for reuse: focus and receiver are released, worker
   * threads interrupted and the main player stopped. The pending player is left as it is.
   */
  @Override public void stopStreaming() {
    try {
      // unregisterReceiver throws if the receiver is not registered, for example on a second stop;
      // the empty catch ignores that.
      appContext.unregisterReceiver(noisyAudioStreamReceiver);
    } catch (final Exception e) {
    }
    giveUpAudioFocus();
    if (mRemoteControlClientCompat != null && remoteControlRefreshEnabled)
      mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
    lock(false);
    paused = false;
    prepared = false;
    if (streamer != null) {
      streamer.interrupt();
      streamer = null;
    }
    if (streamerPending != null) {
      streamerPending.interrupt();
      streamerPending = null;
    }
    if (exoPlayer != null) {
      exoPlayer.stop();
    }
    // Keeps isPlaying false until the main listener's next state change resets the flag.
    stopping = true;
    if (onDemandServiceListener != null) {
      onDemandServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
    }
    fireAudioEvent(StreamingApplication.PlayerState.STOPPED);
    restartOnGainedAudioFocus = false;
    lock(false);
  }

  /*
  * Util
  */

  @Override public boolean isPlaying() {
    // True while the player is buffering or ready, or while a start is in flight, unless a stop is
    // pending. A ready player held with playWhenReady false also counts as playing here.
    return !stopping
        && exoPlayer != null
        && (exoPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING
        || exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY || starting);
  }

  @Override public int getDuration() {
    // Both return 0 until the main listener has seen a ready state with playWhenReady; the long
    // millisecond values are narrowed to int.
    return prepared && exoPlayer != null ? (int) exoPlayer.getDuration() : 0;
  }

  @Override public int getPosition() {
    return prepared && exoPlayer != null ? (int) exoPlayer.getCurrentPosition() : 0;
  }

  @Override public void seekTo(int ms) {
    if (exoPlayer != null) exoPlayer.seekTo(ms);
  }

  /**
   * After release neither player can be used again, so nothing may restart playback on this binder
   * afterwards; the service is then asked to stop itself.
   */
  @Override public void clean() {
    Log.d(TAG, "clean ()");
    stopStreaming();
    if (exoPlayer != null) exoPlayer.release();
    if (exoPlayerPending != null) exoPlayerPending.release();
    lock(false);
    if (notify != null) notify.cancel(NOTIFICATION_ID);
    if (onDemandService != null) onDemandService.stopSelf();
  }

  /**
   * Checking isHeld means each lock is acquired at most once through here, so repeated lock(true)
   * calls do not stack and a single lock(false) releases it. The Wi-Fi lock follows the same rule
   * as the wake lock.
   */
  @Override protected void lock(boolean state) {
    Log.d(TAG, "lock(" + state + ")");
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

  /*
   * Seekbar updater
   */

  private void primarySeekBarProgressUpdater() {

    try {
      // Runs only while PLAYING, not stopping and with a non-empty playlist; once any condition
      // fails, no next update is posted and the chain ends.
      if (exoPlayer != null && currentState == StreamingApplication.PlayerState.PLAYING && !stopping
          && playlist != null
          && playlist.size() > 0) {
        final int mediaFileLengthInMilliseconds = (int) exoPlayer.getDuration();
        if (onDemandServiceListener != null) {
          // Position over duration times 100, computed in float: 30000 ms of 120000 ms gives 0.25
          // * 100 = 25.
          onDemandServiceListener.setProgressPercent((int) (exoPlayer.getCurrentPosition()
              / (float) mediaFileLengthInMilliseconds * 100));
          onDemandServiceListener.setBufferPercent(exoPlayer.getBufferedPercentage());
        }

        // Each run posts the next one 1000 ms later on handler, so progress and the stored
        // position update about once per second.
        final Runnable nextUpdate = new Runnable() {
          public void run() {
            OnDemandServiceBinderExo.this.primarySeekBarProgressUpdater();
          }
        };
        handler.postDelayed(nextUpdate, 1000);

        // Update the playback position info for the current item
        if (infoManager != null && playlistIdx < playlist.size()) {
          // The stored position is keyed by the item id, or by its high quality URL when the id is
          // null.
          final OnDemandItem item = playlist.get(playlistIdx);
          infoManager.updateOnDemandInfo(item.id != null ? item.id : item.hqUrl,
              (int) exoPlayer.getCurrentPosition(), (int) exoPlayer.getDuration());
        }
      }
    } catch (final Exception e) {
      // An exception thrown before postDelayed ends the chain; one thrown after it does not.
      Log.e(TAG, "Exception: " + e.getMessage());
    }
  }

  /**
   * Volume is sent as a message to the renderer in audioRenderer; after a gapless swap that field
   * refers to the renderer of the player now in exoPlayer.
   */
  @Override public void unMute() {
    if (exoPlayer != null)
      exoPlayer.sendMessages(new ExoPlayer.ExoPlayerMessage(
          audioRenderer,
          C.MSG_SET_VOLUME,
          1f));
  }

  @Override public void mute() {
    if (exoPlayer != null)
      exoPlayer.sendMessages(new ExoPlayer.ExoPlayerMessage(
          audioRenderer,
          C.MSG_SET_VOLUME,
          0f));
  }

  /**
   * Maps ExoPlayer states onto currentState, the service listener and audio events, and handles
   * the end of an item. Each state change clears stopping and starting first, so isPlaying again
   * follows the real player state.
   */
  private ExoPlayer.EventListener exoPlayerEventListener = new ExoPlayer.EventListener() {
    @SuppressWarnings("deprecation") @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      Log.d(TAG, "BUFFER onPlayerStateChanged (" + playWhenReady + ", " + playbackState + ")");
      stopping = false;
      starting = false;
      switch (playbackState) {
        case ExoPlayer.STATE_IDLE:
          Log.d(TAG, "EXO STATE_IDLE");
          currentState = StreamingApplication.PlayerState.STOPPED;
          break;
        case ExoPlayer.STATE_BUFFERING:
          Log.d(TAG, "EXO STATE_BUFFERING");
          if (onDemandServiceListener != null) {
            onDemandServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
          }
          currentState = StreamingApplication.PlayerState.BUFFERING;
          fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);
          break;
        case ExoPlayer.STATE_READY:
          Log.d(TAG, "EXO STATE_READY");
          if (!playWhenReady) break; // paused: the player stays ready
          // prepared gates getDuration and getPosition, so they report real values only from this
          // point.
          prepared = true;
          // -1 means no pending start seek; the position is applied once and reset so later ready
          // states do not seek again.
          if (seekAtStartPosition != -1) {
            exoPlayer.seekTo(seekAtStartPosition);
            seekAtStartPosition = -1;
          }
          if (onDemandServiceListener != null) {
            onDemandServiceListener.setState(StreamingApplication.PlayerState.PLAYING);
          }
          currentState = StreamingApplication.PlayerState.PLAYING;
          fireAudioEvent(StreamingApplication.PlayerState.PLAYING);
          OnDemandServiceBinderExo.this.primarySeekBarProgressUpdater();
          if (notify != null
              && playlist != null
              && playlistIdx < playlist.size()) {
            final OnDemandItem item = playlist.get(playlistIdx);
            // In minimal mode no buffering notification was created, so one is created here;
            // otherwise the existing one is updated. The #STREAM# placeholder in the string
            // resource is replaced with the item title.
            if (minimalNotifications) {
              notify.createNotification(NOTIFICATION_ID, notificationSmallImageId,
                  notificationLargeImage,
                  appContext.getString(R.string.notification_playing).replace("#STREAM#", item.title),
                  item.title, item.description, isPlaying(), paused);
            } else {
              notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId,
                  notificationLargeImage,
                  appContext.getString(R.string.notification_playing).replace("#STREAM#", item.title),
                  item.title, item.description, isPlaying(), paused);
            }
          }
          break;
        case ExoPlayer.STATE_ENDED:
          Log.d(TAG, "EXO STATE_ENDED");
          prepared = false;
          // Get the next item if available
          final int newPlaylistIdx = getOnDemandNextPlaylistIdx();
          // A negative next index ends the playlist. Otherwise the index is advanced and the
          // stream restarted; if the next item was pre-buffered, startStreaming swaps players
          // instead of loading it again.
          if (newPlaylistIdx > -1) {
            playlistIdx = newPlaylistIdx;
            fireAudioEvent(StreamingApplication.PlayerState.NEXT);
            // stopStreaming must run before startStreaming: it stops the finished main player and
            // resets paused and prepared for the next item.
            stopStreaming();
            startStreaming();
          } else {
            if (notify != null) notify.cancel(NOTIFICATION_ID);
            if (onDemandServiceListener != null) {
              onDemandServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
            }
            currentState = StreamingApplication.PlayerState.STOPPED;
            fireAudioEvent(StreamingApplication.PlayerState.STOPPED);
            giveUpAudioFocus();
          }
          break;
        default:
          break;
      }
    }

    @Override public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override public void onTracksChanged(TrackGroupArray trackGroups,
        TrackSelectionArray trackSelections) {
    }

    @Override public void onLoadingChanged(boolean isLoading) {
    }

    @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override public void onPositionDiscontinuity() {
      Log.w(TAG, "EXO onPositionDiscontinuity()");
    }

    // On a playback error the notification is cancelled, locks are released and STOPPED is
    // reported, but the player itself is not stopped here.
    @Override public void onPlayerError(ExoPlaybackException error) {
      Log.e(TAG, "EXO onPlayerError ()");
      Log.e(TAG, "EXO ExoPlaybackException: " + error.getMessage());
      error.printStackTrace();
      stopping = false;
      prepared = false;
      if (notify != null) notify.cancel(NOTIFICATION_ID);
      lock(false);
      if (onDemandServiceListener != null) {
        onDemandServiceListener.setError("");
        onDemandServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
        currentState = StreamingApplication.PlayerState.STOPPED;
      }
      fireAudioEvent(StreamingApplication.PlayerState.STOPPED);
    }
  };

  /**
   * Its only effect is the ready flag, set on STATE_READY and cleared on error; with playWhenReady
   * false the player stays ready until it is swapped in or re-prepared.
   */
  private ExoPlayer.EventListener exoPlayerPendingEventListener = new ExoPlayer.EventListener() {
    @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      Log.d(TAG, "BUFFER onPlayerStateChanged (" + playWhenReady + ", " + playbackState + ") [PENDING]");
      switch (playbackState) {
        case ExoPlayer.STATE_IDLE:
          Log.d(TAG, "EXO STATE_IDLE [PENDING]");
          break;
        case ExoPlayer.STATE_BUFFERING:
          Log.d(TAG, "EXO STATE_BUFFERING [PENDING]");
          break;
        case ExoPlayer.STATE_READY:
          Log.d(TAG, "EXO STATE_READY [PENDING]");
          exoPlayerPendingReady = true;
          break;
        case ExoPlayer.STATE_ENDED:
          Log.d(TAG, "EXO STATE_ENDED [PENDING]");
          break;
      }
    }

    @Override public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override public void onTracksChanged(TrackGroupArray trackGroups,
        TrackSelectionArray trackSelections) {
    }

    @Override public void onLoadingChanged(boolean isLoading) {
    }

    @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override public void onPositionDiscontinuity() {
    }

    @Override public void onPlayerError(ExoPlaybackException error) {
      Log.e(TAG, "EXO onPlayerError()");
      Log.e(TAG, "EXO Error: " + error.getMessage() + " [PENDING]");
      exoPlayerPendingReady = false;
    }
  };

  /*
   * Handling HLS URLs
   */

  // Helper to handle HLS stream events
  private class HLSOnDemandEventHandler extends Handler {

    /**
     * Only logs each message it receives; the media source's listener callbacks are the binder
     * methods below.
     */
    @Override public void handleMessage(final Message msg) {
      super.handleMessage(msg);

      Log.d(TAG, msg.toString());

    }
  }

  /**
   * Load start and completion are ignored; the remaining adaptive source callbacks only log.
   */
  @Override public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType,
      Format trackFormat, int trackSelectionReason, Object trackSelectionData,
      long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
  }

  @Override public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType,
      Format trackFormat, int trackSelectionReason, Object trackSelectionData,
      long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs,
      long bytesLoaded) {
  }

  @Override public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType,
      Format trackFormat, int trackSelectionReason, Object trackSelectionData,
      long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs,
      long bytesLoaded) {
    Log.e(TAG, "EXO HLS onLoadCanceled()");
  }

  @Override public void onLoadError(DataSpec dataSpec, int dataType, int trackType,
      Format trackFormat, int trackSelectionReason, Object trackSelectionData,
      long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs,
      long bytesLoaded, IOException error, boolean wasCanceled) {
    Log.e(TAG, "EXO HLS onLoadError()");
  }

  @Override public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs,
      long mediaEndTimeMs) {
    Log.e(TAG, "EXO HLS onUpstreamDiscarded()");
  }

  @Override public void onDownstreamFormatChanged(int trackType, Format trackFormat,
      int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
    Log.d(TAG, "EXO HLS onDownstreamFormatChanged()");
  }
}
