/*
 * One worker with a time-ordered queue: tasks run one at a time, in the order of their due time
 * (equal times in the order they were queued). Start it with new Thread(worker).start(); tasks
 * queued before that are kept. A task's exception is logged and the loop goes on. die() ends the
 * loop, drops what is pending and ignores later tasks.
 */
package com.valtevo.trax.shared.threadpool;

import com.valtevo.trax.shared.io.logging.TraXLog;

import java.util.PriorityQueue;

public class SingleCPUThread implements Runnable, ThreadExecutor {

    private static final class Job implements Comparable<Job> {
        final Runnable task;
        final long due;
        final long seq;

        Job(Runnable task, long due, long seq) {
            this.task = task;
            this.due = due;
            this.seq = seq;
        }

        public int compareTo(Job o) {
            if (due != o.due) return due < o.due ? -1 : 1;
            return Long.compare(seq, o.seq);
        }
    }

    private final PriorityQueue<Job> queue = new PriorityQueue<Job>();
    private long seq = 0;
    private boolean dead = false;

    public SingleCPUThread() {
    }

    public void execute(Runnable task) {
        executeLater(task, 0);
    }

    public synchronized void executeLater(Runnable task, long delayMs) {
        if (dead) return;
        queue.add(new Job(task, System.currentTimeMillis() + Math.max(0, delayMs), seq++));
        notifyAll();
    }

    public synchronized void die() {
        dead = true;
        queue.clear();
        notifyAll();
    }

    public void run() {
        while (true) {
            Runnable task;
            synchronized (this) {
                while (true) {
                    if (dead) return;
                    Job next = queue.peek();
                    long wait = next == null ? 0 : next.due - System.currentTimeMillis();
                    if (next != null && wait <= 0) {
                        task = queue.poll().task;
                        break;
                    }
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            try {
                task.run();
            } catch (Throwable t) {
                TraXLog.log(7, "[SingleCPUThread] task failed", t);
            }
        }
    }
}
