// Stand-in for ExoPlayer r2.4, which no registry here serves: the selected tracks, a type in listener signatures only (the stand-in selects none).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
