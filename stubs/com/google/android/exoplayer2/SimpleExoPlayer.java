// Stand-in for ExoPlayer 2's SimpleExoPlayer (2.6-generation API). It decodes and plays no sound: prepare()
// opens the media's DataSource on a worker thread and reads it fully, and the player keeps state, position
// (on SystemClock.elapsedRealtime(), as if the media were 128 kbit/s) and buffering like a player, reporting
// to its listeners on the main looper. Media that ends before its first byte is an error.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    // 128 kbit/s is 16 bytes per millisecond.
    private static final long BYTES_PER_MS = 16;

    /**
     * This stub always reports on the main looper, while the library's player reports on the
     * looper of the thread that created it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = this::checkEnded;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    // The position was positionMs at positionTime (elapsedRealtime); it advances only while playing.
    private long positionMs;
    private long positionTime;
    // Bytes of the whole media, -1 while unknown; set to the bytes read once all is read.
    private long length = -1;
    private long bytesRead;
    // A new prepare, stop or release makes the running load stale.
    private int generation;
    private Thread worker;
    private DataSource openSource;
    /**
     * This value is only stored, because this stub makes no sound; the library's player scales its
     * audio output by it.
     */
    private float volume = 1f;

    SimpleExoPlayer() {
    }

    /**
     * This stub ignores resetState, while the library's player also clears the timeline, manifest
     * and track selections when it is true.
     */
    public synchronized void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final List<Pair<Uri, DataSource.Factory>> media = new ArrayList<>();
        mediaSource.addMedia(media);
        stopLoading();
        rebase();
        if (resetPosition) {
            positionMs = 0;
        }
        length = -1;
        bytesRead = 0;
        setState(STATE_BUFFERING);
        final int loadGeneration = generation;
        worker = new Thread(() -> load(loadGeneration, media), "SimpleExoPlayer loader");
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        rebase();
        this.playWhenReady = playWhenReady;
        notifyState();
        scheduleEnd();
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized int getPlaybackState() {
        return state;
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        positionTime = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED) {
            setState(STATE_READY);
        }
        scheduleEnd();
    }

    @Override
    public synchronized void stop() {
        stopLoading();
        setState(STATE_IDLE);
    }

    @Override
    public synchronized void release() {
        stopLoading();
        listeners.clear();
        handler.removeCallbacks(endCheck);
        state = STATE_IDLE;
    }

    @Override
    public synchronized long getCurrentPosition() {
        long position = positionMs + (playing() ? SystemClock.elapsedRealtime() - positionTime : 0);
        return length < 0 ? position : Math.min(position, length / BYTES_PER_MS);
    }

    @Override
    public synchronized int getBufferedPercentage() {
        if (length < 0) {
            return 0;
        }
        return length == 0 ? 100 : (int) Math.min(100, bytesRead * 100 / length);
    }

    /** Runs on the worker: opens each media in turn and reads it to its end. */
    private void load(int loadGeneration, List<Pair<Uri, DataSource.Factory>> media) {
        byte[] buffer = new byte[16 * 1024];
        DataSource source = null;
        try {
            for (int i = 0; i < media.size(); i++) {
                source = media.get(i).second.createDataSource();
                synchronized (this) {
                    if (loadGeneration != generation) {
                        return;
                    }
                    openSource = source;
                }
                long sourceLength = source.open(new DataSpec(media.get(i).first));
                synchronized (this) {
                    if (loadGeneration != generation) {
                        return;
                    }
                    // The whole length is known once the last media is open with a known length.
                    if (i == media.size() - 1 && sourceLength != -1) {
                        length = bytesRead + sourceLength;
                    }
                }
                int read;
                long mediaBytes = 0;
                while ((read = source.read(buffer, 0, buffer.length)) != -1) {
                    mediaBytes += read;
                    synchronized (this) {
                        if (loadGeneration != generation) {
                            return;
                        }
                        bytesRead += read;
                        if (state == STATE_BUFFERING) {
                            setState(STATE_READY);
                        }
                    }
                }
                // As a player's extractor would, it fails on media without a single byte.
                if (mediaBytes == 0) {
                    throw new IOException("No media data at " + media.get(i).first);
                }
                close(source);
                source = null;
            }
            synchronized (this) {
                if (loadGeneration == generation) {
                    length = bytesRead;
                    scheduleEnd();
                }
            }
        } catch (Exception e) {
            synchronized (this) {
                if (loadGeneration == generation) {
                    setState(STATE_IDLE);
                    final ExoPlaybackException error = new ExoPlaybackException(e);
                    handler.post(() -> {
                        for (EventListener listener : listeners) {
                            listener.onPlayerError(error);
                        }
                    });
                }
            }
        } finally {
            close(source);
        }
    }

    private synchronized void close(DataSource source) {
        if (source != null) {
            try {
                source.close();
            } catch (Exception e) {
                // Closing is best effort: the load is over either way.
            }
        }
    }

    private void stopLoading() {
        generation++;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        close(openSource);
        openSource = null;
    }

    private boolean playing() {
        return playWhenReady && state == STATE_READY;
    }

    private void rebase() {
        positionMs = getCurrentPosition();
        positionTime = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        rebase();
        state = newState;
        notifyState();
        scheduleEnd();
    }

    private void notifyState() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        handler.post(() -> {
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
    }

    /** While playing with a known length, ENDED is due when the position reaches the duration. */
    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (playing() && length >= 0) {
            handler.postDelayed(endCheck, Math.max(0, length / BYTES_PER_MS - getCurrentPosition()));
        }
    }

    private synchronized void checkEnded() {
        if (playing() && length >= 0 && getCurrentPosition() >= length / BYTES_PER_MS) {
            setState(STATE_ENDED);
        } else {
            scheduleEnd();
        }
    }
}
