// Stand-in for ExoPlayer r2.4, which no registry here serves: the format of a track, a type in listener signatures only (the stand-in reads no formats).
package com.google.android.exoplayer2;

public final class Format {
}
