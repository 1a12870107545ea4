// Stand-in for ExoPlayer r2.4, which no registry here serves: selects tracks for the renderers; the stand-in plays one stream and selects none.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
