/*
 * A registration call to the middleware (login, alien registration, preview code). The controller
 * runs execute off the UI thread and hands its result (null on success, else the error text) to
 * the listener.
 */
package com.valtevo.me.client_modules.shared.register_jobs;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.NonceProvider;
import com.valtevo.me.client_modules.shared.gui.IRegistrationListener;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.io.IOException;

public abstract class ARegisterJob {

    private static final int MAX_REQUESTS = 4;

    private IRegistrationListener listener;

    protected void setListener(IRegistrationListener listener) {
        this.listener = listener;
    }

    public IRegistrationListener getListener() {
        return listener;
    }

    /**
     * @return null on success, else the error text for the user
     */
    public abstract String execute(NonceProvider nonceProvider, IHttpRequestor httpRequestor, String traxUserName);

    /**
     * GETs the url (up to four tries, backing off 0, 2, 4, 6 s after an IOException) and reads the
     * reply's envelope: null if "resp-succ" is true, else "resp-err".
     */
    protected String doRegister(IHttpRequestor httpRequestor, String url) {
        String[] reply = null;
        for (int i = 0; i < MAX_REQUESTS && reply == null; i++) {
            try {
                reply = httpRequestor.httpRequestGET(url);
            } catch (IOException e) {
                CoreLog.w("[ARegisterJob] " + this + " failed: " + e.getMessage());
                try {
                    Thread.sleep(2000L * i);
                } catch (InterruptedException ie) {
                    // keep the interrupt for the thread's owner and stop retrying
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (reply == null) return "Connection problem";
        StringBuffer message = new StringBuffer();
        for (int i = 0; i < reply.length; i++) {
            message.append(reply[i]);
        }
        try {
            JSONObject response = new JSONObject(message.toString());
            return response.getBoolean("resp-succ") ? null : response.getString("resp-err");
        } catch (JSONException e) {
            return "Invalid server response (JSON failed)";
        }
    }
}
