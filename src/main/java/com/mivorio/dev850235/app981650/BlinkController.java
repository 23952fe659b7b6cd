/*
 * Runs a self-rescheduling runnable on a main-thread handler: each run calls the tick, then posts
 * itself again 500 ms later, until stop removes the pending post.
 */
package com.mivorio.dev850235.app981650;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread until stopped; the screens use it to blink
 * the time label while playback is paused.
 */
final class BlinkController {
    private static final int PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Reposts itself only after the tick returns, so a tick that throws ends the series.
     */
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starting again while running keeps a single series of ticks. */
    void start() {
        handler.removeCallbacks(repeat);
        // The first tick comes one period after start, not at once.
        handler.postDelayed(repeat, PERIOD_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
