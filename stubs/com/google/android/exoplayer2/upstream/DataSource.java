// Stand-in for ExoPlayer r2.4, which no registry here serves: a source of bytes that the media sources read.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {

    /** Makes data sources. */
    interface Factory {

        DataSource createDataSource();
    }

    /** Opens the source; returns the number of bytes it holds, or C.LENGTH_UNSET when not known. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; returns how many, or C.RESULT_END_OF_INPUT at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    /** Closes the source; a closed source may be opened again. */
    void close() throws IOException;
}
