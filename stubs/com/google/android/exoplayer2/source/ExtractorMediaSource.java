// Stand-in for ExoPlayer r2.4, which no registry here serves: media in one file or stream (MP3, AAC), read from one DataSource
// on the player's loading thread. It parses no container: it counts media time at a nominal 128 kbit/s.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

    /** Told of load errors, on the event handler's thread. */
    public interface EventListener {

        void onLoadError(IOException error);
    }

    private static final long BYTES_PER_SECOND = 128000 / 8;

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final byte[] buffer = new byte[4096];
    private DataSource dataSource;
    private volatile long durationUs = C.TIME_UNSET;

    /**
     * Loads are not retried: the first error ends playback, whatever minLoadableRetryCount says. The
     * extractors factory is not asked for extractors, as the stand-in parses no container.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
            int minLoadableRetryCount, Handler eventHandler, EventListener eventListener, String customCacheKey) {
        // customCacheKey goes unused here; ExoPlayer keys cached data by it.
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public long load() throws IOException {
        try {
            if (dataSource == null) {
                dataSource = dataSourceFactory.createDataSource();
                long length = dataSource.open(new DataSpec(uri));
                durationUs = length == C.LENGTH_UNSET ? C.TIME_UNSET : toUs(length);
            }
            int read = dataSource.read(buffer, 0, buffer.length);
            return read == C.RESULT_END_OF_INPUT ? C.TIME_END_OF_SOURCE : toUs(read);
        } catch (final IOException e) {
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onLoadError(e);
                    }
                });
            }
            throw e;
        }
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }

    @Override
    public void releaseSource() {
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (IOException e) {
                // closing
            }
            dataSource = null;
        }
    }

    private static long toUs(long bytes) {
        return bytes * 1000000 / BYTES_PER_SECOND;
    }
}
