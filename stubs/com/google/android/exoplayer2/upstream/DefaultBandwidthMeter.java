// Stand-in for ExoPlayer r2.4, which no registry here serves: the default bandwidth meter; the stand-in selects no tracks by it.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {
}
