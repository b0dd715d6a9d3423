/*
 * Runs a given Runnable once on a Handler after a fixed delay, counted from the first activate()
 * since the last firing or cancel. Later activations while it is waiting are ignored. cancel()
 * drops both the pending post and the stored deadline.
 */
package com.valtevo.me.client_modules.android.plugin.standalone;

import android.os.Handler;

/**
 * A simple class to run a call after a delay.
 * When a call should happen, {@link #activate() activate} it; it gets called
 * once {@code #postponeDelay} has passed since the first activation.
 * Further activations while it is waiting don't move the execution time.
 * Call {@link #cancel()} to make {@link CallPostponer} stop waiting.
 */
public class CallPostponer
{
    private final Runnable callToPospone;
    private final int postponeDelay;
    private final Handler h;
    private long executeTime = Long.MAX_VALUE;
    private Runnable delayer = new Runnable()
    {
        public void run()
        {
            // Fires only after the deadline: activate at 1000 with delay 20000 stores 20999, so
            // the post arriving at 21000 runs the call and clears the deadline.
            if (System.currentTimeMillis()>executeTime)
            {
                callToPospone.run();
                executeTime = Long.MAX_VALUE;
            }
        }
    };

    public CallPostponer (Handler h, Runnable callToPospone, int postponeDelay)
    {
        this.h = h;
        this.callToPospone = callToPospone;
        this.postponeDelay = postponeDelay;
    }

    public void activate()
    {
        long nuExecuteTime = System.currentTimeMillis()+postponeDelay-1;
        if (nuExecuteTime<executeTime)
        {
            executeTime = nuExecuteTime;
            h.postDelayed(delayer, postponeDelay);
        }
    }

    public void cancel()
    {
        executeTime = Long.MAX_VALUE;
        h.removeCallbacks(delayer);
    }
}
