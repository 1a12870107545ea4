// Stand-in for ExoPlayer r2.4, which no registry here serves: playback speed and pitch, a type in listener signatures only (the stand-in plays at normal speed).
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
