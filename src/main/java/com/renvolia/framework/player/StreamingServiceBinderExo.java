/*
 * Plays a radio stream through ExoPlayer and passes its state and metadata to the shared streaming
 * service. startStreaming picks a stream URL and builds either an HLS or an extractor media source
 * on a background thread, then hands it to a player that has only an audio renderer. ExoPlayer
 * state callbacks reset the starting and stopping flags, push state to the listener and
 * notification, and drive the buffering timer. Shoutcast and FLV metadata is queued and posted on
 * the handler after a delay equal to the current buffer length, so it arrives about when the audio
 * that carried it plays. stopStreaming and clean undo this setup.
 */
package com.renvolia.framework.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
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
import com.renvolia.framework.model.MetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Interceptor;

/**
 * ExoPlayer-backed binder that also receives ICY metadata, player events and HLS load events for
 * the media sources it creates.
 */
public class StreamingServiceBinderExo extends StreamingServiceBinder implements IcyMetadataCallback, ExoPlayer.EventListener, AdaptiveMediaSourceEventListener {

    private static final String TAG = "StreamingServiceBdrExo";

    /**
     * When Shoutcast metadata is parsed, true selects IcyOkHttpDataSource, which gets the stream
     * interceptors; false selects IcyDataSource, which gets no interceptors.
     */
    public static boolean useOkHttpIcyDataSource = true;

    private ExoPlayer exoPlayer;
    /**
     * Kept as a field because mute and unMute send their volume messages to this renderer.
     */
    private MediaCodecAudioRenderer audioRenderer;

    // Interceptors
    private static ArrayList<Interceptor> streamInterceptors = new ArrayList<>();

    /**
     * Appends to a static list shared by all instances, which this class only ever adds to. A null
     * argument is ignored. The list is passed to each OkHttp-based data source factory when a
     * stream starts.
     */
    static public void addStreamInterceptor(Interceptor interceptor)
    {
        if(interceptor != null)
        {
            streamInterceptors.add(interceptor);
        }
    }



    /**
     * Takes the oldest queued FLV cue-point bundle and fires it as a metadata event. Each
     * broadcast posts this task once and each run removes one entry, so bundles go out in arrival
     * order. An empty list makes the run do nothing, which happens after stopStreaming clears it.
     */
    protected Runnable sendFlvMetaDataTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "sendFlvMetaDataTask()");
            if(flvMetaDataList != null && flvMetaDataList.size() > 0) {
                Bundle metaData = flvMetaDataList.remove(0);
                if(metaData != null) {
                    fireMetadataAudioEvent(metaData);
                }
            }
        }
    };


    protected ArrayList<Bundle> flvMetaDataList = new ArrayList<>();

    /**
     * Registered in startStreaming for the local broadcast action of the FLV extractor, and
     * unregistered in stopStreaming.
     */
    public BroadcastReceiver flvCuePointReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "flvCuePointReceiver()");
            flvMetaDataList.add(intent.getExtras());
            // Waits as long as the buffered audio lasts, so the cue point shows with the sound it
            // belongs to. For example, 8000 ms of buffer logs "Sending in 8secs" and fires the
            // bundle 8000 ms later.
            long delay = getBufferTime();
            Log.d(TAG, "EXO FLV Metadata: currentBufferTime: " + delay);
            Log.d(TAG, "EXO FLV Metadata: Sending in "+(delay / 1000) + "secs");
            handler.postDelayed(sendFlvMetaDataTask, delay);
        }
    };



    /**
     * Passes the buffer limits to the load control that the player was built with. It has an
     * effect only after the constructor has created exoLoadControl, and it is best called before a
     * stream is prepared.
     */
    public void initBuffer(int minBufferMs, int maxBufferMs, long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
        if(exoLoadControl != null) {
            exoLoadControl.initBuffer(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs);
        }
    }



    /**
     * Only logs the messages it handles.
     */
    public class HLSEventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, msg.toString());
        }
    }

    /**
     * Handed to each HlsMediaSource as its event handler. It binds to the looper of the thread
     * that runs the constructor.
     */
    private HLSEventHandler hlsEventHandler;

// ****************************************************************************************
// Constructor
// ****************************************************************************************

    public StreamingServiceBinderExo() {
        Log.d(TAG, "StreamingServiceBinderExo ()");

        // Adaptive track selection uses the bandwidth meter's estimates to choose among the
        // variants of an HLS stream.
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        audioRenderer = new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT);
        exoLoadControl = new ExoLoadControl();
        // The player's only renderer is audio. It shares exoLoadControl with getBufferTime and
        // initBuffer.
        exoPlayer = ExoPlayerFactory.newInstance(new Renderer[]{audioRenderer}, trackSelector, exoLoadControl);
        hlsEventHandler = new HLSEventHandler();
    }

// ****************************************************************************************
// Variables
// ****************************************************************************************

    private boolean stopping = false, starting = false;
    private ExoLoadControl exoLoadControl;

// ****************************************************************************************
// Public Methods
// ****************************************************************************************

    @Override
    public void setSelectedStream(final String highQualityStream, final String lowQualityStream, String stationName, String stationDesc, boolean hq) {
        Log.d(TAG, "EXO setSelectedStream (" + highQualityStream + ", " + lowQualityStream + ")");
        super.setSelectedStream(highQualityStream, lowQualityStream, stationName, stationDesc, hq);
    }

    /**
     * Uses the parseShoutcastMetaData value held by the base class.
     */
    @Override
    synchronized public void startStreaming() {
        startStreaming(parseShoutcastMetaData);
    }

    @Override
    synchronized public void startStreaming(final boolean parseShoutcastMetaData) {
        super.startStreaming(parseShoutcastMetaData);
        Log.d(TAG, "EXO startStreaming (" + parseShoutcastMetaData + ")");
        // Starts nothing while a streamer thread exists or no context is set. stopStreaming nulls
        // the thread, which allows the next start.
        if (streamer == null) {
            if(appContext != null) {
                starting = true;
                final Runnable r = new Runnable() {
                    public void run() {
                        try {

                            String mediaURL;

                            // Low quality is used only when a low URL exists and highQuality is
                            // false. Otherwise the high URL is used.
                            if (mediaUrlLowQuality != null && !highQuality) {

                                Log.d(TAG, "EXO Selected low quality stream (" + mediaUrlLowQuality + ")");
                                mimeType = mimeTypeLowQuality;

                                // An HLS mime type together with an m3u8 or m3u suffix uses the
                                // URL as given, for example "live.m3u8". Any other URL, such as
                                // "station.pls", is resolved through getStreamingUrl at
                                // playlistIdx.
                                if((mimeType != null && mimeType.equalsIgnoreCase("application/x-mpegURL")) && (mediaUrlLowQuality.endsWith("m3u8") || mediaUrlLowQuality.endsWith("m3u")))
                                {
                                    mediaURL = mediaUrlLowQuality;
                                }
                                else
                                {
                                    mediaURL = getStreamingUrl(mediaUrlLowQuality, playlistIdx, true);
                                }
                            } else {
                                Log.d(TAG, "EXO Selected high quality stream (" + mediaUrlHighQuality + ")");
                                mimeType = mimeTypeHighQuality;

                                if((mimeType != null && mimeType.equalsIgnoreCase("application/x-mpegURL")) && (mediaUrlHighQuality.endsWith("m3u8") || mediaUrlHighQuality.endsWith("m3u")))
                                {
                                    mediaURL = mediaUrlHighQuality;
                                }
                                else
                                {
                                    mediaURL = getStreamingUrl(mediaUrlHighQuality, playlistIdx, true);
                                }
                            }

                            Log.d(TAG, "EXO mediaURL (" + mediaURL + ")");
                            Log.d(TAG, "EXO mimeType: " + mimeType);

                            MediaSource mediaSource;

                            Uri uri = null;

                            // The check reads as (HLS mime type) OR (URL ends in m3u8 or m3u).
                            // Either one selects HLS, whatever the other says.
                            if (mimeType != null && (mimeType.equalsIgnoreCase("application/x-mpegURL")) || (mediaURL != null && (mediaURL.endsWith("m3u8") || mediaURL.endsWith("m3u")))) {
                                // HLS

                                Log.d(TAG, "EXO HLS");

                                DataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(getUserAgent(), null, true, headers, streamInterceptors);

                                uri = Uri.parse(mediaURL);

                                Log.d(TAG, "EXO HLS");

                                // 1000 is the minimum number of retries the source makes for a
                                // failing load before reporting an error. Load events go to this
                                // object's AdaptiveMediaSourceEventListener methods through
                                // hlsEventHandler.
                                mediaSource = new HlsMediaSource(uri, dataSourceFactory, 1000, hlsEventHandler, StreamingServiceBinderExo.this);
                            } else {
                                // Other - AAC+, MP3

                                Log.d(TAG, "EXO Other (AAC+, MP3)");

                                DataSource.Factory dataSourceFactory;
                                // Only the Icy factories get this object as their metadata
                                // callback, so playerMetadata is called only when Shoutcast
                                // parsing is on.
                                if (parseShoutcastMetaData) {
                                    if(useOkHttpIcyDataSource) {
                                        dataSourceFactory = new IcyOkHttpDataSource.Factory(getUserAgent(), null, true, StreamingServiceBinderExo.this, headers, streamInterceptors);
                                    }
                                    else {
                                        dataSourceFactory = new IcyDataSource.Factory(getUserAgent(), null, StreamingServiceBinderExo.this, headers);
                                    }
                                } else {
                                    dataSourceFactory = new OkHttpDataSource.Factory(getUserAgent(), null, true, headers, streamInterceptors);
                                }

                                ExtractorsFactory extractorsFactory = new AimExtractorsFactory();

                                uri = Uri.parse(mediaURL);

                                // Uses the same retry count as HLS and has no event listener, so
                                // the HLS load callbacks below do not fire for these streams.
                                mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, 1000, null, null, null);
                            }

                            // With a pre-roll URL and stopStreamDuringPreRoll set, the thread
                            // returns without preparing the player, so nothing plays and no
                            // listener is added in this run.
                            if(preRollUrl != null)
                            {
                                startPreRoll();
                                if(stopStreamDuringPreRoll)
                                {
                                    return;
                                }
                            }

                            // Listener and playWhenReady are set before prepare, so the first
                            // state change is delivered and playback begins as soon as it is
                            // ready.
                            exoPlayer.addListener(StreamingServiceBinderExo.this);
                            exoPlayer.setPlayWhenReady(true);
                            exoPlayer.prepare(mediaSource);


                        } catch (Exception e) {
                            // Any failure while picking the URL or building the source goes
                            // through the same retry path that onPlayerError uses.
                            Log.e(TAG, "Exception: " + e.getMessage());
                            e.printStackTrace();

                            retryOnError();
                            stopping = false;
                        }
                    }
                };

                // The media source is built off the caller's thread because getStreamingUrl may
                // have to resolve a playlist. The UI feedback below runs right away, without
                // waiting for the thread.
                streamer = new Thread(r);
                streamer.setPriority(Thread.MAX_PRIORITY);
                streamer.start();

                if (notify != null) {
                    notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_connecting), notificationLine1, notificationLine2, isPlaying(), false);
                }
                if (streamingServiceListener != null) {
                    streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
                }
                fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);

                // Receives cue points broadcast by the FLV extractor and queues them in
                // flvMetaDataList.
                IntentFilter intentFilter = new IntentFilter("com.renvolia.framework.player.extractor.flv");
                LocalBroadcastManager.getInstance(appContext).registerReceiver(flvCuePointReceiver, intentFilter);

                // Paired with lock(false) in stopStreaming.
                lock(true);

            }
        }
    }

    /**
     * Drops every pending metadata delivery, clears both queues, interrupts the loader thread and
     * stops the player. The order lets a later startStreaming begin clean, since streamer is null
     * again.
     */
    @Override
    public void stopStreaming() {
        Log.d(TAG, "EXO stopStreaming ()");
        super.stopStreaming();

        // Uses appContext, so it must run before clean sets that to null.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(flvCuePointReceiver);

        metaDataList.clear();
        handler.removeCallbacks(sendMetaDataTask);
        flvMetaDataList.clear();
        handler.removeCallbacks(sendFlvMetaDataTask);

        if (streamer != null) {
            streamer.interrupt();
            streamer = null;
        }

        if(exoPlayer != null) {
            exoPlayer.stop();
        }

        // Set after stop so isPlaying reports false until the next player state callback resets
        // it.
        stopping = true;

        if (streamingServiceListener != null) {
            streamingServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
            // Forces the remote controls to be redrawn, or hides the notification when the new
            // behaviour is off.
            remoteControlUpdated = true;
            if (useNewNotificationBehaviour) {
                refreshRemoteControls();
            } else {
                hideNotification();
            }
        }

        fireAudioEvent(StreamingApplication.PlayerState.STOPPED);

        // Keeps an audio-focus gain from restarting a stream the user stopped.
        restartOnGainedAudioFocus = false;
        lock(false);
    }

    /**
     * True when not stopping and the player exists, and it is buffering, ready, or a start is
     * still waiting for its first state callback. Idle and ended count as not playing.
     */
    @Override
    public boolean isPlaying() {
        return !stopping && exoPlayer != null && (exoPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING || exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY || starting);
    }

    @Override
    public boolean isPlayingOnly() {
        return isPlaying();
    }

    /**
     * Milliseconds of media held by the load control. Used as the delay for every metadata
     * delivery.
     */
    @Override
    public long getBufferTime() {
        return exoLoadControl.getCurrentBufferMs();
    }

    /**
     * Releases the player and nulls appContext, so startStreaming does nothing afterwards until a
     * context is set again.
     */
    @Override
    public void clean() {
        Log.d(TAG, "clean ()");
        if (notify != null) {
            notify.cancel(NOTIFICATION_ID);
        }
        notify = null;
        if (streamingService != null) {
            streamingService.stopSelf();
        }
        notificationLargeImage = null;
        audioManager = null;
        appContext = null;

        // Stops first only while playing, then releases and drops the player. mute, unMute and
        // isPlaying check for null afterwards.
        if (exoPlayer != null) {
            if(isPlaying()) {
                exoPlayer.stop();
            }
            exoPlayer.release();
            exoPlayer = null;
        }

        cancelBufferingTimer();
    }

// ****************************************************************************************
// ExoPlayer.EventListener Methods
// ****************************************************************************************

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        Log.d(TAG, "EXO onTimelineChanged ()");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.d(TAG, "EXO onTracksChanged ()");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d(TAG, "EXO onLoadingChanged (" + isLoading + ")");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d(TAG, "EXO onPlaybackParametersChanged (" + playbackParameters.toString() + ")");
    }

    /**
     * Every state callback ends the starting and stopping phases. It then maps ExoPlayer states to
     * service states, and keeps the buffering timer running only while the player is in
     * STATE_BUFFERING.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d(TAG, "BUFFER onPlayerStateChanged (" + playWhenReady + ", " + playbackState + ")");
        stopping = false;
        starting = false;
        switch (playbackState)
        {
            case ExoPlayer.STATE_IDLE:
                Log.d(TAG, "EXO STATE_IDLE");
                break;
            case ExoPlayer.STATE_BUFFERING:
                Log.d(TAG, "EXO STATE_BUFFERING");
                // Each entry into buffering records its start time, and the timer started below is
                // cancelled by any later non-buffering state.
                bufferStartTime = System.currentTimeMillis();
                if (streamingServiceListener != null) {
                    streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
                }
                fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);
                remoteControlUpdated = true;
                refreshRemoteControls();
                break;
            case ExoPlayer.STATE_READY:
                Log.d(TAG, "EXO STATE_READY");
                // Reaching READY clears the error flag and the retry counter, so later failures
                // get the full set of retries again. It also sends metadata that was queued while
                // not playing.
                onError = false;
                sendAllMetaData();
                retryCount = 0;
                if (streamingServiceListener != null) {
                    streamingServiceListener.setState(StreamingApplication.PlayerState.PLAYING);
                }
                fireAudioEvent(StreamingApplication.PlayerState.PLAYING);
                // A failure while refreshing the remote controls must not stop the state change
                // from completing.
                try {
                    remoteControlUpdated = true;
                    refreshRemoteControls();
                } catch (Exception e) {
                    // nothing to do here
                }
                break;
            case ExoPlayer.STATE_ENDED:
                Log.d(TAG, "EXO STATE_ENDED");
                if (streamingServiceListener != null) {
                    streamingServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
                }
                fireAudioEvent(StreamingApplication.PlayerState.STOPPED);
                remoteControlUpdated = true;
                refreshRemoteControls();
                break;
            default:
                break;
        }

        if(playbackState == ExoPlayer.STATE_BUFFERING) {
            startBufferingTimer();
        }
        else {
            cancelBufferingTimer();
        }
    }

    /**
     * Hands recovery to retryOnError. Clearing stopping afterwards lets isPlaying report true
     * again once the retry brings the player back to buffering or ready.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e(TAG, "EXO onPlayerError ()");
        Log.e(TAG, "EXO ExoPlaybackException: " + error.getMessage());
        error.printStackTrace();
        retryOnError();
        stopping = false;
    }

    @Override
    public void onPositionDiscontinuity() {
        Log.w(TAG, "EXO onPositionDiscontinuity()");
    }

// ****************************************************************************************
// AdaptiveMediaSourceEventListener Methods (HLS Only)
// ****************************************************************************************

    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
        Log.d(TAG, "EXO HLS onLoadStarted()");
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        Log.d(TAG, "EXO HLS onLoadCompleted()");
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        Log.d(TAG, "EXO HLS onLoadCanceled()");
    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
        Log.d(TAG, "EXO HLS onLoadError()");
    }

    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
        Log.d(TAG, "EXO HLS onUpstreamDiscarded()");
    }

    @Override
    public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
        Log.d(TAG, "EXO HLS onDownstreamFormatChanged()");
    }

// ****************************************************************************************
// IcyMetadataCallback Methods
// ****************************************************************************************

    @Override
    public void playerMetadata(String metadataText) {
        // Called by the Icy data sources with the raw ICY title. With no listener, the text is
        // dropped.
        Log.d(TAG, "EXO playerMetadata (" + metadataText + ")");
        if (streamingServiceListener != null) {

            // The timestamp is taken at arrival, before the delay.
            metaDataList.add(new MetaData(metadataText, new Date().getTime()));

            // While not playing, the entry only waits in metaDataList. The next STATE_READY sends
            // it through sendAllMetaData.
            if(isPlayingOnly())
            {
                long delay = getBufferTime();

                Log.d(TAG, "EXO metadataText: " + metadataText + " (sending in " + (delay / 1000) + "secs)");

                // Delayed by the buffered duration, so a title received with 5000 ms buffered is
                // sent about 5 s later.
                handler.postDelayed(sendMetaDataTask, delay);
            }
        }
    }

    @Override
    public void unMute() {
        super.unMute();
        if(exoPlayer != null) {
            // Sets the audio renderer's gain to full. The base class call runs first.
            ExoPlayer.ExoPlayerMessage volumeMessage = new ExoPlayer.ExoPlayerMessage(audioRenderer, C.MSG_SET_VOLUME, 1.0f);
            exoPlayer.sendMessages(volumeMessage);
        }
    }

    @Override
    public void mute() {
        super.mute();
        if(exoPlayer != null) {
            // A gain of 0.0 silences the renderer while the stream keeps loading and playing.
            ExoPlayer.ExoPlayerMessage volumeMessage = new ExoPlayer.ExoPlayerMessage(audioRenderer, C.MSG_SET_VOLUME, 0.0f);
            exoPlayer.sendMessages(volumeMessage);
        }
    }
}
