// Stand-in for ExoPlayer r2.4, which no registry here serves: the default track selector; the stand-in selects no tracks.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector() {
    }

    /**
     * Factory ignored, unlike ExoPlayer.
     */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
