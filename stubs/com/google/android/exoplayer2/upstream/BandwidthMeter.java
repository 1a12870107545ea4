// Stand-in for ExoPlayer r2.4, which no registry here serves: estimates the bandwidth; the stand-in selects no tracks by it.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
