package com.gardedex.celinedionallsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle every 500 ms on the main thread (the blinking time label of a paused player).
 */
public final class BlinkHelper
{
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public final void run()
        {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(final Runnable toggle)
    {
        this.toggle = toggle;
    }

    public void start()
    {
        if (running)
        {
            return;
        }
        running = true;
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
} // class BlinkHelper
