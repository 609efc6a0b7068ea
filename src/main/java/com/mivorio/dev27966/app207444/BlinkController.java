package com.mivorio.dev27966.app207444;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread at a fixed interval between start() and stop(). The screens
 * use it to blink the current time while playback is paused.
 */
public class BlinkController {

    private static final long BLINK_INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        public void run() {
            toggle.run();
            handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    /**
     * A second start while running restarts the interval instead of adding another chain.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, BLINK_INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
