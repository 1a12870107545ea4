// Stand-in for ExoPlayer r2.4, which no registry here serves: the media a player plays. The player calls these methods on its loading thread.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /**
     * Reads the next piece of the media, opening its data source first; returns the media time read
     * in microseconds, or C.TIME_END_OF_SOURCE at the end of the media.
     */
    long load() throws IOException;

    /** The duration in microseconds, or C.TIME_UNSET while it is not known; called on any thread. */
    long getDurationUs();

    /** Closes what load opened; a later load starts the media again. */
    void releaseSource();
}
