package com.renvolia.framework.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Audio Service
 * <p>
 * Base audio service for the application
 */
public class AudioService extends Service {

    /**
     * Player backend choice with a numeric code; the setter changes the enum constant itself, so
     * the new value is seen process-wide.
     */
    public enum AudioLibrary {
        NATIVE(0),
        EXO(3);
        private int type;

        AudioLibrary(int type) {
            this.type = type;
        }

        public int getNumericType() {
            return this.type;
        }

        public void setNumericType(int type) {
            this.type = type;
        }
    }

    /**
     * The constant ACTION_PLAY.
     */
    public static final String ACTION_PLAY = ".action.PLAY";
    /**
     * The constant ACTION_PLAY_PAUSE.
     */
    public static final String ACTION_PLAY_PAUSE = ".action.PLAY_PAUSE";
    /**
     * The constant ACTION_NEXT.
     */
    public static final String ACTION_NEXT = ".action.NEXT";
    /**
     * The constant ACTION_PREVIOUS.
     */
    public static final String ACTION_PREVIOUS = ".action.PREVIOUS";
    /**
     * The constant ACTION_STOP.
     */
    public static final String ACTION_STOP = ".action.STOP";
    /**
     * The constant ACTION_PAUSE.
     */
    public static final String ACTION_PAUSE = ".action.PAUSE_ONDEMAND";
    /**
     * The constant ACTION_FORWARD.
     */
    public static final String ACTION_FORWARD = ".action.FORWARD";
    /**
     * The constant ACTION_REWIND.
     */
    public static final String ACTION_REWIND = ".action.REWIND";

    /**
     * Binding is not supported; returning null means clients can only start the service, not bind
     * to it.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
