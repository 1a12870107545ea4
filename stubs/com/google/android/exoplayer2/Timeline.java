// Stand-in for ExoPlayer r2.4, which no registry here serves: the structure of the media, a type in listener signatures only (the stand-in builds no timeline).
package com.google.android.exoplayer2;

public final class Timeline {
}
