/*
 * One request of the social controller, run by the SocialWorker. The worker calls preExecute when
 * the job is scheduled afresh and undoPreExecution when it drops it; it runs doProcess only when
 * readyForProcessing holds and, where the job needs them, the Facebook state is 2 and the app ID
 * is known. An IOException counts a trial; after too many, tooManyTrials ends the job.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.io.IHttpRequestor;

import java.io.IOException;

public abstract class SocialJob {

    protected SocialController socialController;

    /** failed trials since the job was last scheduled afresh */
    int trials;

    public SocialJob(SocialController socialController) {
        this.socialController = socialController;
    }

    public abstract void doProcess(SocialWorker worker, IHttpRequestor httpRequestor) throws IOException, FacebookConnectionException;

    protected void preExecute() {
    }

    protected void undoPreExecution() {
    }

    protected abstract boolean readyForProcessing();

    /** the default drops the job */
    protected void tooManyTrials(SocialWorker worker) {
        CoreLog.w("[SocialJob] too many trials, dropped: " + this);
        undoPreExecution();
    }

    public boolean needsFbConnection() {
        return true;
    }

    public boolean needsAppId() {
        return true;
    }
}
