package com.quavano.nehakakkardilbar.dilbar.latestpunjabisongs2018.sidhumoosewaladollar.dollar.nehakakkartonykakkarludo.ludo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second from start() until stop().
 */
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick)
    {
        loop = new Runnable()
        {
            @Override
            public final void run()
            {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * A second start restarts the cycle rather than adding another one.
     */
    public void start()
    {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(loop);
    }
}
