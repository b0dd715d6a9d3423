/*
 * Runs the social jobs one at a time on its own thread. A job that needs the Facebook connection
 * or the app ID waits until the controller releases it (logged in, app ID fetched); it is dropped
 * once the user is logged out (state 0). A job that is not ready yet, or re-queued by addJob with
 * fresh=false, comes back after RETRY_DELAY. IOExceptions are retried up to MAX_TRIALS times, with
 * a growing delay; a FacebookConnectionException goes to the controller's error notifier.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Vector;

public class SocialWorker {

    static final int MAX_TRIALS = 5;

    static final long RETRY_DELAY = 2000;

    private final SocialController socialController;
    private final IHttpRequestor httpRequestor;
    private final SingleCPUThread thread = new SingleCPUThread();

    /** jobs waiting for the Facebook connection or the app ID */
    private final Vector waiting = new Vector();

    SocialWorker(SocialController socialController, IHttpRequestor httpRequestor) {
        this.socialController = socialController;
        this.httpRequestor = httpRequestor;
        new Thread(thread, "social").start();
    }

    /**
     * fresh = true schedules the job anew (preExecute, trials reset) and runs it as soon as
     * possible; false hands it back as it is, to run again after RETRY_DELAY.
     */
    public void addJob(SocialJob job, boolean fresh) {
        if (fresh) {
            job.trials = 0;
            job.preExecute();
        }
        queue(job, fresh ? 0 : RETRY_DELAY);
    }

    private void queue(final SocialJob job, long delay) {
        thread.executeLater(new Runnable() {
            public void run() {
                process(job);
            }
        }, delay);
    }

    private void process(SocialJob job) {
        SocialStatus status = (SocialStatus) socialController.getStatus();
        if (job.needsFbConnection() && status.getFacebookState() == 0) {
            job.undoPreExecution();
            return;
        }
        if (!job.readyForProcessing()) {
            queue(job, RETRY_DELAY);
            return;
        }
        if ((job.needsFbConnection() && status.getFacebookState() != 2) || (job.needsAppId() && !status.hasFetchedAppId())) {
            waiting.addElement(job);
            if (job.needsAppId()) socialController.appIdNeeded();
            return;
        }
        try {
            job.doProcess(this, httpRequestor);
        } catch (IOException e) {
            job.trials++;
            if (CoreLog.canLogW()) CoreLog.w("[SocialWorker] trial " + job.trials + " of " + job + " failed: " + e);
            if (job.trials >= MAX_TRIALS) {
                job.tooManyTrials(this);
            } else {
                queue(job, RETRY_DELAY * job.trials);
            }
        } catch (FacebookConnectionException e) {
            socialController.socialErrorOccurred(e);
        }
    }

    /** queues the waiting jobs again, e.g. once logged in or the app ID is known */
    void release() {
        Object[] jobs;
        synchronized (waiting) {
            jobs = waiting.toArray();
            waiting.removeAllElements();
        }
        for (int i = 0; i < jobs.length; i++) {
            queue((SocialJob) jobs[i], 0);
        }
    }

    void stop() {
        thread.die();
    }
}
