/*
 * tick runs the task and then posts itself again 500 ms later, so the chain of ticks lives only in
 * the handler's queue and stop ends it by removing the pending one.
 */
package com.syvovia.fernandes;

import android.os.Handler;

/**
 * Runs a task every half second on the thread that created the blinker, from start until stop.
 * The screens use it to blink the current time while playback is paused.
 */
public class Blinker {

    /**
     * Bound to the looper of the thread that creates the blinker, so that thread must have one,
     * such as the main thread.
     */
    private final Handler handler = new Handler();
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, 500);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * A second start while running begins the ticks again, so the task never runs twice per tick.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
