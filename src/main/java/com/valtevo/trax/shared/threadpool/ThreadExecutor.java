package com.valtevo.trax.shared.threadpool;

/** Runs tasks, now or after a delay. */
public interface ThreadExecutor {

    void execute(Runnable task);

    void executeLater(Runnable task, long delayMs);
}
