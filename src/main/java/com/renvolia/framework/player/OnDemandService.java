/*
 * Routes playback commands to one of two player backends, a MediaPlayer-based binder or an Exo
 * binder, and keeps a media session on Lollipop and later. onBind creates the backend and stores
 * it in a field. onStartCommand then maps intent actions to the process* methods, which forward to
 * whichever binder is set, checking binderSimple first. Because every forwarding method does
 * nothing while both binder fields are null, start commands only take effect after a client has
 * bound. onDestroy cleans whichever binders exist and releases the session.
 */
package com.renvolia.framework.player;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * OnDemandService
 */
public class OnDemandService extends AudioService
{
    // AUDIO LIBRARY :: Default is NATIVE
    private static AudioLibrary audioLibrary = AudioLibrary.NATIVE;
	/**
	 * Static, so the choice is shared by every instance of the service; onBind reads it only when
	 * the bind intent carries neither the "NATIVE" nor the "EXO" extra.
	 */
	public static AudioLibrary getAudioLibrary()
	{
	    return audioLibrary;
	}
    /**
     * Affects only binders created by later onBind calls; a binder that already exists keeps its
     * library.
     */
    public static void setAudioLibrary(AudioLibrary newAudioLibrary)
    {
    	audioLibrary = newAudioLibrary;
    }

    /** The on demand service binder simple. */
    protected OnDemandServiceBinderSimple binderSimple = null;

    /** The on demand service binder exo. */
    protected OnDemandServiceBinderExo binderExo = null;

    // private
    private MediaSession mSession;
    /**
     * Built on the session's own token, so transport-control calls made through it reach the
     * callback set in initMediaSessions.
     */
    private MediaController mController;

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // create the media session if it doesn't exist yet
        if (mSession == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            initMediaSessions();

        // decide what to do based on the intent action
        if (intent != null)
        {
            // The action is read once and compared against each expected name in turn; an unknown
            // or null action runs no process* method.
            final String action = intent.getAction();
            if (action != null)
            {
                // Action names are built from the runtime class's package name, so a subclass in
                // another package answers to its own package prefix instead of this one's.
                if (action.equals(this.getClass().getPackage().getName() + ".action.PLAY"))
                {
                    processPlayRequest();
                }
                else if (action.equals(this.getClass().getPackage().getName() + ".action.STOP"))
                {
                    processStopRequest();
                }
                else if (action.equals(this.getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND"))
                {
                    processPauseRequest();
                }
                else if (action.equals(this.getClass().getPackage().getName() + ".action.PLAY_PAUSE"))
                	processPlayPauseRequest();
                else if (action.equals(this.getClass().getPackage().getName() + ".action.NEXT"))
                	processNextRequest();
                else if (action.equals(this.getClass().getPackage().getName() + ".action.PREVIOUS"))
                	processPreviousRequest();
                else if (action.equals(this.getClass().getPackage().getName() + ".action.FORWARD"))
                	processForwardRequest();
                else if (action.equals(this.getClass().getPackage().getName() + ".action.REWIND"))
                	processRewindRequest();
            }

            // send intent to processor if using Lollipop
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                handleMediaSessionControls(intent);
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    /**
     * The Simple binder reports isPlaying() whenever a MediaPlayer object exists, paused or not,
     * so the paused check is needed to mean "audibly playing".
     */
    private boolean isPlaying()
    {
        if (binderSimple != null)
            return binderSimple.isPlaying() && !binderSimple.isPaused();
        if (binderExo != null)
            return binderExo.isPlaying() && !binderExo.isPaused();

        return false;
    }
    
    /**
     * Toggles by pausing, so a later play resumes the item where it paused.
     */
    private void processPlayPauseRequest()
    {
    	if (isPlaying())
    		processPauseRequest();
    	else
    		processPlayRequest();
    }

    /**
     * Called from onStartCommand only on API 21 and up, and only while mSession is null, so at
     * most one session is created per service instance.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initMediaSessions()
    {
        // create a new MediaSession
        mSession = new MediaSession(getApplicationContext(), "simple player session");
        mController = new MediaController(getApplicationContext(), mSession.getSessionToken());
        // The play, pause, skip, fast-forward and rewind callbacks log the event and refresh the
        // notification; stop, seek and rating only run the default behaviour.
        mSession.setCallback(new MediaSession.Callback()
        {
            @Override
            public void onPlay()
            {
                super.onPlay();
                Log.d("MediaPlayerService", "onPlay");
                updateNotification();
            }

            @Override
            public void onPause()
            {
                super.onPause();
                Log.d("MediaPlayerService", "onPause");
                updateNotification();
            }

            @Override
            public void onSkipToNext()
            {
                super.onSkipToNext();
                Log.d("MediaPlayerService", "onSkipToNext");
                updateNotification();
            }

            @Override
            public void onSkipToPrevious()
            {
                super.onSkipToPrevious();
                Log.d("MediaPlayerService", "onSkipToPrevious");
                updateNotification();
            }

            @Override
            public void onFastForward()
            {
                super.onFastForward();
                Log.d("MediaPlayerService", "onFastForward");
                updateNotification();
            }

            @Override
            public void onRewind()
            {
                super.onRewind();
                Log.d("MediaPlayerService", "onRewind");
                updateNotification();
            }

            @Override
            public void onStop()
            {
                super.onStop();
                Log.d("MediaPlayerService", "onStop");
            }

            @Override
            public void onSeekTo(long pos)
            {
                super.onSeekTo(pos);
            }

            @Override
            public void onSetRating(Rating rating)
            {
                super.onSetRating(rating);
            }
        });
    }

    /**
     * Uses the Simple binder when both fields are set, the same precedence as the process*
     * methods.
     */
    protected void updateNotification()
    {
        if (binderSimple != null)
            binderSimple.updateNotification();
        else if (binderExo != null)
            binderExo.updateNotification();
    }

    private void closeNotification()
    {
        if (binderSimple != null)
            binderSimple.hideNotification();
        else if (binderExo != null)
            binderExo.hideNotification();
    }
    
    /**
     * Compares against the bare ".action.*" strings, case-insensitively, rather than the
     * package-prefixed names that onStartCommand uses.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleMediaSessionControls(Intent intent)
    {
        if (intent == null || intent.getAction() == null)
            return;

        final String action = intent.getAction();

        if (action.equalsIgnoreCase(".action.PLAY"))
        {
            mController.getTransportControls().play();
        }
        else if (action.equalsIgnoreCase(".action.PAUSE_ONDEMAND"))
        {
            mController.getTransportControls().pause();
        }
        else if (action.equalsIgnoreCase(".action.STOP"))
        {
            mController.getTransportControls().stop();
        }
        else if (action.equalsIgnoreCase(".action.PLAY_PAUSE"))
        {
            if (isPlaying())
                mController.getTransportControls().play();
            else
                mController.getTransportControls().pause();
        }
    }

    @Override
    public void onDestroy() 
    {
        // Both binders are cleaned because a later bind can set one field without clearing the
        // other; the Simple binder's clean also calls stopSelf on this service.
        if (binderSimple != null)
            binderSimple.clean();
        if (binderExo != null)
            binderExo.clean();
        if (mSession != null)
            mSession.release();

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) 
    {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind creates a new binder and overwrites the matching field. If either extra key is
        // present, EXO true selects Exo and anything else selects Simple: extras {EXO:false} or
        // {NATIVE:true} give Simple. Without those keys, the static audioLibrary decides. Binding
        // Exo does not clear an earlier binderSimple, and the forwarding methods check
        // binderSimple first.
        OnDemandServiceBinder binder;
        
        // check for a passed audio library flag
        if (intent.getExtras() != null && (intent.getExtras().containsKey("NATIVE") || intent.getExtras().containsKey("EXO")))
        {
	        // check if the exo lib is wanted over native
	        if (intent.getExtras().getBoolean("EXO"))
	        {
	            binderExo = new OnDemandServiceBinderExo();
	            binderExo.onCreate(this);
	            binder = binderExo;
	        }
	        else
	        {
	            binderSimple = new OnDemandServiceBinderSimple();
	            binderSimple.onCreate(this);
	            binder = binderSimple;
	        }
        }
        else 
        {
        	if (audioLibrary == AudioLibrary.EXO)
        	{
        		binderExo = new OnDemandServiceBinderExo();
                binderExo.onCreate(this);
                binder = binderExo;
        	}
        	else
        	{
	            binderSimple = new OnDemandServiceBinderSimple();
	            binderSimple.onCreate(this);
	            binder = binderSimple;
        	}
        }
        
        return binder;
    }
    
    /**
     * Resumes a paused item in place; otherwise starts the current playlist item from the
     * beginning of setup.
     */
    protected void processPlayRequest()
    {
        if (binderSimple != null)
        {
            if (binderSimple.isPaused())
                binderSimple.pauseResumeStreaming();
            else
                binderSimple.startStreaming();
        }
        else if (binderExo != null)
        {
            if (binderExo.isPaused())
                binderExo.pauseResumeStreaming();
            else
                binderExo.startStreaming();
        }
    }

    protected void processStopRequest()
    {
        if (binderSimple != null)
            binderSimple.stopStreaming();
        else if (binderExo != null)
            binderExo.stopStreaming();
    }

    /**
     * Forwards to a toggle, so for the Simple binder a PAUSE_ONDEMAND sent while already paused
     * resumes playback.
     */
    protected void processPauseRequest()
    {
        if (binderSimple != null)
            binderSimple.pauseResumeStreaming();
        else if (binderExo != null)
            binderExo.pauseResumeStreaming();
    }
    
    protected void processNextRequest()
    {
        if (binderSimple != null)
            binderSimple.next();
        else if (binderExo != null)
            binderExo.next();
    }
    
    protected void processPreviousRequest()
    {
        if (binderSimple != null)
            binderSimple.previous();
        else if (binderExo != null)
            binderExo.previous();
    }
    
    protected void processForwardRequest()
    {
        if (binderSimple != null)
            binderSimple.forward();
        else if (binderExo != null)
            binderExo.forward();
    }
    
    protected void processRewindRequest()
    {
        if (binderSimple != null)
            binderSimple.rewind();
        else if (binderExo != null)
            binderExo.rewind();
    }
    
    /**
     * Runs when the app's task is removed; it stops playback and hides the notification but does
     * not itself stop the service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        if (binderSimple != null)
        {
            binderSimple.stopStreaming();
            binderSimple.hideNotification();
        }
        else if (binderExo != null)
        {
            binderExo.stopStreaming();
            binderExo.hideNotification();
        }
    }
}
