// Stand-in for ExoPlayer r2.4, which no registry here serves: an error that ended playback, handed to ExoPlayer.EventListener.onPlayerError.
package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * Unlike ExoPlayer's, this has no type field or getSourceException.
 */
public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }

    /** An error loading the media, such as one thrown by a DataSource. */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause.toString(), cause);
    }
}
