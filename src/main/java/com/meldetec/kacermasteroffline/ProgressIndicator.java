/*
 * Drives a repeating blink through a Handler on the main looper: startBlinking posts the tick at
 * once, and each tick runs the blink and posts itself again until stopBlinking removes it.
 */
package com.meldetec.kacermasteroffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks the paused time: while blinking, runs the given runnable on the main thread every
 * 500 ms. The runnable toggles the view once per run.
 */
final class ProgressIndicator {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            // Reposting from inside the run keeps the cycle going, and removeCallbacks is what
            // breaks it.
            handler.postDelayed(this, 500);
        }
    };

    ProgressIndicator(Runnable blink) {
        this.blink = blink;
    }

    void startBlinking() {
        // Removing first keeps repeated starts to a single cycle instead of stacking ticks.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stopBlinking() {
        // The view stays in whichever phase the last run left it.
        handler.removeCallbacks(tick);
    }
}
