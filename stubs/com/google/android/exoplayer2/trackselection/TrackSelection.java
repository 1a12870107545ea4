// Stand-in for ExoPlayer r2.4, which no registry here serves: a selection of tracks; the stand-in plays one stream and selects none.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    /** Makes track selections. */
    interface Factory {
    }
}
