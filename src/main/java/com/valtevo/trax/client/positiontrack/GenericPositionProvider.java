/*
 * The frame of a position provider: startTrying/stopTrying call doStartTrying/doStopTrying
 * strictly in pairs, a periodic task (if the provider has one) runs every getPeriodicity() ms on
 * the executor while started, and each fix goes through newPositionFix to the listener.
 * Provider types: 0 GPS, 2 network.
 */
package com.valtevo.trax.client.positiontrack;

import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

public abstract class GenericPositionProvider {

    private final ThreadExecutor executor;
    private IPositionFixListener listener;
    private boolean trying = false;
    /** Counts start/stop cycles, so a periodic run of an earlier cycle ends itself. */
    private int cycle = 0;

    protected GenericPositionProvider(ThreadExecutor executor) {
        this.executor = executor;
    }

    public void setPositionFixListener(IPositionFixListener listener) {
        this.listener = listener;
    }

    public synchronized void startTrying() {
        if (trying) return;
        trying = true;
        cycle++;
        doStartTrying();
        Runnable task = getPeriodicTask();
        if (task != null && executor != null) schedule(task, cycle);
    }

    public synchronized void stopTrying() {
        if (!trying) return;
        trying = false;
        cycle++;
        doStopTrying();
    }


    private void schedule(final Runnable task, final int myCycle) {
        executor.executeLater(new Runnable() {
            public void run() {
                synchronized (GenericPositionProvider.this) {
                    if (cycle != myCycle) return;
                }
                task.run();
                synchronized (GenericPositionProvider.this) {
                    if (cycle == myCycle) schedule(task, myCycle);
                }
            }
        }, getPeriodicity());
    }

    public boolean isHot(int maxAge) {
        return doIsHot(maxAge);
    }

    protected void newPositionFix(PositionUpdate pu) {
        IPositionFixListener l = listener;
        if (l != null) l.newPositionFix(this, pu);
    }

    protected abstract void doStartTrying();

    protected abstract void doStopTrying();

    public abstract Runnable getPeriodicTask();

    public abstract int getPeriodicity();

    public abstract byte getType();

    public abstract boolean isAvailable();

    public abstract boolean doIsHot(int maxAge);
}
