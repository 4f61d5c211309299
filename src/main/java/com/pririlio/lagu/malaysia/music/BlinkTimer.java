/*
 * Repeats a task every INTERVAL_MS on the main looper by having a Runnable repost itself after
 * each run; the running flag only stops start from posting twice, while stop removes the pending
 * repost.
 */
package com.pririlio.lagu.malaysia.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task repeatedly on the main thread until stopped. start() while running and stop() while
 * stopped do nothing, so the callers may repeat them.
 */
public class BlinkTimer {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start, not at once.
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
