/*
 * One call to the wall server (StringProvider keys 17-19, 40, 42, 43, 46): GET <url>?<params> plus the
 * trax user name, the Facebook access token and the language and country. A reply with
 * "resp-succ" false becomes a FacebookConnectionException with the reply's "code" and "resp-err";
 * a good reply goes to SocialController.wallReplied. Calls for an event name it (and keep it for
 * the reply); only the calls that act as the Facebook user wait for the login and the app ID.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.io.IOException;

public class WallJob extends SocialJob {

    final byte urlKey;
    final IPushEvent event;
    private final boolean asFacebookUser;
    private final StringBuffer params = new StringBuffer();

    WallJob(SocialController socialController, byte urlKey, IPushEvent event, boolean asFacebookUser) {
        super(socialController);
        this.urlKey = urlKey;
        this.event = event;
        this.asFacebookUser = asFacebookUser;
        if (event != null) add("event", event.getID());
    }

    /** adds a URL-encoded parameter; a null value is left out */
    WallJob add(String key, String value) {
        if (value != null) AppIdFetchJob.append(params, key, Util.urlEncode(value));
        return this;
    }

    public void doProcess(SocialWorker worker, IHttpRequestor httpRequestor) throws IOException, FacebookConnectionException {
        StringBuffer query = new StringBuffer(params.toString());
        String token = ((Login) socialController.getLocalFbContact()).getAccessToken();
        String user = PushPluginController.instance().getUserName();
        if (user != null) AppIdFetchJob.append(query, "traxUsername", Util.urlEncode(user));
        if (token != null) AppIdFetchJob.append(query, "access_token", DefaultOptions.URL_ENCODE_ACCESS_TOKEN ? Util.urlEncode(token) : token);
        AppIdFetchJob.append(query, "language", DefaultOptions.LANGUAGE_CODE);
        AppIdFetchJob.append(query, "country", DefaultOptions.COUNTRY_CODE);

        String[] response = httpRequestor.httpRequestGET(StringProvider.instance().getURL(urlKey) + "?" + query);
        if (response == null || response.length < 1) throw new IOException("[WallJob] empty response!");
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < response.length; i++) {
            joined.append(response[i]);
        }
        try {
            JSONObject reply = new JSONObject(joined.toString());
            if (!reply.optBoolean("resp-succ", false)) {
                throw new FacebookConnectionException((byte) reply.optInt("code", 0), reply.optString("resp-err", null));
            }
            socialController.wallReplied(this, reply);
        } catch (JSONException e) {
            if (CoreLog.canLogE()) CoreLog.e("[WallJob] bad reply to " + urlKey + ": " + e);
            throw new IOException("[WallJob] bad reply: " + e.getMessage());
        }
    }

    /** waits while a stored token is being checked, so the reply is the user's */
    protected boolean readyForProcessing() {
        return asFacebookUser || socialController.getStatus().getFacebookState() != 1;
    }

    public boolean needsFbConnection() {
        return asFacebookUser;
    }

    public boolean needsAppId() {
        return asFacebookUser;
    }

    public String toString() {
        return "WallJob " + urlKey + " " + params;
    }
}
