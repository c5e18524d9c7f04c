package com.brarolio.laguriofebrianoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval while running is set. The owner posts runnable once to start and
 * removes it from handler to stop.
 */
final class TitleBlinker {
    boolean running;
    final long interval = 500L;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;

    TitleBlinker(final Runnable action) {
        // Reposts itself interval ms after each run, on the main thread.
        this.runnable = new Runnable() {
            @Override
            public void run() {
                // Clearing running ends the chain at the next tick without removing the callback.
                // Posting runnable while a chain runs starts a second chain.
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
