package com.renvolia.framework.player;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import com.renvolia.framework.notification.AimPlayerNotification;
import com.renvolia.framework.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class StreamingApplication extends Application implements StreamingServiceListener, AudioEventListener {

	/**
	 * Enum representing the different player states
	 */
	public enum PlayerState {
		IDLE ( 0 ),
		STOPPED ( 1 ),
		PAUSED ( 2 ),
		BUFFERING ( 3 ),
		PLAYING ( 4 ),
		ERROR ( 5 ),
	    NEXT ( 6 ),
	    PRE_ROLL_STARTED ( 7 ),
	    PRE_ROLL_STOPPED ( 8 ),
	    PREVIOUS ( 9 ),
	    METADATA ( 10 ),
	    UNMUTE_CALL_END ( 11 ),
	    MUTE_FOR_CALL ( 12 ),
	    UNMUTE ( 13 ),
	    MUTE ( 14 ),
	    PRE_ROLL_1ST_QUARTILE ( 15 ),
	    PRE_ROLL_MIDPOINT ( 16 ),
	    PRE_ROLL_3RD_QUARTILE ( 17 ),
	    PRE_ROLL_COMPLETE ( 18 );
		
	    /**
	     * Filled by the static block below, which runs after all constants exist; valueOf(int)
	     * depends on it.
	     */
	    private static Map<Integer, PlayerState> map = new HashMap<Integer, PlayerState>();
	    private int code;
	    
	    static {
	        for ( PlayerState state : PlayerState.values() ) {
	            map.put ( state.code, state );
	        }
	    }
	    
	    /**
	     * Returns the same code each constant was built with, but through its own switch, so a new
	     * constant needs both its constructor number and a case here, or it reports 0. A null
	     * state also gives 0, the same as IDLE.
	     */
	    public static int getValue ( PlayerState state ) {
	    	int code = 0;
	    	if ( state != null ) {
		    	switch ( state ) {
			    	case IDLE:
						code = 0;
						break;
			    	case STOPPED:
			    		code = 1;
						break;
					case PAUSED:
			    		code = 2;
						break;
					case BUFFERING:
			    		code = 3;
						break;
					case PLAYING:
			    		code = 4;
						break;
					case ERROR:
			    		code = 5;
						break;
			        case NEXT:
			            code = 6;
			            break;
			        case PRE_ROLL_STARTED:
			            code = 7;
			            break;
			        case PRE_ROLL_STOPPED:
			            code = 8;
			            break;
			        case PREVIOUS:
			            code = 9;
			            break;
			        case METADATA:
			            code = 10;
			            break;
			        case UNMUTE_CALL_END:
			            code = 11;
			            break;
			        case MUTE_FOR_CALL:
			            code = 12;
			            break;
			        case UNMUTE:
			            code = 13;
			            break;
			        case MUTE:
			            code = 14;
			            break;
			        case PRE_ROLL_1ST_QUARTILE:
			            code = 15;
			            break;
			        case PRE_ROLL_MIDPOINT:
			            code = 16;
			            break;
			        case PRE_ROLL_3RD_QUARTILE:
			            code = 17;
			            break;
			        case PRE_ROLL_COMPLETE:
			            code = 18;
			            break;
			    }
	    	}
	        return code;
	    }
	    
	    /**
	     * Overloads the built-in valueOf(String). An unknown code, for example 19 or -1, gives
	     * null rather than an exception, so callers must check for null.
	     */
	    public static PlayerState valueOf(int code) {
	        return map.get(code);
	    }
	    
	    PlayerState ( int code ) {
	    	this.code = code;
	    }
	}
	
	/**
	 * Reference to this application instance
	 */
	public StreamingApplication app = this;
	public String appId;
	public String appName;
	
	/**
	 * The streaming service monitor
	 */
	public StreamingServiceMonitor monitor = null;
	
	/**
	 * Flag to indicate that streaming is occurring or is initiating
	 */
	public boolean playing = false;
	
	/**
	 * The streaming service binder
	 */
	public StreamingServiceBinder streamingServiceBinder = null;
	
	/**
	 * The OnDemand service binder
	 */
	public OnDemandServiceBinder onDemandServiceBinder = null;
	
	/**
	 * Stored only; nothing in this class reads these receiver classes.
	 */
	public Class streamingIntentReceiverClass = null;
	public Class onDemandIntentReceiverClass = null;
	
	/**
	 * Initializes the framework service and monitor
	 */
	@SuppressWarnings("unchecked")
	public void init() {
		// The service is started before it is bound, so it keeps running after unbindService in
		// clean(); binding alone would let it stop once the last client unbinds.
		Intent serviceIntent = new Intent ( this, streamingServiceClass );
		startService ( serviceIntent );
		// The binder is only assigned later, in onServiceConnected, so every setter on this class
		// called right after init() does nothing until the connection arrives.
		if ( streamingServiceBinder == null ) {
			getApplicationContext().bindService ( serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE );
		}
		Intent onDemandServiceIntent = new Intent ( this, onDemandServiceClass );
		startService ( onDemandServiceIntent );
		if ( onDemandServiceBinder == null ) {
			getApplicationContext().bindService ( onDemandServiceIntent, onDemandServiceConnection, Context.BIND_AUTO_CREATE );
		}
		// A new monitor is built on every call, replacing any earlier one, even when the services
		// were already bound.
		monitor = new StreamingServiceMonitor ( this );
	}
	
	/**
	 * Set the streaming service identifier
	 * @param id streaming service identifier
	 */
	public void setId ( String id ) {
		appId = id;
	}
	
	/**
	 * Holds the current streaming service
	 */
	protected Class streamingServiceClass = StreamingService.class; 
	protected Class onDemandServiceClass = OnDemandService.class;
	
	/**
	 * Set the streaming service
	 * @param streamingService streaming service
	 */
	public void setStreamingService ( Class streamingService ) {
		streamingServiceClass = streamingService;
	}
	
	public void setOnDemandService ( Class onDemandService ) {
		onDemandServiceClass = onDemandService;
	}
	
	public void setStreamingIntentReceiver ( Class streamingIntentReceiver ) {
		streamingIntentReceiverClass = streamingIntentReceiver;
	}
	
	public void setOnDemandIntentReceiver ( Class onDemandIntentReceiver ) {
		onDemandIntentReceiverClass = onDemandIntentReceiver;
	}
	
	/**
	 * Returns true if the audio stream is playing
	 * @return true if audio stream is playing
	 */
	public boolean isPlaying () {
		// False while the streaming service is unbound, even if the service is still playing.
		return streamingServiceBinder != null && streamingServiceBinder.isPlaying();
	}
	
	/**
	 * Sets the maximum number of retries
	 * @param maxRetryCount maximum retry count
	 * @return always false
	 */
	public boolean setMaxRetryCount ( int maxRetryCount ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setMaxRetryCount ( maxRetryCount );
		// The result never reflects the binder call; it is false whether or not the value was
		// passed on.
		return false;
	}
	
	/**
	 * Sets the reconnection timeout
	 * @param retryTimeout reconnection timeout
	 * @return always false
	 */
	public boolean setRetryTimeout ( int retryTimeout ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setRetryTimeout ( retryTimeout );
		return false;
	}
	
	/**
	 * Set minimal notifications
	 * @param minimalNotifications flag
	 */
	public void setMinimalNotifications ( boolean minimalNotifications ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setMinimalNotifications ( minimalNotifications );
	}
	
	/**
	 * Set the user agent
	 * @param userAgent user agent
	 */
	public void setUserAgent ( String userAgent ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setUserAgent ( userAgent );
	}
	
	/**
	 * Set the stream parameters
	 * @param params stream params
	 */
	public void setStreamParams ( String params ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setStreamParams ( params );
	}
	
	/**
	 * Set the stream mime type
	 * @param mimeType mime type
	 */
	public void setMimeType ( String mimeType ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setMimeType ( mimeType );
	}

	/**
	 * Set the stream mime type's
	 * @param hqMimeType high quality mime type
	 * @param lqMimeType low quality mime type
	 */
	public void setMimeType ( String hqMimeType, String lqMimeType ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setMimeType ( hqMimeType, lqMimeType );
	}

	/**
	 * Set whether the high quality stream is used on mobile data
	 */
	public void setHighQualityOnMobileData ( boolean hqStream ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setHighQualityOnMobileData( hqStream );
	}
	
	/**
	 * Set the stream metadata delay
	 * @param aacOffset milliseconds delay between playback buffer, and metadata
	 */
	public void setMetadataOffset ( int aacOffset, int ffmpegOffset ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setMetadataOffset ( aacOffset, ffmpegOffset );
	}
	
	/**
	 * Set the HTTP Headers for MediaPlayer
	 * @param headers HTTP Headers for MediaPlayer
	 */
	public void setHttpHeaders ( Map<String, String> headers ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setHttpHeaders ( headers );
	}
	
	/**
	 * 0 means either nothing was downloaded or the streaming service is not bound.
	 */
	public long getTotalBytesDownloaded() {
		if ( streamingServiceBinder != null ) return streamingServiceBinder.getTotalBytesDownloaded();
		return 0;
	}
	
	public void setBitRate ( int hq, int lq ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setBitRate(hq, lq);
	}
	
	public void setSleepTimer ( long duration ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setSleepTimer(duration);	
	}
	
	public void setAlarmTimer ( long duration ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setAlarmTimer(duration);
	}
	
	public void initBuffer ( int minBuffer, int maxBuffer, long bufferForPlayback, long bufferForPlaybackAfterRebuffer ) {
		// Buffer sizes only reach ExoPlayer-backed binders; for any other binder the call is
		// silently dropped.
		if ( streamingServiceBinder != null && streamingServiceBinder instanceof StreamingServiceBinderExo ) 
			( (StreamingServiceBinderExo)streamingServiceBinder ).initBuffer(minBuffer, maxBuffer, bufferForPlayback, bufferForPlaybackAfterRebuffer);	
	}
	
	//set the url for the preroll audio
	public void setPreRollUrl ( String preRollUrl ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setPreRollUrl ( preRollUrl );
	}
	
	//set flag for stop stream during preroll
	public void setStopStreamDuringPreRoll ( boolean stop ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setStopStreamDuringPreRoll ( stop );
	}
	
	//set listener to notify when preroll is done
	public void setPreRollListener ( PreRollListener listener ) {
		if ( streamingServiceBinder != null ) streamingServiceBinder.setPreRollListener ( listener );
	}
	
	/**
	 * is preroll playing?
	 * @return true if preroll is playing
	 */
	public boolean isPreRollPlaying() {
		if ( streamingServiceBinder != null ) return streamingServiceBinder.isPreRollPlaying();
		return false;
	}
	
	public void stopPreRoll () {
		if ( streamingServiceBinder != null ) streamingServiceBinder.stopPreRoll();
	}

	/**
	 * set the url for the preroll audio on demand player
	 * @param url preroll audio url
	 */
	public void setPreRollOnDemandUrl ( String url ) {
		if ( onDemandServiceBinder != null ) onDemandServiceBinder.setPreRollUrl ( url );
	}
	
	/**
	 * set flag to stop on demand audio during preroll
	 */
	public void setStopOnDemandDuringPreRoll ( boolean stop ) {
		if ( onDemandServiceBinder != null ) onDemandServiceBinder.setStopStreamDuringPreRoll ( stop );
	}
	
	/**
	 * set listener to notify when preroll is done for on demand
	 * @param listener preroll audio event listener
	 */
	public void setPreRollOnDemandListener ( PreRollListener listener ) {
		if ( onDemandServiceBinder != null ) onDemandServiceBinder.setPreRollListener ( listener );
	}
	
	/**
	 * is on demand preroll playing?
	 * @return isPreRollPlaying returns true if a preroll is playing
	 */
	public boolean isPreRollOnDemandPlaying() {
		if ( onDemandServiceBinder != null ) return onDemandServiceBinder.isPreRollPlaying();
		return false;
	}
	
	public void stopPreRollOnDemand () {
		if ( onDemandServiceBinder != null ) onDemandServiceBinder.stopPreRoll();
	}
	
	/**
	 * Streaming takes precedence: when live audio is playing, on-demand audio is left as it is.
	 * Nothing happens when neither is playing.
	 */
	public void mute() {
		if ( isPlaying() ) {
			if ( streamingServiceBinder != null ) 
				streamingServiceBinder.mute();
		} else if ( isOnDemandPlaying() ) {
			if ( onDemandServiceBinder != null )
				onDemandServiceBinder.mute();
		}
	}
	
	public void unMute() {
		if ( isPlaying() ) {
			if ( streamingServiceBinder != null )
				streamingServiceBinder.unMute();
		} else if ( isOnDemandPlaying() ) {
			if ( onDemandServiceBinder != null )
				onDemandServiceBinder.unMute();
		}
	}
	
	/**
	 * removes any remaining notifications and services
	 */
	public void clean () {
		Log.e("clean ()");
		// Only the streaming side is released; the on-demand binder and its connection stay in
		// place.
		if ( streamingServiceBinder != null ) {
			streamingServiceBinder.clean ();
			// The field is cleared before unbinding, so a second clean() skips the unbind instead
			// of unbinding an unbound connection, which would throw.
			streamingServiceBinder = null;
			unbindService ( serviceConnection );
		}
		// Reset even when no binder was bound.
		timeToFillBuffer = 0;
	}
	
	/**
	 * The last error message
	 */
	public String error = null;
	
	/**
	 * Get any error messages from the service
	 * @return error message
	 */
	public String getError () {
		// Reading consumes the error, so a second call returns null until setError runs again.
		String e = error;
		error = null;
		return e;
	}
	
	/**
	 * Allows the monitor to feed the framework with errors
	 * @param err service error message
	 */
	@Override
	public void setError ( String err ) {
		// Overwrites any unread error; only the latest one is kept.
		error = err;
	}
	
	/**
	 * Returns the current player state
	 * @return player state
	 */
	public PlayerState getPlayerState () {
		return playerState;
	}
	
	/**
	 * The last service information message
	 */
	public String info = null;
	
	/**
	 * Get any information messages from the service
	 * @return service information message
	 */
	public String getInfo () {
		// Unlike getError, reading does not clear the message.
		return info;
	}
	
	public PlayerState playerState = PlayerState.IDLE;
	
	/**
	 * Amount of time taken to fill the streaming buffer 
	 */
	public long timeToFillBuffer = 0;
	
	/**
	 * Returns the time taken to fill the streaming buffer
	 * @return time to fill buffer
	 */
	public long getTimeToFillBuffer () {
		return timeToFillBuffer;
	}
	
	/**
	 * Allows the streaming monitor to set time to fill buffer
	 * @param time time to fill buffer
	 */
	@Override
	public void setTimeToFillBuffer ( long time ) {
		timeToFillBuffer = time;
	}
	
	/**
	 * 0 when the streaming service is not bound.
	 */
	public long getBufferTime () {
		if ( streamingServiceBinder != null ) return streamingServiceBinder.getBufferTime();
		return 0;
	}
	
	/**
	 * Holds the current metadata
	 */
	public String metadata = null;
	
	/**
	 * Gets the streaming mpeg metadata
	 * @return streaming metadata
	 */
	public String getMetadata () {
		return metadata;
	}
	
	/**
	 * Allows the streaming monitor to set metadata
	 * @param strMetadata stream metadata
	 */
	@Override
	public void setMetadata ( String strMetadata ) {
		metadata = strMetadata;
	}
	
	public boolean isOnDemandPlaying(){
		return onDemandServiceBinder != null && onDemandServiceBinder.isPlaying();
	}
	
	public boolean isOnDemandPaused() {
		return onDemandServiceBinder != null && onDemandServiceBinder.isPaused();
	}
	
	/**
	 * 0 when the on-demand service is not bound, matching an empty item.
	 */
	public int getOnDemandDuration(){
		if ( onDemandServiceBinder != null ) return onDemandServiceBinder.getDuration();
		return 0;
	}
	
	public int getOnDemandPosition(){
		if ( onDemandServiceBinder != null ) return onDemandServiceBinder.getPosition();
		return 0;
	}

	/**
	 * IDLE when unbound, which cannot be told apart from a bound but idle player.
	 */
	public PlayerState getOnDemandState(){
		if ( onDemandServiceBinder != null ) return onDemandServiceBinder.getState();
		return PlayerState.IDLE;
	}
	
	public void seekOnDemand(int position){
		if ( onDemandServiceBinder != null ) onDemandServiceBinder.seekTo(position);
	}
	
	public void setMinimalOnDemandNotifications ( boolean minimalNotifications ) {
		if ( onDemandServiceBinder != null ) onDemandServiceBinder.setMinimalNotifications(minimalNotifications);
	}

	/**
	 * 0 when unbound is also a valid playlist index, so callers cannot tell the two apart.
	 */
	public int getOnDemandPlaylistIdx() {
		if ( onDemandServiceBinder != null ) return onDemandServiceBinder.getCurrentPlaylistIdx();
		return 0;
	}
	
	public void setOnDemandPlaylistIdx( int playlistIdx ) {
		if ( onDemandServiceBinder != null )  onDemandServiceBinder.setCurrentPlaylistIdx( playlistIdx ) ;
	}
	
	public void updateOnDemandPlaylistIdx( int playlistIdx ) {
		if ( onDemandServiceBinder != null ) onDemandServiceBinder.updateCurrentPlaylistIdx( playlistIdx );
	}
	
	/**
	 * set shuffle enable or disble in plylist for on demand audio
	 * @param isShuffle whether shuffle is to be enable or disable
	 */
	public void setOnDemandShuffle( boolean isShuffle){
		if ( onDemandServiceBinder != null ) onDemandServiceBinder.setShuffle( isShuffle );
	}
	
	/**
	 * setGaplessAudioEnable for onDemand audio if player is ExoPlayer
	 * @param isEnable whether GaplessAudio to be enable or disable
	 */
	public void setOnDemandGaplessAudioEnable( boolean isEnable){
		// Gapless playback can only be set on ExoPlayer-backed on-demand binders; other binders
		// ignore the request.
		if ( onDemandServiceBinder != null && onDemandServiceBinder instanceof OnDemandServiceBinderExo )
			( (OnDemandServiceBinderExo)onDemandServiceBinder ).setGaplessAudioEnable( isEnable );
	}
	
	/**
	 * Called by the service side to record the latest streaming state returned by getPlayerState.
	 */
	@Override
	public void setState(PlayerState state) {
		this.playerState = state;
	}
	
	/**
	 * Adds AudioEventListener to receive updates on audio and call actions
	 * @param listener  AudioEventListener
	 */
	public void addAudioEventListener( AudioEventListener listener ){
		// The listener only reaches binders connected at this moment; one that connects later will
		// not receive it, so call this after both services are connected.
		if ( onDemandServiceBinder != null )
			onDemandServiceBinder.addAudioEventListener( listener );
		if ( streamingServiceBinder != null )
			streamingServiceBinder.addAudioEventListener( listener );	
	}
	
	/**
	 * Removed AudioEventListener which has been already added to receive updates of audio and call actions
	 * @param listener  AudioEventListener
	 */
	public void removeAudioEventListener( AudioEventListener listener ){
		// Like adding, this only reaches binders bound right now.
		if ( onDemandServiceBinder != null )
			onDemandServiceBinder.removeAudioEventListener( listener );
		if ( streamingServiceBinder != null )
			streamingServiceBinder.removeAudioEventListener( listener );
	}
	
	/**
	 * Returns the OnDemandServiceListener which listens to updates of OnDemand audio content
	 * @return OnDemandServiceListener
	 */
	public OnDemandServiceListener getOnDemandServiceListener(){
		// Null when the on-demand service is not bound, as well as when no listener was set.
		return onDemandServiceBinder != null ? onDemandServiceBinder.getListener() : null ;
	}
	
	/**
	 * Sets the OnDemandServiceListener for listening the OnDemand audio updates
	 * @param onDemandServiceListener   OnDemandServiceListener to receive the OnDemand audio content events
	 */
	public void setOnDemandServiceListener( OnDemandServiceListener onDemandServiceListener ){
		if ( onDemandServiceBinder != null )
			onDemandServiceBinder.setListener( onDemandServiceListener );
		com.renvolia.framework.chromecast.AimChromecast.getInstance().setOnDemandListener( onDemandServiceListener );
	}
	
	public OnDemandInfo getOnDemandInfo( String url ){
		// Null when the on-demand service is not bound.
		return onDemandServiceBinder != null ?  onDemandServiceBinder.getOnDemandInfo( url ) : null;
	}
	
	public void clearOnDemandInfo(){
		if( onDemandServiceBinder != null )
			onDemandServiceBinder.clearOnDemandInfo();
	}
	
	public int getOnDemandNextPlaylistIdx(){
		// 0 when unbound.
		return onDemandServiceBinder != null ?  onDemandServiceBinder.getOnDemandNextPlaylistIdx() : 0;
	}
	
	public int getOnDemandPreviousPlaylistIdx(){
		return onDemandServiceBinder != null ?  onDemandServiceBinder.getOnDemandPreviousPlaylistIdx() : 0;
	}
	
	/**
	 * @param isIgnore whether to ignore already played on demand audio
	 * @param dontSkipDuration played percentage threshold
	 */
	public void setOnDemandIgnorePlayed(boolean isIgnore, int dontSkipDuration){
		if( onDemandServiceBinder != null )
			onDemandServiceBinder.setOnDemandIgnorePlayed(isIgnore, dontSkipDuration);
	}
	
	//on demand notification - image, title, description
	public void updateOnDemandNotification(int iconId, Bitmap largeIcon, String title, String description, String otherInfo){
		if( onDemandServiceBinder != null )
			onDemandServiceBinder.updateNotification(iconId, largeIcon, title, description, otherInfo);
	}
	
	public void updateOnDemandNotification ( int iconId, String largeIconUrl, String title, String description, String otherInfo ) {
		if( onDemandServiceBinder != null )
			onDemandServiceBinder.updateNotification(iconId, largeIconUrl, title, description, otherInfo);
	}
	
	public void updateOnDemandNotification ( int iconId, Bitmap largeIcon, String title, String description ) {
		if( onDemandServiceBinder != null )
			onDemandServiceBinder.updateNotification(iconId, largeIcon, title, description);
	}
	
	/**
	 * update the on demand notification with a large icon loaded from resources
	 * @param iconId notification small icon id
	 * @param largeIcon notification large icon id
	 */
	public void updateOnDemandNotification( int iconId, int largeIcon){
		if( onDemandServiceBinder != null ) {
			// RGB_565 stores 2 bytes per pixel instead of 4 with ARGB_8888 and drops transparency;
			// a 512x512 icon takes 512 KB instead of 1 MB. inSampleSize 1 keeps full resolution.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inSampleSize = 1;
			// Decoding happens on the calling thread and only when the binder is bound, so no
			// bitmap is built for an unbound service.
			onDemandServiceBinder.updateNotification(iconId, BitmapFactory.decodeResource(getResources(), largeIcon, options) );
		}
	}
	
	public void updateOnDemandNotification ( int iconId, Bitmap largeIcon ) {
		if( onDemandServiceBinder != null )
			onDemandServiceBinder.updateNotification(iconId, largeIcon);
	}
	
	public void updateOnDemandNotification ( int iconId, String largeIconUrl ) {
		if( onDemandServiceBinder != null )
			onDemandServiceBinder.updateNotification(iconId, largeIconUrl);
	}
	
	public void updateOnDemandNotification ( int iconId, String largeIconUrl, String title, String description ) {
		if( onDemandServiceBinder != null )
			onDemandServiceBinder.updateNotification(iconId, largeIconUrl, title, description);
	}
	
	//live notification - image, title, description
	public void updateStreamingNotification(int iconId, int largeIcon, String title, String description, String otherInfo){
		if( streamingServiceBinder != null ){
			// Same decode settings as the on-demand variant: 2 bytes per pixel, no alpha, full
			// size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inSampleSize = 1;
			streamingServiceBinder.updateNotification(iconId, BitmapFactory.decodeResource(getResources(), largeIcon, options), title, description, otherInfo);
		}
	}
	
	public void updateStreamingNotification ( int iconId, Bitmap largeIcon, String title, String description, String otherInfo ) {
		if( streamingServiceBinder != null ){
			streamingServiceBinder.updateNotification(iconId, largeIcon, title, description, otherInfo);
		}
	}
	
	//live notification - image, title, description
	public void updateStreamingNotification(int iconId, int largeIcon, String title, String description){
		if( streamingServiceBinder != null ){
			// Same decode settings: 2 bytes per pixel, no alpha, full size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inSampleSize = 1;
			streamingServiceBinder.updateNotification(iconId, BitmapFactory.decodeResource(getResources(), largeIcon, options), title, description);
		}
	}
	
	public void updateStreamingNotification ( int iconId, Bitmap largeIcon, String title, String description ) {
		if( streamingServiceBinder != null ){
			streamingServiceBinder.updateNotification(iconId, largeIcon, title, description);
		}
	}
	
	public void updateStreamingNotification ( int iconId, int largeIcon ) {
		if( streamingServiceBinder != null ){
			// Same decode settings: 2 bytes per pixel, no alpha, full size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inSampleSize = 1;
			streamingServiceBinder.updateNotification(iconId, BitmapFactory.decodeResource(getResources(), largeIcon, options));
		}
	}
	
	public void updateStreamingNotification ( int iconId, Bitmap largeIcon ) {
		if( streamingServiceBinder != null ){
			streamingServiceBinder.updateNotification(iconId, largeIcon);
		}
	}
	
	/**
	 * update the live notification with a large icon loaded from a url
	 * @param iconId icon id
	 * @param largeIconUrl large icon url
	 * @param title live notification title
	 * @param description live notification description
	 */
	public void updateStreamingNotification ( int iconId, String largeIconUrl, String title, String description ) {
		if( streamingServiceBinder != null ){
			streamingServiceBinder.updateNotification(iconId, largeIconUrl, title, description);
		}
	}
	
	/**
	 * update the live notification with a large icon loaded from a url
	 * @param iconId icon id
	 * @param largeIconUrl large icon url
	 * @param title live notification title
	 * @param description live notification description
	 * @param otherInfo live notification other info
	 */
	public void updateStreamingNotification ( int iconId, String largeIconUrl, String title, String description,
			String otherInfo ) {
		if( streamingServiceBinder != null ){
			streamingServiceBinder.updateNotification(iconId, largeIconUrl, title, description, otherInfo);
		}
	}
	
	public void updateStreamingNotification ( int iconId, String largeIconUrl ) {
		if( streamingServiceBinder != null ){
			streamingServiceBinder.updateNotification(iconId, largeIconUrl);
		}
	}
	
	public void setStreamingRemoteControl( Class receiverClass ) {
		if( streamingServiceBinder != null )
			streamingServiceBinder.initRemoteControl( receiverClass );
	}
	
	public void setOnDemandRemoteControl( Class receiverClass ) {
		if( onDemandServiceBinder != null )
			onDemandServiceBinder.initRemoteControl( receiverClass );
	}
	
	public void updateStreamingRemoteControl( Bitmap bitmap ) {
		// Passes false for resizing, so the bitmap is handed on as given.
		if( streamingServiceBinder != null )
			streamingServiceBinder.updateRemoteControl( bitmap, false );
	}
	
	public void updateStreamingRemoteControl( String imageUrl ) {
		if( streamingServiceBinder != null )
			streamingServiceBinder.updateRemoteControl( imageUrl );
	}
	
	public void updateStreamingRemoteControl(Bitmap bitmap, String nowPlayingText, String backgroundColor) {
		if( streamingServiceBinder != null )
			streamingServiceBinder.updateRemoteControl( bitmap, nowPlayingText, backgroundColor );
	}
	
	public void updateStreamingRemoteControl( Bitmap bitmap, boolean isResize) {
		if( streamingServiceBinder != null )
			streamingServiceBinder.updateRemoteControl( bitmap, isResize );
	}
	
	public void updateStreamingRemoteControl( Bitmap bitmap, int width, int height) {
		if( streamingServiceBinder != null )
			streamingServiceBinder.updateRemoteControl( bitmap, width, height );
	}
	
	public void updateStreamingRemoteControl( int stationImageResId) {
		if( streamingServiceBinder != null )
			streamingServiceBinder.updateRemoteControl( stationImageResId );
	}
	
	public void updateOnDemandRemoteControl( Bitmap bitmap ) {
		if( onDemandServiceBinder != null )
			onDemandServiceBinder.updateRemoteControl( bitmap );
	}
	
	public void updateOnDemandRemoteControl( Bitmap bitmap, int width, int height) {
		if( onDemandServiceBinder != null )
			onDemandServiceBinder.updateRemoteControl( bitmap, width, height );
	}
	
	public void updateOnDemandRemoteControl( int rResId ) {
		if( onDemandServiceBinder != null )
			onDemandServiceBinder.updateRemoteControl( rResId );
	}
	
	public void updateOnDemandRemoteControl( String imageUrl ) {
		if( onDemandServiceBinder != null )
			onDemandServiceBinder.updateRemoteControl( imageUrl );
	}
	
	public void setODNotificationBuilder(AimPlayerNotification.Builder builder ) {
		if( onDemandServiceBinder != null )
			onDemandServiceBinder.setNotificationBuilder(builder);
	}
	
	public void setLiveNotificationBuilder(AimPlayerNotification.Builder builder ) {
		if( streamingServiceBinder != null )
			streamingServiceBinder.setNotificationBuilder(builder);
	}
	
	/**
	 * Audio Event so event listeners receives updates on audio and call actions
	 */
	@Override
	public void audioEventReceived(AudioEvent audioEvent) {}
	
	/**
	 * The streaming service connection
	 */
	protected ServiceConnection serviceConnection = new ServiceConnection() {
		
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	// The cast assumes the bound service returns a StreamingServiceBinder; any other
        	// binder type throws ClassCastException here.
        	streamingServiceBinder = (StreamingServiceBinder) binder;
        	// This application registers itself for audio events and as the monitor listener once
        	// the binder arrives, so events before this point are not seen.
        	streamingServiceBinder.addAudioEventListener ( StreamingApplication.this );
        	streamingServiceBinder.setListener ( app );
        }
        
        // Android only calls this when the service process dies unexpectedly, not after
        // unbindService, so clean() does its own teardown.
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Called when the connection with the service disconnects unexpectedly
        	streamingServiceBinder.setListener ( null );
        	streamingServiceBinder.removeAudioEventListener ( StreamingApplication.this );
        	// Clearing the field makes every wrapper method fall back to its no-op or default
        	// value until the service reconnects.
        	streamingServiceBinder = null;
        }
    };
    
    /**
	 * The OnDemand service connection
	 */
	protected ServiceConnection onDemandServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	// The cast assumes the bound service returns an OnDemandServiceBinder.
        	onDemandServiceBinder = (OnDemandServiceBinder) binder;
        	// Only the audio event listener is registered here; an on-demand service listener has
        	// to be set separately through setOnDemandServiceListener.
        	onDemandServiceBinder.addAudioEventListener ( StreamingApplication.this );
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Drops any listener set through setOnDemandServiceListener, so it must be set again
        	// after a reconnect.
        	onDemandServiceBinder.setListener ( null );
        	onDemandServiceBinder.removeAudioEventListener ( StreamingApplication.this );
        	onDemandServiceBinder = null;
        }
    };
}
