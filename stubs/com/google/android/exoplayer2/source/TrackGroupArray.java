// Stand-in for ExoPlayer r2.4, which no registry here serves: the tracks of the media, a type in listener signatures only (the stand-in reads no tracks).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
