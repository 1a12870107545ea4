// Stand-in for ExoPlayer r2.4, which no registry here serves: a selection that adapts to the bandwidth; the stand-in selects no tracks.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection implements TrackSelection {

    private AdaptiveTrackSelection() {
    }

    /** Makes adaptive selections. */
    public static final class Factory implements TrackSelection.Factory {

        /**
         * Meter ignored here, unlike ExoPlayer.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
