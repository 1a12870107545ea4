package com.renvolia.framework.player;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.renvolia.framework.R;
import com.renvolia.framework.model.MetaData;
import com.renvolia.framework.model.PlayList;
import com.renvolia.framework.model.PlayListEntry;
import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;
import com.renvolia.framework.utils.BitmapCacheManager;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements MusicFocusable so that the AudioFocusHelper built in onCreate with this binder can
 * call back onGainedAudioFocus and onLostAudioFocus.
 */
public class StreamingServiceBinder extends Binder implements MusicFocusable {

    /**
     * Used only for the pre-roll clip. startPreRoll assigns a fresh player each time, and the
     * player callbacks compare their MediaPlayer argument with this field so that events from
     * older players are ignored.
     */
    protected MediaPlayer mediaPlayer;
    public static final String WIFI_LOCK_NAME = "AimWifiLock";
    public static final String WAKE_LOCK_NAME = "AimWakeLock";
    public static boolean useNewNotificationBehaviour;
    protected static final int NOTIFICATION_IMAGE_SIZE = 192;
    protected static final int REMOTE_CONTROL_IMAGE_SIZE = 640;
    /**
     * Static, so every binder instance shares one wake lock and one Wi-Fi lock, and each onCreate
     * replaces both. The wake lock keeps the PowerManager default of reference counting, but
     * lock() acquires only when it is not held, so a single release frees it.
     */
    protected static PowerManager.WakeLock wakeLock = null;
    protected static WifiManager.WifiLock wifiLock = null;
    protected static final int READ_BUFFER_SIZE = 32 * 1024;
    protected static final int DEFAULT_BUFFER_SIZE = 180000;
    /**
     * Time window for retryOnError while retryTimeout is above -1. Retries are spaced
     * DEFAULT_RETRY_INTERVAL apart, so at most about 45 attempts fit in 90 s, fewer once the time
     * each attempt takes is counted.
     */
    protected static final int DEFAULT_RETRY_TIMEOUT = 90 * 1000; // 90 sec.
    protected static final int DEFAULT_RETRY_INTERVAL = 2 * 1000; // 2 sec.
    /**
     * Delay before bufferTimeoutTask gives up on a stream that has not started. That task resets
     * bufferingTimeoutMs to this value when it fires.
     */
    protected static final int DEFAULT_BUFFERING_TIMEOUT_MS = 15 * 1000; // 15 sec.
    protected static final int MINIMUM_BUFFERING_TIMEOUT_MS = 5 * 1000; // 5 sec.
    /**
     * -1 turns the count limit off, and retryOnError then uses retryTimeout. setMaxRetryCount and
     * setRetryTimeout each set the other limit to -1, so only one limit is active at a time.
     */
    protected static final int DEFAULT_MAX_RETRY = -1; // Unlimited
    protected static final int DEFAULT_READ_TIMEOUT = 0; // Disabled, infinite
    /**
     * Every show, update and cancel call uses this one id, so there is a single player
     * notification.
     */
    protected static final int NOTIFICATION_ID = 12345678;

    protected TelephonyManager telephonyManager;
    protected PhoneStateListener phoneStateListener;

    /**
     * Global switches. When remoteControlRefreshEnabled is false, refreshRemoteControls skips
     * rebuilding the lock-screen client but still updates the notification. When
     * focusHandlingEnabled is false, focus requests and releases, reactions to focus loss and the
     * restart on regain are all skipped.
     */
    public static boolean remoteControlRefreshEnabled = true;
    public static boolean focusHandlingEnabled = true;

    private BitmapCacheManager bitmapCacheManager;

    // Media buttons and lock screen remote control
    protected MediaButtonConfig mediaButtonConfig;
    protected ComponentName mMediaButtonReceiverComponent;
    protected RemoteControlClientCompat mRemoteControlClientCompat;

    protected FileOutputStream recordingFileStream;

    protected volatile Thread streamer;
    protected Service streamingService;
    protected Context appContext;
    protected Bitmap mAlbumArt;
    protected Map<String, String> headers;
    protected AudioManager audioManager = null;

    /**
     * Set only by the call-state listener after it mutes STREAM_MUSIC system-wide. CALL_STATE_IDLE
     * undoes the mute only while this is true, so a mute made elsewhere is left alone.
     */
    protected boolean muted = false;
    // muted for a duckable focus loss; muted itself is the call's mute of the music stream
    protected boolean ducked = false;

    private FetchBitmapTask fetchNotificationBitmapTask;
    private FetchBitmapTask fetchRemoteControlBitmapTask;

    /**
     * A null low-quality URL means there is no alternative, and retryOnError then always uses the
     * high-quality URL and MIME type.
     */
    protected String mediaUrlHighQuality = "";
    protected String mediaUrlLowQuality = null;
    protected boolean highQuality = true;
    protected boolean highQualityOnMobileData = false;
    protected String currentStationName = "";
    protected String userAgent = null;

    protected String mimeTypeHighQuality = null;
    protected String mimeTypeLowQuality = null;
    protected String mimeType = null;
    protected int bitRateHighQuality = 128000;
    protected int bitRateLowQuality = 32000;
    protected int bufferSize = DEFAULT_BUFFER_SIZE;
    protected long totalBytesDownloaded = 0;
    protected int totalBytesRead = 0;
    protected long bufferStartTime = 0;
    protected long bufferTime = 0;
    protected int icyMetaInt = 8192;
    protected long fileLength = 0;
    protected boolean restart = false;
    protected boolean onError = false;

    /**
     * isPlaying() treats every mode except IDLE as playing, so BUFFERING and ERROR also count as
     * playing for notifications, lock-screen state and metadata delivery.
     */
    protected PlayMode playMode = PlayMode.IDLE;

    protected boolean minimalNotifications = false;

    protected StreamingServiceListener streamingServiceListener = null;

    /**
     * Parsed playlist for the current URL. It is null until getStreamingUrl parses one, and again
     * after a parse fails. setSelectedStream clears it and playlistIdx, so the next lookup parses
     * again and starts at entry 0.
     */
    protected PlayList playlist = null;
    protected int playlistIdx = 0;
    protected String streamParams = null;

    /**
     * Created with no Looper argument, so it uses the Looper of the thread that constructs the
     * binder. Every Runnable posted here (sleep, alarm, restart, metadata and pre-roll progress)
     * runs on that thread.
     */
    protected Handler handler = new Handler();

    public boolean parseShoutcastMetaData = true;

    protected int maxRetryCount = DEFAULT_MAX_RETRY;
    /**
     * retryCount counts attempts since the last give-up and is reset only when retryOnError gives
     * up. retryStartTimeMs is taken while retryCount is 0, which marks the start of the time
     * window.
     */
    protected int retryCount = 0;
    protected int retryTimeout = DEFAULT_RETRY_TIMEOUT;
    protected long retryStartTimeMs;
    /**
     * Each startBufferingTimer call creates a new java.util.Timer with its own thread.
     * cancelBufferingTimer cancels that timer and drops the reference.
     */
    protected Timer bufferingTimer = null;
    protected int bufferingTimeoutMs = DEFAULT_BUFFERING_TIMEOUT_MS;

    protected boolean streaming = false;

    public boolean enableRecording = true;
    protected boolean recording = false;
    protected int aacDecoderMetadataDelay = 0;
    protected int ffmpegDecoderMetadataDelay = 0;

    /**
     * stopPreRoll clears preRollUrl, so startPreRoll keeps a local copy. stopStreamDuringPreRoll
     * chooses between stopping the live stream for the clip and only muting it.
     */
    protected String preRollUrl = null;
    protected boolean preRollPlaying = false;
    protected boolean stopStreamDuringPreRoll = false;

    // Play Notification Fields
    protected int notificationSmallImageId = R.drawable.status;
    protected Bitmap notificationLargeImage = null;
    protected String notificationLine1 = null, notificationLine2 = null, notificationLine3 = null;
    protected String notificationLargeImageUrl = null;

    // Audio Focus
    AudioFocusHelper mAudioFocusHelper = null;
    /**
     * Focus as last granted or lost. tryToGetAudioFocus and giveUpAudioFocus change it only when
     * the helper reports success.
     */
    enum AudioFocus {
        /** No audio focus, and no duck (not playing). */
        NoFocusNoDuck,
        /**
         * We don't have audio focus, but can play at a low volume ("ducking").
         */
        NoFocusCanDuck,
        /** We have full audio focus. */
        Focused
    }
    /**
     * Set by onLostAudioFocus from its restart argument on a loss that cannot duck, and cleared
     * once onGainedAudioFocus has restarted the stream.
     */
    public boolean restartOnGainedAudioFocus = false;
    /**
     * Dirty flag for the lock-screen client. Every change to art, text or the notification sets
     * it, and refreshRemoteControls clears it when it rebuilds. It starts true so that the first
     * refresh always builds the client.
     */
    protected boolean remoteControlUpdated = true;

    /** The current high-level state. */
    enum PlayMode {
        IDLE, // media player is idle, not playing anything
        BUFFERING, // media player is preparing to play
        PLAYING, // playback active (media player ready)
        ERROR
    };

    /** The reason for pausing. */
    enum PauseReason {
        UserRequest, // paused by user request
        FocusLoss, // paused because of audio focus loss
    };

    /** The current pause reason and audio focus state. */
    PauseReason mPauseReason = PauseReason.UserRequest;
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    /**
     * The receiver listens only for ACTION_AUDIO_BECOMING_NOISY. refreshRemoteControls registers
     * it and stopStreaming unregisters it.
     */
    private IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private NoisyAudioStreamReceiver noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();

    /**
     * List of metadata entries received from the shoutcast stream.
     * This is needed due to buffering of the stream, as otherwise,
     * the displayed metadata will change before the buffered data has been played.
     */
    protected ArrayList<MetaData> metaDataList = new ArrayList<MetaData>();

    /**
     * Each run delivers at most one entry, the oldest, so entries reach listeners in arrival order
     * however many posts are pending. The timing comes from the delay given to each post, not from
     * the entry. Example: with two entries queued and three posts pending, the first run sends
     * entry 1, the second sends entry 2, and the third finds the list empty and does nothing.
     */
    protected Runnable sendMetaDataTask = new Runnable() {
        @Override
        public void run() {
            if (metaDataList != null && metaDataList.size() > 0) {
                MetaData metaData = metaDataList.remove(0);   // get first element
                if (metaData != null) {
                    // Entries are only queued while a listener is set, but it may be cleared
                    // before the queue drains.
                    if (streamingServiceListener != null) {
                        streamingServiceListener.setMetadata(metaData.metadata);
                    }

                    Bundle data = new Bundle();
                    data.putString("metadata", metaData.metadata);
                    fireMetadataAudioEvent(data);
                }
            }
        }
    };

    /**
     * The three tasks are distinct Runnable objects, so handler.removeCallbacks can cancel the
     * sleep stop, the alarm start and the retry restart independently.
     */
    private Runnable stopOnSleepTimerTask = new Runnable() {
        @Override
        public void run() {
            stopStreaming();
        }
    };

    private Runnable startOnAlarmTask = new Runnable() {
        @Override
        public void run() {
            startStreaming();
        }
    };

    protected Runnable startOnRestartTask = new Runnable() {
        @Override
        public void run() {
            startStreaming();
        }
    };

    /**
     * Copy-on-write, so a listener may add or remove listeners during delivery without disturbing
     * the loop. Each loop sees the list as it was when the loop began.
     */
    private final CopyOnWriteArrayList<AudioEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The last state passed to fireAudioEvent; a repeat of it is dropped. mute(), unMute(), the
     * call events and fireMetadataAudioEvent bypass it and neither read nor set it.
     */
    private StreamingApplication.PlayerState lastState;
    /**
     * Tracks the pre-roll through its quartile events. onPrepared sets it to PRE_ROLL_STARTED,
     * primarySeekBarProgressUpdater advances it, and it returns to IDLE only after
     * PRE_ROLL_COMPLETE.
     */
    private StreamingApplication.PlayerState preRollState = StreamingApplication.PlayerState.IDLE;
    private PreRollListener preRollListener;
    private AimPlayerNotification.Builder notificationBuilder;
    /**
     * Field initializers run in order, and getNotify() returns this same field, so notify starts
     * as null. It becomes usable only after initNotification builds it.
     */
    AimPlayerNotificationProtocol notify = getNotify();

    private String remoteControlImageUrl = null;

    /**
     * Only notifies listeners with UNMUTE; no AudioManager call is made here, so the actual sound
     * change is left to the listeners. Each listener gets its own event object, and lastState is
     * neither checked nor changed.
     */
    public void unMute() {
        for (AudioEventListener listener : listeners) {
            AudioEvent event = new AudioEvent(this, StreamingApplication.PlayerState.UNMUTE, AudioEvent.AudioType.LIVE);
            listener.audioEventReceived(event);
        }
    }

    /**
     * Counterpart of unMute(). It sends MUTE to each listener and is used for a pre-roll that does
     * not stop the stream and for a focus loss that allows ducking.
     */
    public void mute() {
        for (AudioEventListener listener : listeners) {
            AudioEvent event = new AudioEvent(this, StreamingApplication.PlayerState.MUTE, AudioEvent.AudioType.LIVE);
            listener.audioEventReceived(event);
        }
    }

    public AimPlayerNotificationProtocol getNotify() {
        return notify;
    }

    /**
     * Adding a listener that is already present does nothing, so each listener receives each event
     * once.
     */
    public void addAudioEventListener(AudioEventListener l) {

        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeAudioEventListener(AudioEventListener l) {

        listeners.remove(l);
    }

    public void clearAudioEventListeners() {
        listeners.clear();
    }

    /**
     * Delivers a state only when it differs from the previous fireAudioEvent state. Example: the
     * sequence BUFFERING, BUFFERING, PLAYING reaches listeners as BUFFERING, PLAYING. Callers run
     * on the main thread, on retry worker threads and on the buffering Timer thread.
     */
    protected void fireAudioEvent(StreamingApplication.PlayerState state) {
        if (lastState != state) {
            lastState = state;
            AudioEvent evt = new AudioEvent(this, state,
                    AudioEvent.AudioType.LIVE);
            for (AudioEventListener l : listeners) {
                l.audioEventReceived(evt);
            }
        }
    }

    /**
     * Metadata events skip the lastState check, so the same title can be sent twice. The text is
     * stored in the Bundle under the key metadata.
     */
    protected void fireMetadataAudioEvent(Bundle data) {
        AudioEvent evt = new AudioEvent(this, StreamingApplication.PlayerState.METADATA, AudioEvent.AudioType.LIVE, data);
        for (AudioEventListener l : listeners) {
            l.audioEventReceived(evt);
        }
    }

    /**
     * onCreate always creates a new builder, so a builder set here before onCreate is replaced.
     * Set it after onCreate and before initNotification for it to take effect.
     */
    public void setNotificationBuilder(AimPlayerNotification.Builder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
    }

    /**
     * appContext must be set before initPhoneStateListener, which reads system services from it.
     * The Wi-Fi lock is not reference counted, so one release frees it however many acquires came
     * before.
     */
    void onCreate(Service service) {

        streamingService = service;
        appContext = service.getApplicationContext();
        initPhoneStateListener();

        notificationBuilder = new AimPlayerNotification.Builder();

        wifiLock = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_NAME);
        wifiLock.setReferenceCounted(false);

        wakeLock = ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);

        // AudioFocusHelper is created only on API 8 and above. Below that, mAudioFocusHelper stays
        // null, so the focus request and release methods leave mAudioFocus as Focused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAudioFocusHelper = new AudioFocusHelper(appContext, this);
        } else {
            mAudioFocus = AudioFocus.Focused; // no focus feature, so set it to focused for convenience
        }

        bitmapCacheManager = BitmapCacheManager.getInstance();
    }

    void onDestroy() {

    }

    public void setStopStreamDuringPreRoll(boolean stopStreamDuringPreRoll) {
        this.stopStreamDuringPreRoll = stopStreamDuringPreRoll;
    }

    /**
     * Mutes STREAM_MUSIC system-wide when a call rings or is answered, unmutes it when the phone
     * returns to idle, and sends MUTE_FOR_CALL or UNMUTE_CALL_END to listeners. Example: RINGING
     * followed by OFFHOOK mutes and notifies only once, because the second state finds muted
     * already true.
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
                        if (audioManager != null) {
                            if (!muted) {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                                muted = true;

                                for (AudioEventListener listener : listeners) {
                                    // Inside the anonymous PhoneStateListener, this refers to the
                                    // listener object, not the binder, so these call events carry
                                    // the PhoneStateListener as their source.
                                    AudioEvent event = new AudioEvent(this, StreamingApplication.PlayerState.MUTE_FOR_CALL, AudioEvent.AudioType.LIVE);
                                    listener.audioEventReceived(event);
                                }
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (audioManager != null) {
                            if (!muted) {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                                muted = true;

                                for (AudioEventListener listener : listeners) {
                                    AudioEvent event = new AudioEvent(this, StreamingApplication.PlayerState.MUTE_FOR_CALL, AudioEvent.AudioType.LIVE);
                                    listener.audioEventReceived(event);
                                }
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (audioManager != null) {
                            // only unmute if we muted to prevent affecting system.
                            if (muted) {
                                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                                muted = false;


                                for (AudioEventListener listener : listeners) {
                                    AudioEvent event = new AudioEvent(this, StreamingApplication.PlayerState.UNMUTE_CALL_END, AudioEvent.AudioType.LIVE);
                                    listener.audioEventReceived(event);
                                }
                            }
                        }
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Replaces the single StreamingServiceListener. Null is allowed, because every use checks for
     * it. The log line records the caller's stack trace.
     */
    public void setListener(StreamingServiceListener listener) {
        streamingServiceListener = listener;
        Log.d(android.util.Log.getStackTraceString(new Exception()));
    }

    public void setHttpHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Builds one "Key: Value" line per entry, each ending in CRLF, in the map's iteration order. A
     * null map gives an empty string.
     */
    public String getHttpHeaders() {
        String headerText = "";

        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                headerText += header.getKey() + ": " + header.getValue() + "\r\n";
            }
        }
        return headerText;
    }

    public void setSelectedStream(String selectedStream, String stationName, String stationDesc) {
        currentStationName = stationName;
        notificationLine1 = stationName;
        notificationLine2 = stationDesc;
        mediaUrlHighQuality = selectedStream;
        mediaUrlLowQuality = selectedStream;
        playlistIdx = 0;
        playlist = null;
    }

    /**
     * Two-URL form. Passing null as lowQualityStream makes retryOnError always use the
     * high-quality URL.
     */
    public void setSelectedStream(String highQualityStream, String lowQualityStream, String stationName, String stationDesc, boolean hq) {
        currentStationName = stationName;
        notificationLine1 = stationName;
        notificationLine2 = stationDesc;
        mediaUrlHighQuality = highQualityStream;
        mediaUrlLowQuality = lowQualityStream;
        highQuality = hq;
        playlistIdx = 0;
        playlist = null;
    }

    /**
     * A null or empty agent falls back to the JVM's http.agent system property.
     */
    public String getUserAgent() {
        return (userAgent == null || userAgent.length() == 0) ? System.getProperty("http.agent") : userAgent;
    }

    public void setUserAgent(String agent) {
        userAgent = agent;
    }

    /**
     * Sets one MIME type for both qualities. retryOnError copies the type that matches the chosen
     * URL into mimeType.
     */
    public void setMimeType(String mime) {
        mimeTypeHighQuality = mime;
        mimeTypeLowQuality = mime;
    }

    public void setMimeType(String mimeHq, String mimeLq) {
        mimeTypeHighQuality = mimeHq;
        mimeTypeLowQuality = mimeLq;
    }

    public void setMetadataOffset(int aacDecoderDelay, int ffmpegDecoderDelay) {
        aacDecoderMetadataDelay = aacDecoderDelay;
        ffmpegDecoderMetadataDelay = ffmpegDecoderDelay;
    }

    public void setBufferSize(int size) {
        bufferSize = size;
    }

    public void setBitRate(int hqRate, int lqRate) {
        bitRateHighQuality = hqRate;
        bitRateLowQuality = lqRate;
    }

    public void setHighQualityOnMobileData(boolean highQualityOnMobileData) {
        this.highQualityOnMobileData = highQualityOnMobileData;
    }

    public void startStreaming() {}
    /**
     * Only requests audio focus. The parseShoutcastMetaData argument is not stored, so the public
     * field of that name keeps its own value.
     */
    public void startStreaming(final boolean parseShoutcastMetaData) {

        tryToGetAudioFocus();
    }

    /**
     * Rebuilds the lock-screen client only when something marked it dirty and refreshing is
     * enabled. The flag is cleared first, so repeated calls do no extra work. The notification is
     * updated on every call. initRemoteControl must run before this, because it sets the
     * media-button component used by the intent and by the registration.
     */
    public void refreshRemoteControls() {
        if (appContext != null) {
            if (remoteControlUpdated && remoteControlRefreshEnabled) {
                remoteControlUpdated = false;

                appContext.registerReceiver(noisyAudioStreamReceiver, intentFilter);

                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setComponent(mMediaButtonReceiverComponent);
                // Each rebuild creates a new RemoteControlClientCompat around a broadcast
                // PendingIntent for ACTION_MEDIA_BUTTON, aimed at the receiver component.
                mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(streamingService, 0, intent, 0));

                MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mMediaButtonReceiverComponent);
                RemoteControlHelper.registerRemoteControlClient(audioManager, mRemoteControlClientCompat);

                // Only play and stop are offered on the lock screen.
                mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_STOP);

                if (isPlaying()) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                } else {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                }

                mRemoteControlClientCompat.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, notificationLine1).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, notificationLine2).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, mAlbumArt).apply();
            }

            if (notify != null) {
                notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, isPlaying(), false);
            }
        }
    }

    /**
     * Undoes the playback setup in one pass and may be called when nothing is running, because
     * each step checks for null or absorbs the missing-registration error. playMode, the locks and
     * the notification are left as they are; clean() releases the locks and removes the
     * notification.
     */
    public void stopStreaming() {

        // The receiver may not be registered.
        try {
            appContext.unregisterReceiver(noisyAudioStreamReceiver);
        } catch (Exception e) {
        }

        giveUpAudioFocus();

        // Removes a pending retry restart, so a stop during the retry gap is not followed by
        // startOnRestartTask.
        stopRestartTimer();

        // lockscreen remote control
        if (mRemoteControlClientCompat != null) {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }

        // stopPreRoll runs on every stop, whether or not a pre-roll ran. It sends
        // PRE_ROLL_STOPPED, subject to the repeat check, and UNMUTE to listeners.
        stopPreRoll();
        cancelBufferingTimer();

        // Cancels any pending art download started by updateNotificationFromUrl or
        // updateRemoteControl(String).
        if (fetchNotificationBitmapTask != null) {
            fetchNotificationBitmapTask.cancel(true);
        }
        if (fetchRemoteControlBitmapTask != null) {
            fetchRemoteControlBitmapTask.cancel(true);
        }
    }

    /**
     * True in BUFFERING, PLAYING and ERROR; only IDLE counts as not playing.
     */
    public boolean isPlaying() {
        return playMode != PlayMode.IDLE;
    }

    /**
     * Gives the same result as isPlaying(). parseMetaData uses it to decide whether to schedule
     * delivery.
     */
    public boolean isPlayingOnly() {
        return isPlaying();
    }

    /**
     * The amount of times the streaming will retry before giving up on a connection.
     * Disables the retry timeout.
     */
    public void setMaxRetryCount(int maxRetryCount) {
        // With retryTimeout at -1, retryOnError compares retryCount with this limit. Example: a
        // limit of 3 allows retries while retryCount is 0, 1 and 2, so the fourth failure gives
        // up; a limit of 0 gives up at once.
        this.maxRetryCount = maxRetryCount;
        this.retryTimeout = -1;
    }

    /**
     * The length of time in ms that the streaming service will have retrying to connect to a stream for before
     * giving up.
     * @param retryTimeout length in ms.
     */
    public void setRetryTimeout(int retryTimeout) {
        // With maxRetryCount at -1 the count test is unused, and retries continue until
        // retryTimeout ms have passed since the first failure.
        this.retryTimeout = retryTimeout;
        this.maxRetryCount = -1;
    }

    /**
     * Full shutdown in this order: stop, release the pre-roll player, release both locks, remove
     * the notification, drop every AudioEventListener and stop the service. onCreate must have
     * run, because streamingService and the locks are used without null checks.
     */
    public void clean() {

        stopStreaming();
        // mediaPlayer is only assigned by startPreRoll, so it is null if no pre-roll was started.
        if (mediaPlayer != null) mediaPlayer.release();
        lock(false);

        if (notify != null) {
            notify.cancel(NOTIFICATION_ID);
        }

        clearAudioEventListeners();
        streamingService.stopSelf();
    }

    /**
     * true acquires each lock that is not held, and false releases each lock that is held, so
     * repeating a call changes nothing. Example: lock(true) twice and then lock(false) once leaves
     * both locks free. Synchronization keeps each check and its acquire or release together.
     */
    protected synchronized void lock(boolean state) {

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

    public long getTotalBytesDownloaded() {
        return totalBytesDownloaded;
    }

    /**
     * Replaces any pending sleep stop; a delay of 0 or less only cancels it. Example: 1800000
     * stops the stream 30 minutes later on the handler's thread.
     */
    public void setSleepTimer(long delayMs) {
        handler.removeCallbacks(stopOnSleepTimerTask);
        if (delayMs > 0) {
            handler.postDelayed(stopOnSleepTimerTask, delayMs);
        }
    }

    /**
     * Replaces any pending alarm start; a delay of 0 or less only cancels it. The start runs on
     * the handler's thread.
     */
    public void setAlarmTimer(long delayMs) {
        handler.removeCallbacks(startOnAlarmTask);
        if (delayMs > 0) {
            handler.postDelayed(startOnAlarmTask, delayMs);
        }
    }

    public void setStreamParams(String streamParams) {
        this.streamParams = streamParams;
    }

    public long getBufferTime() {
        return bufferTime;
    }

    /**
     * Returns the station name while playMode is not IDLE, and null otherwise.
     */
    public String getPlayingStation() {
        return isPlaying() ? currentStationName : null;
    }

    /***
     * Parse metadata from Shoutcast stream.
     *
     * @param buffer The buffer
     * @param start The start index
     * @param length Number of bytes to read
     */
    protected void parseMetaData(byte[] buffer, int start, int length) {

        // Copies the block out of the read buffer and decodes it with the platform default
        // charset. Shoutcast pads the block with NUL bytes, so the text ends at the first NUL. A
        // block with no NUL at all is dropped.
        byte[] metaData = new byte[length];
        System.arraycopy(buffer, start, metaData, 0, length);

        String metaDataText = new String(metaData);

        int metaDataTextLength = metaDataText.indexOf("\0");

        if (metaDataTextLength != -1) {
            metaDataText = metaDataText.substring(0, metaDataTextLength);

            // Entries are queued only while a listener is set. The delay is bufferTime plus a
            // fixed 14000 ms; for example, a bufferTime of 3000 posts sendMetaDataTask 17000 ms
            // later. When nothing is playing, the entry stays queued for sendAllMetaData.
            if (streamingServiceListener != null) {
                metaDataList.add(new MetaData(metaDataText, new Date().getTime()));

                // we send the first element if player is playing only
                if (isPlayingOnly()) {
                    handler.postDelayed(sendMetaDataTask, bufferTime + 14000);
                }
            }
        }
    }

    /**
     * Posts one sendMetaDataTask per queued entry, delayed by how long ago that entry arrived.
     * Each run takes the head of the list, not a specific entry. Example: entries received 5 s and
     * 2 s ago get posts at 5000 and 2000 ms, and the 2000 ms run sends the older entry first.
     */
    protected void sendAllMetaData() {

        for (MetaData metadata : metaDataList) {
            handler.postDelayed(sendMetaDataTask, new Date().getTime() - metadata.receiveTime);
        }
    }

    protected HashMap<String, String> parseHTTPHeader(String header) {

        String[] headers = header.replace(" ", "").split("\r\n");

        HashMap<String, String> headersHash = new HashMap<String, String>();
        headersHash.put("status", headers[0]);

        for (int i = 1; i < headers.length; i++) {

            String[] pairs = headers[i].split(":", 2);

            if (pairs.length == 2) {
                headersHash.put(pairs[0].toLowerCase(), pairs[1]);
            }
        }
        return headersHash;
    }

    /**
     * Returns the entry at idx with streamParams appended, or null when parsing fails or idx has
     * no entry. The playlist is parsed only when none is held or reloadPlaylist is true, so later
     * calls with other indexes reuse it. A failed parse clears any earlier playlist.
     */
    protected String getStreamingUrl(String url, int idx, boolean reloadPlaylist) {

        String streamUrl = null;

        if (playlist == null || reloadPlaylist) {
            PlayList newPlaylist = new PlayList();
            if (newPlaylist.parse(url)) {
                playlist = newPlaylist;
            } else {
                playlist = null;
            }
        }

        if (playlist != null) {
            PlayListEntry entry = playlist.getStream(idx);

            if (entry != null) {
                if (streamParams != null) {
                    streamUrl = entry.file + streamParams;
                } else {
                    streamUrl = entry.file;
                }
            }
        }

        return streamUrl;
    }

    /**
     * Stops everything. Then, on a worker thread, it moves to the next playlist entry and either
     * schedules another start after DEFAULT_RETRY_INTERVAL or gives up with STOPPED and ERROR.
     */
    protected void retryOnError() {

        stopStreaming();

        String mediaUrl = mediaUrlHighQuality;

        // Low quality is chosen when a low URL exists and either high quality is off or the device
        // is not on Wi-Fi; highQualityOnMobileData is not consulted. Example: with highQuality
        // true, both URLs set and mobile data in use, the low URL and its MIME type are picked.
        if (mediaUrlLowQuality != null) {
            if (!highQuality || !Utils.isNetworkWiFi(streamingService)) {
                mediaUrl = mediaUrlLowQuality;
                mimeType = mimeTypeLowQuality;

            } else {
                mimeType = mimeTypeHighQuality;
            }
        }
        else {
            mimeType = mimeTypeHighQuality;
        }

        final String playlistUrl = mediaUrl;

        Thread thread = new Thread() {

            @Override
            public void run() {

                boolean retry = false;
                // Tries the entry after the current one. When there is no such entry, or no
                // playlist, the index returns to 0. Example: with 3 entries and playlistIdx 2,
                // index 3 returns null and the index wraps to 0.
                String streamUrl = getStreamingUrl(playlistUrl, playlistIdx + 1, false);

                if (streamUrl != null) {
                    playlistIdx++;
                } else {
                    playlistIdx = 0;
                }

                // A retryTimeout above -1 selects the time window; otherwise the count limit
                // applies. Example with the defaults: the first failure at T sets the start, and a
                // failure at T+91 s gives 91000, which is at least 90000, so it gives up.
                if (retryTimeout > -1) {

                    if (retryCount == 0) {
                        retryStartTimeMs = System.currentTimeMillis();
                    }

                    long currentRetryTime = (System.currentTimeMillis() - retryStartTimeMs);

                    if (currentRetryTime < retryTimeout) {
                        retry = true;
                    }
                } else {
                    if (retryCount < maxRetryCount) {
                        retry = true;
                    }
                }

                if (retry) {
                    // Counted before scheduling, so the next failure sees a non-zero count and
                    // keeps the original start of the window.
                    retryCount++;

                    if (streamingServiceListener != null) {
                        streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
                    }
                    fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);

                    // Posts startOnRestartTask on the handler's thread. stopStreaming and
                    // stopRestartTimer remove it.
                    setRestartTimer(DEFAULT_RETRY_INTERVAL);
                } else {

                    if (!minimalNotifications && notify != null) {
                        notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, appContext.getString(R.string.notification_failed), notificationLine1, notificationLine2, isPlaying(), false);
                    }
                    // Resetting here makes the next failure open a new window or count from zero.
                    retryCount = 0;

                    if (streamingServiceListener != null) {
                        streamingServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
                        streamingServiceListener.setError("Error");
                    }
                    // STOPPED and then ERROR are sent as two events, and both pass the repeat
                    // check because they differ.
                    fireAudioEvent(StreamingApplication.PlayerState.STOPPED);
                    fireAudioEvent(StreamingApplication.PlayerState.ERROR);
                }
            }
        };

        thread.start();
    }

    /**
     * Removes any pending restart first, so at most one restart is pending.
     */
    protected void setRestartTimer(long delayMs) {
        handler.removeCallbacks(startOnRestartTask);
        handler.postDelayed(startOnRestartTask, delayMs);
    }

    protected void stopRestartTimer() {
        try {
            handler.removeCallbacks(startOnRestartTask);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the launcher icon as the default art, marks the client dirty and names the receiver
     * class for media-button intents. Call it before refreshRemoteControls, which uses the
     * component, and after onCreate, which supplies appContext and streamingService.
     */
    public void initRemoteControl(Class androidMediaSessionReceiver) {

        mAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);

        remoteControlUpdated = true;

        mMediaButtonReceiverComponent = new ComponentName(streamingService, androidMediaSessionReceiver);
    }

    /**
     * Leaves Focused only when the helper reports that the release succeeded. With no helper, or
     * with focus handling off, mAudioFocus stays as it is.
     */
    void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused && focusHandlingEnabled && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    /**
     * Requests focus unless it is already held. A refused request leaves mAudioFocus unchanged,
     * and nothing here tries again.
     */
    void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused && focusHandlingEnabled && mAudioFocusHelper != null
                && mAudioFocusHelper.requestFocus())
            mAudioFocus = AudioFocus.Focused;
    }

    /** Called when we gain back audio focus after a loss. */
    @Override
    public void onGainedAudioFocus() {
        // A restart happens only after a loss that could not duck and was reported with
        // restart=true. Example: a transient loss stops the stream with the flag set, and the
        // regain then calls startStreaming and clears the flag.
        mAudioFocus = AudioFocus.Focused;

        // restart playback, if necessary
        if (restartOnGainedAudioFocus && focusHandlingEnabled) {
            startStreaming();
            restartOnGainedAudioFocus = false;
        }

        // unmute (if ducked); a call's mute is undone when the call ends
        if (ducked) {
            unMute();
            ducked = false;
        }
    }

    /**
     * Called when we lose audio focus. If the system notifies us that it's ok to "duck"
     * we'll mute. Otherwise, we will stop media playback.
     * @param canDuck If true, then we can duck (just reduce volume). If false, we can't.
     * @param restart True if we should try to resume playback as soon as we are able (i.e., we temporarily lost focus
     *     and it is likely that we will regain it immediately)
     */
    @Override
    public void onLostAudioFocus(boolean canDuck, boolean restart) {
        // The new focus state is stored before the checks below, so it reflects the latest loss
        // even when the reaction is skipped.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // While muted or ducked the loss is ignored, so a ducked player stays muted and is not
        // stopped.
        if (!muted && !ducked && focusHandlingEnabled) {
            if (!canDuck) {
                stopStreaming();
                // Stored after stopStreaming, which does not touch it, so onGainedAudioFocus knows
                // whether to restart.
                restartOnGainedAudioFocus = restart;
            } else {
                mute();
                ducked = true;
            }
        }
    }

    /**
     * Also sets preRollPlaying to false, along with storing the new URL.
     */
    public void setPreRollUrl(String url) {
        preRollUrl = url;
        preRollPlaying = false;
    }

    public boolean isPreRollPlaying() {return preRollPlaying; }

    /**
     * Keeps the URL in a local because stopPreRoll, called directly or through stopStreaming, sets
     * preRollUrl to null; the local copy is put back before setDataSource. Example: when a running
     * pre-roll is restarted, stopPreRoll clears the URL and the local copy restores it.
     */
    public void startPreRoll() {
        String preRoll = preRollUrl;
        if (preRollPlaying) {
            stopPreRoll();
            fireAudioEvent(StreamingApplication.PlayerState.PRE_ROLL_STOPPED);
        }
        // The stream is stopped before the pre-roll is marked playing, as stopStreaming also stops
        // a pre-roll.
        if (stopStreamDuringPreRoll) {
            stopStreaming();
        }
        else {
            // Without a stop, the live stream keeps going and listeners get MUTE; stopPreRoll
            // sends UNMUTE when the clip ends.
            mute();
        }
        preRollPlaying = true;
        if (streamingServiceListener != null) {
            streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
        }
        fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);
        preRollUrl = preRoll;
        // A new player is made for each pre-roll. prepareAsync returns at once, and onPrepared
        // starts playback later.
        mediaPlayer = createPreRollMediaPlayer();
        try {
            mediaPlayer.setDataSource(preRollUrl);
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            // ends the pre-roll as its player's onError does, restarting a stream stopped for it
            stopPreRoll();
            if (stopStreamDuringPreRoll) {
                startStreaming();
            }
        }
    }

    /**
     * Sends STOPPED only if a pre-roll was marked playing and a listener is set, then always sends
     * PRE_ROLL_STOPPED and UNMUTE. The old player is reset and released on a new thread so the
     * caller does not wait. reset is wrapped because it throws IllegalStateException in some
     * player states, and release runs either way.
     */
    public void stopPreRoll() {
        if (preRollPlaying && streamingServiceListener != null) {
            streamingServiceListener.setState(StreamingApplication.PlayerState.STOPPED);
            fireAudioEvent(StreamingApplication.PlayerState.STOPPED);
        }
        fireAudioEvent(StreamingApplication.PlayerState.PRE_ROLL_STOPPED);

        unMute();

        preRollPlaying = false;
        preRollUrl = null;
        if (mediaPlayer != null) {
            final MediaPlayer oldMediaPlayer = mediaPlayer;
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        oldMediaPlayer.reset();
                    } catch (Exception ex) {
                        Log.e("Exception: " + ex.getMessage());
                    }
                    oldMediaPlayer.release();
                }
            };
            t.start();
        }
    }

    /**
     * Ties each callback to the current pre-roll. An error ends the clip and starts the stream.
     * Completion ends the clip and starts the stream only if it was stopped for the pre-roll.
     * Buffering info maps to BUFFERING or PLAYING. Preparation starts playback and the quartile
     * tracking.
     */
    protected MediaPlayer createPreRollMediaPlayer() {
        MediaPlayer mPlayer = new MediaPlayer();

        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // Ignore errors from players that are no longer the current one.
                if (mp == mediaPlayer) {
                    Log.e("onError [" + what + "] with extra [" + extra + "]");
                    preRollUrl = null;
                    stopPreRoll();
                    startStreaming();
                }
                // Returning false tells MediaPlayer the error was not handled, and MediaPlayer
                // then also calls the OnCompletionListener.
                return false;
            }
        });

        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering start and end from the player are passed on as BUFFERING and PLAYING,
                // both to the listener and as audio events.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    if (streamingServiceListener != null) {
                        streamingServiceListener.setState(StreamingApplication.PlayerState.BUFFERING);
                    }
                    fireAudioEvent(StreamingApplication.PlayerState.BUFFERING);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (streamingServiceListener != null) {
                        streamingServiceListener.setState(StreamingApplication.PlayerState.PLAYING);
                    }
                    fireAudioEvent(StreamingApplication.PlayerState.PLAYING);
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

                // Only the current player starts; a stale player that finishes preparing is
                // ignored.
                if (mp == mediaPlayer) {
                    mediaPlayer.start();

                    fireAudioEvent(StreamingApplication.PlayerState.PRE_ROLL_STARTED);
                    // Set after the event and before primarySeekBarProgressUpdater, which only
                    // advances from PRE_ROLL_STARTED.
                    preRollState = StreamingApplication.PlayerState.PRE_ROLL_STARTED;

                    if (streamingServiceListener != null) {
                        streamingServiceListener.setState(StreamingApplication.PlayerState.PLAYING);
                    }
                    fireAudioEvent(StreamingApplication.PlayerState.PLAYING);

                    primarySeekBarProgressUpdater();
                }
            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // PRE_ROLL_COMPLETE is sent only if the progress updater saw the clip pass 75%.
                // Example: a 3 s clip is ticked at about 0, 1 and 2 s (roughly 0%, 33% and 66%),
                // reaches only MIDPOINT and ends without COMPLETE.
                preRollPlaying = false;
                if (preRollState == StreamingApplication.PlayerState.PRE_ROLL_3RD_QUARTILE) {
                    fireAudioEvent(StreamingApplication.PlayerState.PRE_ROLL_COMPLETE);
                    preRollState = StreamingApplication.PlayerState.IDLE;
                }
                stopPreRoll();
                if (stopStreamDuringPreRoll) {
                    startStreaming();
                }
            }
        });

        return mPlayer;
    }

    public void setPreRollListener(PreRollListener listener) {
        preRollListener = listener;
    }

    /**
     * Runs once a second on the handler while the pre-roll player plays, and stops once
     * isPlaying() is false. percentPlayed is position divided by duration, times 100, truncated;
     * for example, 9000 of 30000 ms gives 30. The else-if chain moves at most one quartile per
     * tick and only in order, so a jump from 20% to 80% takes three ticks to reach the 3rd
     * quartile.
     */
    private void primarySeekBarProgressUpdater() {

        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int mediaFileLengthInMilliseconds = mediaPlayer.getDuration();
                int percentPlayed = (int) (((float) mediaPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds ) * 100);

                if (preRollState == StreamingApplication.PlayerState.PRE_ROLL_STARTED && percentPlayed > 25) {

                    preRollState = StreamingApplication.PlayerState.PRE_ROLL_1ST_QUARTILE;
                    fireAudioEvent(preRollState);
                } else if (preRollState == StreamingApplication.PlayerState.PRE_ROLL_1ST_QUARTILE && percentPlayed > 50) {
                    preRollState = StreamingApplication.PlayerState.PRE_ROLL_MIDPOINT;
                    fireAudioEvent(preRollState);
                } else if (preRollState == StreamingApplication.PlayerState.PRE_ROLL_MIDPOINT && percentPlayed > 75    ) {
                    preRollState = StreamingApplication.PlayerState.PRE_ROLL_3RD_QUARTILE;
                    fireAudioEvent(preRollState);
                }
                // The listener gets the raw percentage on every tick, even when no quartile event
                // fires.
                if (preRollListener != null) {
                    preRollListener.setProgressPercent(percentPlayed);
                }

                final Runnable nextUpdate = new Runnable() {
                    @Override
                    public void run() {
                        primarySeekBarProgressUpdater();
                    }
                };
                handler.postDelayed(nextUpdate,1000);
            }
        }
        catch (IllegalStateException e) {
            // MediaPlayer throws this for calls in an invalid state, such as after release.
            // Nothing is reposted then, so the updates end.
            Log.e("IllegalStateException: " + e.getMessage());
        }

    }

    /**
     * Needs onCreate first, for the builder and the service, and setMediaButtons before it for the
     * button config to reach the built notification. It also marks the lock screen dirty.
     */
    public void initNotification(Class<?> notificationActivityClass, String appName, Bitmap notificationImage) {

        notificationLargeImage = notificationImage;
        remoteControlUpdated = true;
        notify = notificationBuilder.setService(streamingService).setMediaButtonConfig(mediaButtonConfig).build(streamingService, notificationActivityClass);
    }

    /**
     * Same as the three-argument form, but also passes useNewNotificationBehaviour to the builder;
     * the static field of that name keeps its value.
     */
    public void initNotification(Class<?> notificationActivityClass, String appName, Bitmap notificationImage, boolean useNewNotificationBehaviour) {

        notificationLargeImage = notificationImage;
        remoteControlUpdated = true;
        notify = notificationBuilder.setService(streamingService).setMediaButtonConfig(mediaButtonConfig).setUseNewNotificationBehaviour(useNewNotificationBehaviour).build(streamingService, notificationActivityClass);
    }

    public void setMediaButtons(MediaButtonConfig config) {
        this.mediaButtonConfig = config;
    }

    /**
     * Sets the ticker text, then shows the notification while playMode is not IDLE and cancels it
     * otherwise.
     */
    public void showNotification(String onDemandName) {

        AimPlayerNotificationProtocol notify = getNotify();
        if (notify != null) {

            notify.setTickerText(onDemandName);

            if (isPlaying()) {
                notify.showNotification();
            } else {
                notify.cancel(NOTIFICATION_ID);
            }
        }
    }

    public void showNotification() {

        AimPlayerNotificationProtocol notify = getNotify();
        if (notify != null) {
            if (isPlaying()) {
                notify.showNotification();
            } else {
                notify.cancel(NOTIFICATION_ID);
            }
        }
    }

    public void hideNotification() {
        AimPlayerNotificationProtocol notify = getNotify();
        if (notify != null) {
            notify.cancel(NOTIFICATION_ID);
        }
    }

    public void setMinimalNotifications(boolean minimal) {
        minimalNotifications = minimal;
    }

    /**
     * Each update overload stores its arguments in the notification fields, marks the lock screen
     * dirty for the next refreshRemoteControls, and pushes the notification if one has been built.
     * Forms that take fewer arguments keep the other fields as they were.
     */
    public void updateNotification() {
        remoteControlUpdated = true;
        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, isPlaying(), false);
        }
    }

    public void updateNotification(String text) {
        notificationLine1 = text;
        remoteControlUpdated = true;
        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, isPlaying(), false);
        }
    }

    public void updateNotification(int smallImageId, Bitmap largeImage) {
        notificationSmallImageId = smallImageId;
        notificationLargeImage = largeImage;
        remoteControlUpdated = true;
        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, isPlaying(), false);
        }
    }

    public void updateNotification(int smallImageId, Bitmap largeImage, String line1, String line2) {
        notificationSmallImageId = smallImageId;
        notificationLargeImage = largeImage;
        notificationLine1 = line1;
        notificationLine2 = line2;
        remoteControlUpdated = true;
        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, isPlaying(), false);
        }
    }

    public void updateNotification(int smallImageId, Bitmap largeImage, String line1, String line2, String line3) {
        notificationSmallImageId = smallImageId;
        notificationLargeImage = largeImage;
        notificationLine1 = line1;
        notificationLine2 = line2;
        notificationLine3 = line3;
        remoteControlUpdated = true;
        if (notify != null) {
            notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), false);
        }
    }

    /**
     * The URL forms store the URL and hand off to updateNotificationFromUrl, which shows the image
     * at once if it is cached, or after it is downloaded.
     */
    public void updateNotification(int smallImageId, String largeImageUrl, String line1, String line2) {
        notificationSmallImageId = smallImageId;
        notificationLargeImageUrl = largeImageUrl;
        notificationLine1 = line1;
        notificationLine2 = line2;
        updateNotificationFromUrl();
    }

    public void updateNotification(int smallImageId, String largeImageUrl, String line1, String line2, String line3) {
        notificationSmallImageId = smallImageId;
        notificationLargeImageUrl = largeImageUrl;
        notificationLine1 = line1;
        notificationLine2 = line2;
        notificationLine3 = line3;
        updateNotificationFromUrl();
    }

    public void updateNotification(int smallImageId, String largeImageUrl) {
        notificationSmallImageId = smallImageId;
        notificationLargeImageUrl = largeImageUrl;
        updateNotificationFromUrl();
    }

    /**
     * A hit in the memory cache updates at once. On a miss, any earlier download is cancelled and
     * a new one fetches the image at 192 by 192. On completion, a non-null image is cached under
     * the URL and the notification is updated; a null result clears the large image.
     */
    public void updateNotificationFromUrl() {

        Bitmap bitmap = bitmapCacheManager.getBitmapFromMemCache(notificationLargeImageUrl);

        if (bitmap != null) {

            remoteControlUpdated = true;
            notificationLargeImage = bitmap;

            if (notify != null) {
                notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), false);
            }

        } else {

            if (fetchNotificationBitmapTask != null) {
                fetchNotificationBitmapTask.cancel(true);
            }
            fetchNotificationBitmapTask = new FetchBitmapTask(NOTIFICATION_IMAGE_SIZE, NOTIFICATION_IMAGE_SIZE, false) {

                @Override
                protected void onPostExecute(Bitmap result) {

                    // notificationLargeImageUrl is read when the download ends, so the image is
                    // cached under the URL that is current at that moment.
                    if (result != null) bitmapCacheManager.addBitmapToMemoryCache(notificationLargeImageUrl, result);

                    remoteControlUpdated = true;
                    notificationLargeImage = result;

                    if (notify != null) {
                        notify.updateNotification(NOTIFICATION_ID, notificationSmallImageId, notificationLargeImage, null, notificationLine1, notificationLine2, notificationLine3, isPlaying(), false);
                    }
                }
            };
            fetchNotificationBitmapTask.execute(Uri.parse(notificationLargeImageUrl));
        }
    }

    /**
     * Sets the art from a drawable resource and marks it dirty; the change appears on the next
     * refreshRemoteControls.
     */
    public void updateRemoteControl(int resourceId) {
        mAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), resourceId);
        remoteControlUpdated = true;
    }

    public void updateRemoteControl(final Bitmap bitmap, String nowPlayingText, final String stationColor) {

        int drawColor = 0;
        if (stationColor != null) {
            drawColor = Color.parseColor(stationColor);
        }
        if (drawColor == 0) {
            drawColor = 0;
        }

        if (bitmap != null) {
            try {

                final RectF targetRect = new RectF(0.0f, 63.0f, 288.0f, 288.0f -63.0f);

                Bitmap dest = Bitmap.createBitmap(288, 288, bitmap.getConfig());
                Canvas canvasDes = new Canvas(dest);
                canvasDes.drawColor(android.graphics.Color.TRANSPARENT);
                canvasDes.drawBitmap(bitmap, null, targetRect, null);

                Bitmap background = Bitmap.createBitmap(288, 288, Bitmap.Config.ARGB_8888);
                Canvas canvasBk = new Canvas(background);
                canvasBk.drawColor(drawColor);

                Bitmap bm = Bitmap.createBitmap(dest.getWidth(), dest.getHeight(), dest.getConfig());
                Canvas canvas = new Canvas(bm);
                // The background is drawn first and the band on top, so the color shows only above
                // and below the band and through any transparent pixels.
                canvas.drawBitmap(background,new Matrix(),null );
                canvas.drawBitmap(dest,0,0,null);

                mAlbumArt = bm;
            } catch (Exception e) {
                mAlbumArt = null;
            }
        } else {
            mAlbumArt = null;
        }

        notificationLine2 = nowPlayingText;
        remoteControlUpdated = true;

        refreshRemoteControls();
    }

    /**
     * resize true fits the bitmap into the same 288 by 162 band on a transparent 288 by 288
     * square; resize false uses it unchanged. A failure, such as a null bitmap with resize true,
     * falls back to the launcher icon.
     */
    public void updateRemoteControl(Bitmap bitmap, boolean resize) {
        try {
            if (resize) {
                final RectF targetRect = new RectF(0.0f, 63.0f, 288.0f, 288.0f -63.0f);

                Bitmap dest = Bitmap.createBitmap(288, 288, bitmap.getConfig());
                Canvas canvas = new Canvas(dest);
                canvas.drawColor(Color.TRANSPARENT);
                canvas.drawBitmap(bitmap, null, targetRect, null);

                mAlbumArt = dest;
            } else {
                mAlbumArt = bitmap;
            }
        } catch (Exception e) {
            mAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        }
        remoteControlUpdated = true;
    }

    /**
     * Scales the bitmap to screenWidth and centers it vertically on a screen-sized ARGB canvas; a
     * taller result is cropped at the top and bottom. Because preScale comes after postTranslate,
     * the matrix scales first and then translates. Example: 640 by 360 onto 1080 by 1920 gives a
     * scale of 1.6875, a scaled height of 607.5 and a yTranslation of 656.25. Any failure falls
     * back to the launcher icon.
     */
    public void updateRemoteControl(Bitmap bitmap, int screenWidth, int screenHeight) {
        try {

            Bitmap background = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

            float originalWidth = bitmap.getWidth();
            float originalHeight = bitmap.getHeight();

            Canvas canvas = new Canvas(background);

            float scale = screenWidth/originalWidth;

            float xTranslation = 0.0f;
            float yTranslation = (screenHeight - originalHeight * scale)/2.0f;

            Matrix transformation = new Matrix();
            transformation.postTranslate(xTranslation, yTranslation);
            transformation.preScale(scale, scale);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);

            canvas.drawBitmap(bitmap, transformation, paint);

            mAlbumArt = background;
        } catch (Exception e) {
            mAlbumArt = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.launcher);
        }
        remoteControlUpdated = true;
    }

    /**
     * Uses the memory cache when it holds the URL, but a cache hit only marks the art dirty and
     * does not refresh. On a miss it cancels any earlier download and fetches at 640 by 640. The
     * URL is stored in remoteControlImageUrl before execute, so onPostExecute caches under it. The
     * result, even a null one, becomes the art, and the controls refresh.
     */
    public void updateRemoteControl(String bitmapUrl) {

        Bitmap bitmap = bitmapCacheManager.getBitmapFromMemCache(bitmapUrl);

        if (bitmap != null) {

            mAlbumArt = bitmap;
            remoteControlUpdated = true;

        } else {

            if (fetchRemoteControlBitmapTask != null) {
                fetchRemoteControlBitmapTask.cancel(true);
            }
            fetchRemoteControlBitmapTask = new FetchBitmapTask(REMOTE_CONTROL_IMAGE_SIZE, REMOTE_CONTROL_IMAGE_SIZE, false) {

                @Override
                protected void onPostExecute(Bitmap result) {

                    if (result != null) bitmapCacheManager.addBitmapToMemoryCache(remoteControlImageUrl, result);

                    remoteControlUpdated = true;
                    mAlbumArt = result;

                    refreshRemoteControls();
                }
            };

            remoteControlImageUrl = bitmapUrl;
            fetchRemoteControlBitmapTask.execute(Uri.parse(remoteControlImageUrl));
        }
    }

    /**
     * Chooses by the highQuality flag alone. retryOnError also considers Wi-Fi, so the two can
     * differ on mobile data.
     */
    public String getMediaUrl() {
        return highQuality ? mediaUrlHighQuality : mediaUrlLowQuality;
    }

    public String getMimeType() {
        return highQuality ? mimeTypeHighQuality : mimeTypeLowQuality;
    }

    public String getNotificationLine1() {
        return notificationLine1;
    }

    public String getNotificationLine2() {
        return notificationLine2;
    }

    /**
     * Only fires NEXT or PREVIOUS, and the listeners perform the switch. Because fireAudioEvent
     * drops a repeat of its last state, a second NEXT with no other state in between is not
     * delivered.
     */
    public void nextStation() {
        fireAudioEvent(StreamingApplication.PlayerState.NEXT);
    }

    public void previousStation() {
        fireAudioEvent(StreamingApplication.PlayerState.PREVIOUS);
    }

    /**
     * Stops streaming when ACTION_AUDIO_BECOMING_NOISY arrives, as when headphones are unplugged;
     * the action check ignores any other intent.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                StreamingServiceBinder.this.stopStreaming();
            }
        }
    }

    protected void startBufferingTimer() {

        // Each call makes a new Timer thread, so any old timer is cancelled first; left running it
        // would time out a stream that has since started.
        cancelBufferingTimer();
        // The timer uses bufferingTimeoutMs as it stands now; bufferTimeoutTask resets the value
        // to the default before retrying.
        bufferingTimer = new Timer();
        bufferingTimer.schedule(new bufferTimeoutTask(), bufferingTimeoutMs);
    }

    /**
     * Always leaves the field null, so a later cancel or start finds no timer. Timer.cancel lets a
     * task that is already running finish, so bufferTimeoutTask can complete after stopStreaming
     * cancels the timer it runs on.
     */
    protected void cancelBufferingTimer() {

        try {
            if (bufferingTimer != null) {
                bufferingTimer.cancel();
            }
        } catch (Exception ex) {
            Log.e("Exception: " + ex.getMessage());
        }
        bufferingTimer = null;
    }

    /**
     * Runs on the Timer's own thread, not on the handler. While a pre-roll plays, the wait starts
     * over with a fresh timer, so the live stream is not timed out during a pre-roll. Otherwise it
     * stops the stream and enters retryOnError, which calls stopStreaming again.
     */
    protected class bufferTimeoutTask extends TimerTask {

        @Override
        public void run() {

            if (preRollPlaying) {
                cancelBufferingTimer();
                startBufferingTimer();
            } else {
                bufferingTimeoutMs = DEFAULT_BUFFERING_TIMEOUT_MS;

                stopStreaming();
                retryOnError();
            }
        }
    }
}
