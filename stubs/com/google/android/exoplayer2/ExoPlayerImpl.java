// Stand-in for ExoPlayer r2.4, which no registry here serves: the player ExoPlayerFactory makes. It
// decodes no audio: a loading thread reads the media source as the LoadControl allows, counting the
// media time read, and while playing the position follows SystemClock.elapsedRealtime() up to it.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

final class ExoPlayerImpl implements ExoPlayer {

    /** How long the loading thread waits when it has nothing to load. */
    private static final long IDLE_MS = 10;

    private final LoadControl loadControl;
    private final Handler eventHandler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();

    // All below are guarded by this.
    private boolean released;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private boolean rebuffering;
    private boolean loading;
    private MediaSource mediaSource;
    private Thread loadingThread;
    private boolean inputEnded;
    /** The media time read from the source. */
    private long loadedUs;
    /** The position at the clock time positionTimeMs. */
    private long positionUs;
    private long positionTimeMs;

    ExoPlayerImpl(LoadControl loadControl) {
        this.loadControl = loadControl;
        eventHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized int getPlaybackState() {
        return playbackState;
    }

    @Override
    public synchronized void prepare(final MediaSource source) {
        stopLoading();
        mediaSource = source;
        inputEnded = false;
        rebuffering = false;
        loadedUs = 0;
        setPosition(0);
        setState(STATE_BUFFERING);
        // Listeners never hear onTimelineChanged or onTracksChanged, either here or once loading
        // starts. ExoPlayer, by contrast, reports the timeline and the selected tracks when the
        // source is prepared.
        loadingThread = new Thread("ExoPlayer:Loading") {
            @Override
            public void run() {
                load(source);
            }
        };
        loadingThread.start();
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            setPosition(currentPositionUs());
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        // Only the position moves: loadedUs and the source's read point stay where they are, so
        // the media is not read from the new position, unlike ExoPlayer, which restarts loading
        // there. A seek past what is loaded holds the position there until loadedUs passes it.
        setPosition(positionMs * 1000);
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPositionDiscontinuity();
                }
            }
        });
    }

    @Override
    public synchronized void stop() {
        stopLoading();
        setState(STATE_IDLE);
    }

    @Override
    public synchronized void release() {
        stopLoading();
        released = true;
        eventHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void sendMessages(ExoPlayerMessage... messages) {
        for (ExoPlayerMessage message : messages) {
            try {
                // Each message is handled at once on the calling thread, unlike ExoPlayer, whose
                // sendMessages passes the messages to its playback thread and returns without
                // waiting. An error from a component still ends playback through fail.
                message.target.handleMessage(message.messageType, message.message);
            } catch (ExoPlaybackException e) {
                synchronized (this) {
                    fail(e);
                }
            }
        }
    }

    @Override
    public synchronized long getDuration() {
        long durationUs = mediaSource == null ? C.TIME_UNSET : mediaSource.getDurationUs();
        return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
    }

    @Override
    public synchronized long getCurrentPosition() {
        return currentPositionUs() / 1000;
    }

    @Override
    public synchronized int getBufferedPercentage() {
        long durationMs = getDuration();
        return durationMs == C.TIME_UNSET || durationMs == 0 ? 0 : (int) Math.min(100, loadedUs / 10 / durationMs);
    }

    /** The position now: while playing it follows the clock, up to what is loaded. */
    private long currentPositionUs() {
        if (playbackState != STATE_READY || !playWhenReady) {
            return positionUs;
        }
        long advancedUs = positionUs + (SystemClock.elapsedRealtime() - positionTimeMs) * 1000;
        return Math.max(positionUs, Math.min(advancedUs, loadedUs));
    }

    private void setPosition(long us) {
        positionUs = us;
        positionTimeMs = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        if (playbackState != state) {
            setPosition(currentPositionUs());
            playbackState = state;
            notifyState();
        }
    }

    private void setLoading(final boolean loading) {
        if (this.loading != loading) {
            this.loading = loading;
            post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : listeners) {
                        listener.onLoadingChanged(loading);
                    }
                }
            });
        }
    }

    private void notifyState() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = playbackState;
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private void post(Runnable runnable) {
        if (!released) {
            eventHandler.post(runnable);
        }
    }

    /** Ends the loading of the current source; the loading thread closes it. */
    private void stopLoading() {
        if (loadingThread != null) {
            loadingThread.interrupt();
        }
        loadingThread = null;
        mediaSource = null;
        setLoading(false);
    }

    /** Playback stops: the listeners hear of the error, then of the idle state. */
    private void fail(final ExoPlaybackException error) {
        stopLoading();
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
        });
        setState(STATE_IDLE);
    }

    /** The loading thread's work, until the source is stopped, replaced or fails. */
    private void load(MediaSource source) {
        try {
            while (loadStep(source)) {
                // next step
            }
        } catch (IOException | RuntimeException e) {
            synchronized (this) {
                if (mediaSource == source) {
                    fail(ExoPlaybackException.createForSource(e instanceof IOException ? (IOException) e : new IOException(e)));
                }
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            source.releaseSource();
        }
    }

    /** Moves the state on by what is buffered, then loads once or waits a little; false once stopped. */
    private boolean loadStep(MediaSource source) throws IOException, InterruptedException {
        synchronized (this) {
            if (mediaSource != source) {
                return false;
            }
            long position = currentPositionUs();
            long bufferedUs = Math.max(0, loadedUs - position);
            if (inputEnded && position >= loadedUs) {
                setState(STATE_ENDED);
            } else if (playbackState == STATE_ENDED) {
                // a seek back from the end
                setState(STATE_READY);
            } else if (playbackState == STATE_BUFFERING
                    && (inputEnded || loadControl.shouldStartPlayback(bufferedUs, rebuffering))) {
                setState(STATE_READY);
            } else if (playbackState == STATE_READY && bufferedUs == 0) {
                rebuffering = true;
                setState(STATE_BUFFERING);
            }
            setLoading(!inputEnded && loadControl.shouldContinueLoading(bufferedUs));
            if (!loading) {
                wait(IDLE_MS);
                return true;
            }
        }
        long readUs = source.load();
        synchronized (this) {
            if (mediaSource == source) {
                if (readUs == C.TIME_END_OF_SOURCE) {
                    inputEnded = true;
                } else {
                    loadedUs += readUs;
                }
            }
        }
        return true;
    }
}
