// Stand-in for ExoPlayer r2.4, which no registry here serves: chooses the decoder; the stand-in decodes nothing.
package com.google.android.exoplayer2.mediacodec;

public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
