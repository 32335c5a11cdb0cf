// Stand-in for the ExoPlayer video engine, which no reachable registry serves; it decodes nothing.
// It keeps the prepared source, play-when-ready and a position that runs with the clock while
// playing, and tells its listeners READY once a source is prepared. A clip's end is not known:
// the duration, once ready, has no end.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {
    private final List<EventListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaSource source;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long position;
    private long playingSince = -1;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        source = mediaSource;
        if (resetPosition) {
            position = 0;
        }
        // Listeners are not told of BUFFERING here; ExoPlayer reports every state change.
        setState(STATE_BUFFERING);
        handler.post(() -> {
            setState(STATE_READY);
            for (EventListener listener : new ArrayList<>(listeners)) {
                listener.onPlayerStateChanged(playWhenReady, STATE_READY);
            }
        });
    }

    public MediaSource getMediaSource() {
        return source;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        // No listener call here; ExoPlayer calls onPlayerStateChanged when this changes.
        this.playWhenReady = playWhenReady;
        setState(state);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        position = positionMs;
        // Listeners get no onSeekProcessed here, unlike ExoPlayer.
        setState(state);
    }

    public long getCurrentPosition() {
        return playingSince < 0 ? position : position + SystemClock.elapsedRealtime() - playingSince;
    }

    public long getContentPosition() {
        return getCurrentPosition();
    }

    public long getDuration() {
        return state == STATE_READY ? Long.MAX_VALUE : Long.MIN_VALUE + 1;
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    /** Freezes the running position, then lets it run again while ready and playing. */
    private void setState(int newState) {
        position = getCurrentPosition();
        state = newState;
        playingSince = playWhenReady && state == STATE_READY ? SystemClock.elapsedRealtime() : -1;
    }
}
