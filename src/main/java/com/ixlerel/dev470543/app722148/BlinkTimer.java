/*
 * Repeats a task on the main looper: start posts a tick, each tick runs the task and reposts
 * itself after the interval, and stop removes the pending tick.
 */
package com.ixlerel.dev470543.app722148;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop.
 */
public class BlinkTimer {
    static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Keeps a second start from posting a second tick chain, which would run the task twice per
     * interval.
     */
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * The first run comes one interval after start, not at once.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
