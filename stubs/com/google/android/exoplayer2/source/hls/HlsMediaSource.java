// Stand-in for ExoPlayer r2.4, which no registry here serves: HLS media. On the player's loading thread
// it reads the playlist (the first variant of a master playlist), then each segment in turn, counting
// the #EXTINF time of each one read; a live playlist (no #EXT-X-ENDLIST) is read again every half target
// duration (by the wall clock) for new segments. The segments' bytes are not decoded.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;

public final class HlsMediaSource implements MediaSource {

    private static final class Segment {
        final Uri uri;
        final long durationUs;

        Segment(Uri uri, long durationUs) {
            this.uri = uri;
            this.durationUs = durationUs;
        }
    }

    private final Uri manifestUri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final AdaptiveMediaSourceEventListener eventListener;
    private final byte[] buffer = new byte[4096];

    private final LinkedList<Segment> queue = new LinkedList<>();
    private Uri playlistUri;
    private long nextSequence;
    private boolean endList;
    private long targetDurationMs;
    private long reloadAtMs;
    private volatile long durationUs = C.TIME_UNSET;

    private DataSource segmentSource;
    private Segment segment;
    private DataSpec segmentSpec;
    private long segmentStartMs;
    private long segmentBytes;
    private long loadedUs;

    /** Loads are not retried: the first error ends playback, whatever minLoadableRetryCount says. */
    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, int minLoadableRetryCount,
            Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
        this.manifestUri = manifestUri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public long load() throws IOException {
        if (segmentSource == null) {
            if (!queue.isEmpty()) {
                openSegment(queue.removeFirst());
            } else if (endList) {
                return C.TIME_END_OF_SOURCE;
            } else if (playlistUri == null || System.nanoTime() / 1000000 >= reloadAtMs) {
                loadPlaylist(playlistUri == null ? manifestUri : playlistUri);
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return 0;
        }
        int read;
        try {
            read = segmentSource.read(buffer, 0, buffer.length);
        } catch (IOException e) {
            event(segmentSpec, C.DATA_TYPE_MEDIA, C.TRACK_TYPE_AUDIO, e);
            throw e;
        }
        if (read != C.RESULT_END_OF_INPUT) {
            segmentBytes += read;
            return 0;
        }
        close(segmentSource);
        segmentSource = null;
        event(segmentSpec, C.DATA_TYPE_MEDIA, C.TRACK_TYPE_AUDIO, null);
        loadedUs += segment.durationUs;
        return segment.durationUs;
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }

    @Override
    public void releaseSource() {
        if (segmentSource != null) {
            close(segmentSource);
            segmentSource = null;
        }
        queue.clear();
        playlistUri = null;
        nextSequence = 0;
        endList = false;
        loadedUs = 0;
    }

    private void openSegment(Segment next) throws IOException {
        segment = next;
        segmentSpec = new DataSpec(next.uri);
        segmentStartMs = SystemClock.elapsedRealtime();
        segmentBytes = 0;
        segmentSource = dataSourceFactory.createDataSource();
        // The listener gets a null track format and selection reason 0 for every segment, unlike
        // ExoPlayer, which passes the format and selection reason of the chunk being loaded.
        if (eventHandler != null && eventListener != null) {
            final DataSpec spec = segmentSpec;
            final long startMs = loadedUs / 1000;
            final long endMs = (loadedUs + next.durationUs) / 1000;
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onLoadStarted(spec, C.DATA_TYPE_MEDIA, C.TRACK_TYPE_AUDIO, null, 0, null, startMs, endMs,
                            SystemClock.elapsedRealtime());
                }
            });
        }
        try {
            segmentSource.open(segmentSpec);
        } catch (IOException e) {
            event(segmentSpec, C.DATA_TYPE_MEDIA, C.TRACK_TYPE_AUDIO, e);
            throw e;
        }
    }

    /** Reads the playlist at uri; a master playlist leads to its first variant. */
    private void loadPlaylist(Uri uri) throws IOException {
        playlistUri = uri;
        boolean variantNext = false;
        long sequence = 0;
        long segmentDurationUs = 0;
        long totalUs = 0;
        // Only the tags tested below are read, and #EXT-X-BYTERANGE and #EXT-X-KEY are skipped. A
        // ranged or encrypted segment is therefore fetched whole and as stored, unlike ExoPlayer,
        // which honors byte ranges and decrypts AES-128 segments.
        for (String line : readPlaylist().split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variantNext = true;
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                targetDurationMs = Long.parseLong(line.substring(22).trim()) * 1000;
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                sequence = Long.parseLong(line.substring(22).trim());
            } else if (line.startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                segmentDurationUs = (long) (Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma)) * 1000000);
            } else if (line.equals("#EXT-X-ENDLIST")) {
                endList = true;
            } else if (line.length() > 0 && !line.startsWith("#")) {
                Uri lineUri = Uri.parse(URI.create(uri.toString()).resolve(line).toString());
                if (variantNext) {
                    loadPlaylist(lineUri);
                    return;
                }
                if (sequence >= nextSequence) {
                    queue.add(new Segment(lineUri, segmentDurationUs));
                    nextSequence = sequence + 1;
                }
                totalUs += segmentDurationUs;
                sequence++;
            }
        }
        if (endList) {
            durationUs = totalUs;
        }
        reloadAtMs = System.nanoTime() / 1000000 + targetDurationMs / 2;
    }

    private String readPlaylist() throws IOException {
        // A playlist read reaches the listener only when it fails, whereas ExoPlayer also reports
        // the start and completion of playlist loads as manifest loads.
        DataSpec spec = new DataSpec(playlistUri);
        DataSource source = dataSourceFactory.createDataSource();
        try {
            source.open(spec);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            while ((read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            event(spec, C.DATA_TYPE_MANIFEST, C.TRACK_TYPE_UNKNOWN, e);
            throw e;
        } finally {
            close(source);
        }
    }

    /** Tells the listener of a completed load, or of its error. */
    private void event(final DataSpec spec, final int dataType, final int trackType, final IOException error) {
        if (eventHandler == null || eventListener == null) {
            return;
        }
        boolean media = dataType == C.DATA_TYPE_MEDIA;
        final long startMs = loadedUs / 1000;
        final long endMs = media ? (loadedUs + segment.durationUs) / 1000 : startMs;
        final long nowMs = SystemClock.elapsedRealtime();
        final long loadMs = media ? nowMs - segmentStartMs : 0;
        final long bytes = media ? segmentBytes : 0;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    eventListener.onLoadCompleted(spec, dataType, trackType, null, 0, null, startMs, endMs, nowMs, loadMs, bytes);
                } else {
                    eventListener.onLoadError(spec, dataType, trackType, null, 0, null, startMs, endMs, nowMs, loadMs, bytes,
                            error, false);
                }
            }
        });
    }

    private static void close(DataSource source) {
        try {
            source.close();
        } catch (IOException e) {
            // closing
        }
    }
}
