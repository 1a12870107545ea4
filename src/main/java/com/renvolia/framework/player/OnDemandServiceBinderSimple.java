/*
 * Plays playlist items with Android's MediaPlayer and keeps the service listener, audio events,
 * remote-control client and notification in step with it. startStreaming sets up audio focus, the
 * noisy-audio receiver and the remote-control client, then shows a buffering notification. It
 * builds a fresh player, runs any preroll, and prepares the stream asynchronously. The listeners
 * attached in createMediaPlayer drive everything after that: onPrepared starts playback and a
 * once-per-second progress loop, onCompletion advances the playlist or tears down, and onError
 * releases the player. The paused, prepared, currentState, playlistIdx and mediaPlayer fields are
 * shared by these callbacks and the public methods, and stopStreaming and clean undo what
 * startStreaming set up.
 */
package com.renvolia.framework.player;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.renvolia.framework.R;
import com.renvolia.framework.player.StreamingApplication.PlayerState;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

public class OnDemandServiceBinderSimple extends OnDemandServiceBinder
{
    protected MediaPlayer mediaPlayer;

    @Override
    public void startStreaming()
    {
        // register receiver
        try
        {
            // Any exception in this setup block is ignored and playback setup continues below, so
            // remote-control or focus failures do not prevent streaming.
            appContext.registerReceiver(noisyAudioStreamReceiver, intentFilter);

            tryToGetAudioFocus();

            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(mMediaButtonReceiverComponent);
            // The broadcast is aimed at the media button receiver component, so hardware media
            // buttons are delivered there.
            mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(onDemandService, 0, intent, 0));

            MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);
            RemoteControlHelper.registerRemoteControlClient(audioManager, mRemoteControlClientCompat);

            // Flags for the media transport control that this client supports.
            // PLAY_PAUSE, PREVIOUS and NEXT
            mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

            // set the metadata
            final OnDemandItem item = playlist.get(playlistIdx);
            // The item's title is stored under the album key and its description under the title
            // key.
            mRemoteControlClientCompat.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, item.title).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, item.description)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, 123456).putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, mAlbumArt).apply();
        }
        catch (Exception e)
        {
        }

        // A new MediaPlayer is built on every start, including each playlist advance from
        // onCompletion, so the previous instance is released here first.
        paused = false;
        if (mediaPlayer != null)
            mediaPlayer.release();

        // create the notification
        final OnDemandItem item = playlist.get(playlistIdx);
        if (!minimalNotifications && notify != null)
            notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_buffering), item.title, item.description, isPlaying(),
                    paused);

        // create player
        mediaPlayer = createMediaPlayer();
        try
        {
            // currentState is set on this path only when a listener exists, whereas the pause path
            // sets it unconditionally.
            if (onDemandServiceListener != null)
            {
                onDemandServiceListener.setState(PlayerState.BUFFERING);
                onDemandServiceListener.setPlaylistIdx(playlistIdx);
                currentState = PlayerState.BUFFERING;
            }

            // fire buffering event
            fireAudioEvent(PlayerState.BUFFERING);

            // do the preroll if needed
            if (preRollUrl != null)
            {
                // If stopStreamDuringPreRoll is set once startPreRoll returns, the method exits
                // before the data source is set, so the content item is never prepared.
                startPreRoll();

                // check if the stream has been stopped
                if (stopStreamDuringPreRoll)
                    return;
            }

            // set the source based on the wifi connection state
            mediaPlayer.setDataSource(Utils.isNetworkWiFi(onDemandService) ? item.hqUrl : item.lqUrl);
            // prepareAsync returns at once; playback begins in the onPrepared listener. The wake
            // and Wi-Fi locks are held from here until stop, error or the end of the playlist.
            mediaPlayer.prepareAsync();
            lock(true);
        }
        catch (Exception e)
        {
            // A failure here is only printed, so listeners are left in the BUFFERING state.
            e.printStackTrace();
        }
    }

    /**
     * Toggles on the paused flag. When no player exists, nothing changes, but the notification is
     * still redrawn.
     */
    @Override
    public void pauseResumeStreaming()
    {
        if (mediaPlayer != null)
        {
            if (!paused)
            {
                // Audio focus is released on pause and requested again on resume, so other apps
                // may play while this item is paused.
                giveUpAudioFocus();

                if (remoteControlRefreshEnabled)
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);

                mediaPlayer.pause();
                if (onDemandServiceListener != null)
                {
                    onDemandServiceListener.setState(PlayerState.PAUSED);
                }
                currentState = PlayerState.PAUSED;
                fireAudioEvent(PlayerState.PAUSED);
                paused = true;
            }
            else
            {
                tryToGetAudioFocus();

                if (remoteControlRefreshEnabled)
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

                mediaPlayer.start();
                // Restarts the progress loop, which stops rescheduling itself whenever the player
                // is not playing.
                primarySeekBarProgressUpdater();
                if (onDemandServiceListener != null)
                {
                    onDemandServiceListener.setState(PlayerState.PLAYING);
                }
                currentState = PlayerState.PLAYING;
                fireAudioEvent(PlayerState.PLAYING);
                paused = false;
            }
        }

        // The notification is redrawn with the buffering text, passing the new paused value so its
        // play/pause state matches.
        if (!minimalNotifications && notify != null)
        {
            // create the notification
            final OnDemandItem item = playlist.get(playlistIdx);
            notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_buffering), item.title, item.description, isPlaying(),
                    paused);
        }
    }

    @Override
    public void stopStreaming()
    {
        try
        {
            // Unregistering a receiver that is not registered throws, which is the case when stop
            // runs twice or before any start; the catch absorbs that.
            appContext.unregisterReceiver(noisyAudioStreamReceiver);
        }
        catch (Exception e)
        {
        }
        giveUpAudioFocus();
        if (mRemoteControlClientCompat != null && remoteControlRefreshEnabled)
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);

        // Locks and flags are reset before the player is torn down, so getDuration and getPosition
        // return 0 from here on.
        lock(false);
        paused = false;
        prepared = false;
        if (mediaPlayer != null)
        {
            try
            {
                if (onDemandServiceListener != null)
                {
                    onDemandServiceListener.setState(PlayerState.STOPPED);
                    currentState = PlayerState.STOPPED;
                }
                // fire stop event
                fireAudioEvent(PlayerState.STOPPED);
                // MediaPlayer.stop is only called while playing; release runs on the normal path
                // and again after an IllegalStateException.
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
            }
            catch (IllegalStateException e)
            {
                mediaPlayer.release();
            }
            catch (Exception e)
            {
            }
            mediaPlayer = null;
        }
    }

    @Override
    public boolean isPlaying()
    {
        // True whenever a player object exists, including while preparing or paused; it does not
        // ask MediaPlayer whether audio is playing.
        return (mediaPlayer != null);
    }

    /**
     * Gets the player duration.
     * 
     * @return the duration
     */
    @Override
    public int getDuration()
    {
        // Gated on prepared because MediaPlayer only reports a duration once prepared; the method
        // returns 0 before onPrepared and after stop, error or completion.
        return (prepared && mediaPlayer != null) ? mediaPlayer.getDuration() : 0;
    }

    /**
     * Gets the player position.
     * 
     * @return the position
     */
    @Override
    public int getPosition()
    {
        return (prepared && mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Seek the player to a particular location in the stream.
     * 
     * @param ms
     *            the position in milliseconds
     */
    @Override
    public void seekTo(final int ms)
    {
        // Unlike getDuration and getPosition, not gated on prepared; a seek requested before start
        // is better set through seekAtStartPosition, which onPrepared applies.
        if (mediaPlayer != null)
        {
            mediaPlayer.seekTo(ms);
        }
    }

    /**
     * Full teardown: stops playback, cancels the notification and stops the owning service, so the
     * binder cannot be restarted after this.
     */
    @Override
    public void clean()
    {
        stopStreaming();
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
        }
        lock(false);
        if (notify != null)
            notify.cancel(NOTIFICATION_ID);

        // stop the player service
        if (onDemandService != null)
            onDemandService.stopSelf();
    }

    @Override
    protected void lock(final boolean state)
    {
        // Each lock is acquired only if not held and released only if held, so repeated lock(true)
        // calls never stack extra holds and lock(false) is a no-op when nothing is held.
        if (state && !wakeLock.isHeld())
        {
            wakeLock.acquire();
        }
        else if (!state && wakeLock.isHeld())
        {
            wakeLock.release();
        }

        if (state && !wifiLock.isHeld())
        {
            wifiLock.acquire();
        }
        else if (!state && wifiLock.isHeld())
        {
            wifiLock.release();
        }
    }

    protected MediaPlayer createMediaPlayer()
    {
        MediaPlayer mPlayer = new MediaPlayer();
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra)
            {
                // Clears the player reference and releases the locks so a later startStreaming
                // builds a fresh player. The listener receives an empty error message followed by
                // STOPPED.
                Log.e("onError [" + what + "] with extra [" + extra + "]");
                prepared = false;
                if (notify != null)
                    notify.cancel(NOTIFICATION_ID);
                mp.release();
                mediaPlayer = null;
                lock(false);
                if (onDemandServiceListener != null)
                {
                    onDemandServiceListener.setError("");
                    onDemandServiceListener.setState(PlayerState.STOPPED);
                    currentState = PlayerState.STOPPED;
                }
                // fire stop audio event
                fireAudioEvent(PlayerState.STOPPED);
                return false;
            }
        });
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
        {
            @Override
            public boolean onInfo(final MediaPlayer mp, final int what, final int extra) 
            {
                // Mid-stream stalls are reported as BUFFERING and recoveries as PLAYING; returning
                // false marks the info as unhandled.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                {
                    if (onDemandServiceListener != null)
                    {
                        onDemandServiceListener.setState(PlayerState.BUFFERING);
                        currentState = PlayerState.BUFFERING;
                    }
                    // fire buffering event
                    fireAudioEvent(PlayerState.BUFFERING);
                }
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                {
                    if (onDemandServiceListener != null)
                    {
                        onDemandServiceListener.setState(PlayerState.PLAYING);
                        currentState = PlayerState.PLAYING;
                    }
                    // fire playing event
                    fireAudioEvent(PlayerState.PLAYING);
                }
                return false;
            }
        });
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
        {
            @Override
            public void onBufferingUpdate(final MediaPlayer mp, final int percent)
            {
                if (onDemandServiceListener != null)
                {
                    onDemandServiceListener.setBufferPercent(percent);
                }
            }
        });
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(final MediaPlayer mp)
            {
                // prepared is set before anything else so position and duration queries work from
                // now on. A pending start offset is applied once and reset to -1, which means
                // none: seekAtStartPosition 30000 seeks to 30 s for this item only.
                prepared = true;
                mp.start();
                if (seekAtStartPosition != -1)
                {
                    mp.seekTo(seekAtStartPosition);
                    seekAtStartPosition = -1;
                }
                if (onDemandServiceListener != null)
                {
                    onDemandServiceListener.setState(PlayerState.PLAYING);
                    currentState = PlayerState.PLAYING;
                }

                // fire start event
                fireAudioEvent(PlayerState.PLAYING);

                primarySeekBarProgressUpdater();

                // create the notification
                if (notify != null)
                {
                    final OnDemandItem item = playlist.get(playlistIdx);
                    // In minimal mode no notification was created at start, so it is created here;
                    // otherwise the buffering notification is updated. "#STREAM#" in the playing
                    // text is replaced by the item title.
                    if (minimalNotifications)
                        notify.createNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_playing).replace("#STREAM#", item.title), item.title, item.description, isPlaying(), paused);
                    else
                        notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_playing).replace("#STREAM#", item.title), item.title, item.description, isPlaying(), paused);
                }
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(final MediaPlayer mp)
            {
                prepared = false;
                // A non-negative index advances the playlist: NEXT and then STOPPED are fired, and
                // startStreaming releases this player and builds the next one. A value of -1 or
                // less ends playback, cancels the notification and releases the player, focus and
                // locks.
                final int newPlaylistIdx = getOnDemandNextPlaylistIdx();
                if (newPlaylistIdx > -1)
                {
                    playlistIdx = newPlaylistIdx;

                    fireAudioEvent(PlayerState.NEXT);
                    fireAudioEvent(PlayerState.STOPPED);
                    startStreaming();
                }
                else
                {
                    // stop the notification
                    if (notify != null)
                        notify.cancel(NOTIFICATION_ID);

                    if (onDemandServiceListener != null)
                    {
                        onDemandServiceListener.setState(PlayerState.STOPPED);
                        currentState = PlayerState.STOPPED;
                    }

                    // fire stop event
                    fireAudioEvent(PlayerState.STOPPED);

                    giveUpAudioFocus();
                    mp.release();
                    mediaPlayer = null;
                    lock(false);
                }
            }
        });

        return mPlayer;
    }

    /**
     * Sends progress as a truncated percentage, computed as a float: a 45000 ms position in a
     * 180000 ms item gives 25. It reschedules itself every 1000 ms only while the player is
     * playing, so pausing or stopping ends the loop and pauseResumeStreaming or onPrepared
     * restarts it. The info manager is keyed by the item id, or by hqUrl when the id is null.
     */
    private void primarySeekBarProgressUpdater()
    {
        try
        {
            if (mediaPlayer != null && mediaPlayer.isPlaying() && playlist != null && playlist.size() > 0)
            {
                final int mediaFileLengthInMilliseconds = mediaPlayer.getDuration(); 
                if (onDemandServiceListener != null)
                    onDemandServiceListener.setProgressPercent((int) (((float) mediaPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100)); 
                final Runnable nextUpdate = new Runnable()
                {

					@Override
                    public void run()
                    {
						primarySeekBarProgressUpdater();
                    }
                };
                handler.postDelayed(nextUpdate, 1000);

                // check if updating meta
                if (infoManager != null)
                {
                	final OnDemandItem item = playlist.get(playlistIdx);
                    infoManager.updateOnDemandInfo((item.id != null ? item.id : item.hqUrl), mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                }
            }
        }
        catch (Exception e)
        {
            Log.e("Exception: " + e.getMessage());
        }
    }

    @Override
    public void unMute()
    {
        if (mediaPlayer != null)
        {
            // Full volume on both channels; neither this nor mute survives into the new player
            // that each startStreaming creates.
            mediaPlayer.setVolume(1.0f, 1.0f);
        }
    }

    @Override
    public void mute()
    {
        // Silences both channels without pausing, so position and buffering continue.
        if (mediaPlayer != null)
        {
            mediaPlayer.setVolume(0.0f, 0.0f);
        }
    }
}
