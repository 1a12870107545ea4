// Stand-in for ExoPlayer r2.4, which no registry here serves: makes the extractors that parse a container. The stand-in parses no container (it counts media
// time from the bytes read), so nothing is asked of a factory.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
