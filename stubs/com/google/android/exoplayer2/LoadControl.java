// Stand-in for ExoPlayer r2.4, which no registry here serves: decides when the player starts playback and when it loads more media.
package com.google.android.exoplayer2;

/**
 * Lacks ExoPlayer's getAllocator and lifecycle callbacks.
 */
public interface LoadControl {

    /**
     * Whether playback may start (or restart after running out) with this much media buffered
     * ahead of the position.
     */
    boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering);

    /** Whether to load more media with this much buffered ahead of the position. */
    boolean shouldContinueLoading(long bufferedDurationUs);
}
