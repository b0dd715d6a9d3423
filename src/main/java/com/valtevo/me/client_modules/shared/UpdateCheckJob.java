/*
 * Asks the update server for the newest client version and passes the answer to the
 * PushPluginController, retrying on failure. run posts package, branding, device, user, version
 * and locale parameters to StringProvider URL key 6 and parses the JSON reply. When "resp-succ" is
 * true, the version goes to setUpdateAvailable. An error reply or any exception reschedules the
 * same instance on the controller's thread after RETRY_DELAY. The trials counter, shared across
 * those runs, ends the chain after six attempts.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * This Runnable checks if the client is up-to-date.
 * If not, it updates its data structures so it can propagate the information.
 */
public class UpdateCheckJob implements Runnable {

    /**
     * The maximum number of trials for loading up-to-date-data.
     */
    private static final int MAX_TRIALS = 5;

    /**
     * The amount of time to wait before retrying a failed loading trial.
     */
    private static final int RETRY_DELAY = 5000; // 5 seconds

    /**
     * The push plugin controller.
     * Used to access the current state of the up-to-date-data.
     */
    private final PushPluginController ppc;
    /**
     * The transport used for the single POST in each run.
     */
    private final IHttpRequestor httpRequestor;

    /**
     * The number of trials for loading up-to-date-data.
     */
    private int trials = 0;

    public UpdateCheckJob(PushPluginController ppc, IHttpRequestor httpRequestor) {
        this.ppc = ppc;
        this.httpRequestor = httpRequestor;
    }

    /**
     * Runs with trials 0 through 5 pass the check, so at most six requests are sent. A later call
     * only logs and returns without rescheduling, which ends the retry chain.
     */
    public void run() {
        // limit number of trials
        if (trials > MAX_TRIALS) {
            CoreLog.w("[UpdateCheckJob] Looking for update aborted, too many trials.");
            return;
        }

        // increase trials for next time
        trials++;

        // assemble request
        StringBuffer parameters = new StringBuffer();

        // The parameters accumulate in one buffer in this order. The request body is that buffer's
        // text turned into bytes with the platform default charset by the no-argument getBytes().
        Utilities.appendParameter(parameters, "package", DefaultOptions.PACKAGE_NAME);
        Utilities.appendParameter(parameters, "branding", DefaultOptions.BRANDING);
        Utilities.appendParameter(parameters, "device", ppc.getDeviceString());
        Utilities.appendParameter(parameters, "traxUsername", ppc.getUserName());
        Utilities.appendParameter(parameters, "version", "" + DefaultOptions.VERSION);
        Utilities.appendParameter(parameters, "language", DefaultOptions.LANGUAGE_CODE);
        Utilities.appendParameter(parameters, "country", DefaultOptions.COUNTRY_CODE);

        try {
            // execute request
            byte[] response
                    = httpRequestor.httpRequestRawPOST(StringProvider.instance().getURL((byte) 6), parameters.toString().getBytes());

            // The reply is decoded with the default charset. A body that is not valid JSON, or one
            // without "resp-succ", throws and is handled by the catch below, which leads to a
            // retry.
            JSONObject responseJSON = new JSONObject(new String(response));
            if (responseJSON.getBoolean("resp-succ")) {
                int nuVersionNumber = responseJSON.getInt("version");
                String updateUrl = null; // not read from the response
                if (CoreLog.canLogE()) {
                    CoreLog.e("[UpdateCheckJob] current version number loaded: " + nuVersionNumber + " (old: " + DefaultOptions.VERSION
                            + ")");
                }
                // The return skips the reschedule at the end, so only a successful reply stops
                // further attempts early. The URL passed along is always null here.
                ppc.setUpdateAvailable(nuVersionNumber, updateUrl);
                return;
            } else {
                // An error reply falls through to the reschedule below, using "resp-err" as the
                // log text when the server sent one.
                CoreLog.w("[UpdateCheckJob] Update loading failed, " + responseJSON.optString("resp-err", "no error message"));
            }
        } catch (Exception e) {
            // Catches any Exception, including a null response or a missing "version" field, and
            // then falls through to the retry.
            CoreLog.w("[UpdateCheckJob] Exception when loading update: " + e);
        }

        // in case of a failure, retry later
        ppc.getPPCThread().executeLater(this, RETRY_DELAY);
    }
}
