/*
 * Runs the live-stream player as a bound service. onBind builds a binder over one of two player
 * implementations and initialises it with this service; onStartCommand turns action intents into
 * calls on that binder; onDestroy lets it clean up. The binder field is shared by all three
 * callbacks, so start commands that come before any bind are ignored.
 */
package com.renvolia.framework.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * StreamingService: the live twin of OnDemandService. Binding gives a StreamingServiceBinderSimple
 * (MediaPlayer) or a StreamingServiceBinderExo (ExoPlayer), chosen by a NATIVE or EXO extra, else by
 * the static audio library; the notification's buttons come back here as start commands.
 */
public class StreamingService extends AudioService
{
    // AUDIO LIBRARY :: Default is NATIVE
    private static AudioLibrary audioLibrary = AudioLibrary.NATIVE;
    public static AudioLibrary getAudioLibrary()
    {
        return audioLibrary;
    }
    public static void setAudioLibrary(AudioLibrary newAudioLibrary)
    {
        audioLibrary = newAudioLibrary;
    }

    /**
     * Null until onBind runs; each bind replaces it with a newly made binder.
     */
    protected StreamingServiceBinder binder = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent == null ? null : intent.getAction();
        // With no binder yet there is nothing to control, so the action is dropped.
        if (action != null && binder != null)
        {
            // Actions are matched as this class's package name followed by the constant, e.g. that
            // name plus ACTION_STOP stops the stream; any other action is ignored.
            String prefix = this.getClass().getPackage().getName();
            if (action.equals(prefix + ACTION_PLAY))
                binder.startStreaming();
            else if (action.equals(prefix + ACTION_STOP))
                binder.stopStreaming();
            else if (action.equals(prefix + ACTION_PLAY_PAUSE))
            {
                // The play/pause action toggles on the binder's own playing state.
                if (binder.isPlaying())
                    binder.stopStreaming();
                else
                    binder.startStreaming();
            }
            else if (action.equals(prefix + ACTION_NEXT))
                binder.nextStation();
            else if (action.equals(prefix + ACTION_PREVIOUS))
                binder.previousStation();
        }
        // Not sticky: if the process is killed, the system does not recreate the service just to
        // restart it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        boolean exo = audioLibrary == AudioLibrary.EXO;
        // Either extra overrides the static default, and the choice is then the EXO boolean, so an
        // intent with only NATIVE, or with EXO false, gets the MediaPlayer binder even when the
        // default is EXO.
        if (intent.getExtras() != null && (intent.getExtras().containsKey("NATIVE") || intent.getExtras().containsKey("EXO")))
            exo = intent.getExtras().getBoolean("EXO");
        binder = exo ? new StreamingServiceBinderExo() : new StreamingServiceBinderSimple();
        // The binder is initialised with this service before it is handed out.
        binder.onCreate(this);
        return binder;
    }

    @Override
    public void onDestroy()
    {
        // Cleaning is skipped when the service was never bound.
        if (binder != null)
            binder.clean();
        super.onDestroy();
    }
}
