// Stand-in for ExoPlayer r2.4, which no registry here serves: makes players.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * A player whose listeners are called on the Looper of the calling thread (the main Looper when
     * it has none). The stand-in decodes no audio, so it selects no tracks and renders nothing: the
     * renderers only receive the messages sent to them.
     */
    public static ExoPlayer newInstance(Renderer[] renderers, TrackSelector trackSelector, LoadControl loadControl) {
        // The renderers and trackSelector go unused here; ExoPlayer builds playback from both.
        return new ExoPlayerImpl(loadControl);
    }
}
