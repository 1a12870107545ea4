// Stand-in for ExoPlayer r2.4, which no registry here serves: the constants the project and the stand-in use.
package com.google.android.exoplayer2;

public final class C {

    private C() {
    }

    /** A time that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** What MediaSource.load returns at the end of the media. */
    public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;

    /** A length that is not known. */
    public static final int LENGTH_UNSET = -1;

    /** What DataSource.read returns at the end of the input. */
    public static final int RESULT_END_OF_INPUT = -1;

    /** A message to an audio renderer whose Float payload is the volume, 0 to 1. */
    public static final int MSG_SET_VOLUME = 2;

    public static final int DATA_TYPE_MEDIA = 1;
    public static final int DATA_TYPE_MANIFEST = 4;

    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_AUDIO = 1;
}
